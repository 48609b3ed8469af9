package com.torrotix.air.vc.metadata;

/**
 * Metadata of a record, saved with the record it describes. {@link GenericRecordMetadata} is the
 * mapped kind.
 */
public interface RecordMetadata {
}
