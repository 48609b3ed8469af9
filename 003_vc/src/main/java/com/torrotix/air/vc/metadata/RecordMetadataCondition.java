package com.torrotix.air.vc.metadata;

/**
 * A condition on the metadata of a record: the metadata of a generator under a key whose value
 * compares to a given value.
 */
public class RecordMetadataCondition {

    public enum MetadataComparison {
        /** equal */
        EQ,
        /** SQL like, with the caller's wildcards */
        LIKE,
        /** SQL like, ignoring case */
        ILIKE
    }

    private final String generatorName;
    private final String key;
    private final String value;
    private final MetadataComparison comparison;

    public RecordMetadataCondition(String generatorName, String key, String value,
            MetadataComparison comparison) {
        this.generatorName = generatorName;
        this.key = key;
        this.value = value;
        this.comparison = comparison;
    }

    public String getGeneratorName() {
        return generatorName;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public MetadataComparison getComparison() {
        return comparison;
    }
}
