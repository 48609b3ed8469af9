package com.torrotix.commons.util.digest;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.checksum.Cksum;

/**
 * A {@link ChecksumDigest} using the cksum algorithm.
 */
@BridgeMethodsAdded
public class CksumDigest
        extends ChecksumDigest {
    /**
     * The CKSUM algorithm.
     */
    protected static final String ALGORITHM = "CKSUM";

    /**
     * Creates an instance.
     */
    public CksumDigest() {
        // Each digest gets its own Cksum, passed with the name "CKSUM" to ChecksumDigest.
        super(ALGORITHM, new Cksum());
    }
}
