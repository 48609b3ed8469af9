package com.torrotix.commons.util.digest;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.zip.Checksum;

/**
 * A {@link MessageDigest} that feeds the bytes to a {@link Checksum}; the digest is the
 * checksum's value, as eight bytes, most significant first.
 */
@BridgeMethodsAdded
public class ChecksumDigest
        extends MessageDigest {
    private final Checksum checksum;

    public ChecksumDigest(String algorithm, Checksum checksum) {
        super(algorithm);
        this.checksum = checksum;
    }

    @Override
    protected int engineGetDigestLength() {
        return 8;
    }

    @Override
    protected void engineUpdate(byte input) {
        this.checksum.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        this.checksum.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        long value = this.checksum.getValue();

        this.checksum.reset();

        return ByteBuffer.allocate(8).putLong(value).array();
    }

    @Override
    protected void engineReset() {
        this.checksum.reset();
    }
}
