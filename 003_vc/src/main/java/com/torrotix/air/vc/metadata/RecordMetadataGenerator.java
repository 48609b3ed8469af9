package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.PersistentRecord;

import java.util.Collection;

/**
 * Gives each written record its metadata. Configured in
 * {@link com.torrotix.air.vc.VCConfiguration#getMetadataGenerators()}.
 */
public interface RecordMetadataGenerator {

    /**
     * @return the name the generated metadata carries; conditions select metadata by it
     */
    String getName();

    /**
     * @param record the record being written, not yet saved
     * @param persistent the persistent the record holds
     * @return the metadata of the record, each naming it and this generator
     */
    Collection<RecordMetadata> generateMetadata(PersistentRecord record, Persistent persistent);
}
