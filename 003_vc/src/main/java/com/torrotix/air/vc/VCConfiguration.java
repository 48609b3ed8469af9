package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadataGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a repository. The getters hand out the live list, so a caller adds its metadata
 * generators to it.
 */
public class VCConfiguration {
    /**
     * Zero turns the limit off.
     */
    private int maxSessionSize;
    private final List<RecordMetadataGenerator> metadataGenerators =
            new ArrayList<RecordMetadataGenerator>();

    /**
     * @return the most persistents a session may load, or 0 for no limit
     */
    public int getMaxSessionSize() {
        return maxSessionSize;
    }

    public void setMaxSessionSize(int maxSessionSize) {
        this.maxSessionSize = maxSessionSize;
    }

    /**
     * @return the generators that give each written record its metadata
     */
    public List<RecordMetadataGenerator> getMetadataGenerators() {
        return metadataGenerators;
    }
}
