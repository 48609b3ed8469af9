package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentReader;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.Repository;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Brings the metadata of the configured generators to the records stored before a generator was
 * configured. Records written later get theirs from the writer. Runs on the repository's
 * metadata thread until {@link #shutdown()}.
 */
public class RecordMetadataService implements Runnable {
    private static final Logger log = Logger.getLogger(RecordMetadataService.class);

    private final Repository repository;
    private boolean shutdown;

    public RecordMetadataService(Repository repository) {
        this.repository = repository;
    }

    /**
     * Generates, in one transaction, the metadata of every generator for each record that has
     * none from that generator yet.
     */
    public void runPreStartMetadataGenerators() {
        List<RecordMetadataGenerator> generators =
                repository.getConfiguration().getMetadataGenerators();
        if (generators.isEmpty()) {
            return;
        }
        TxManager txManager = repository.getTxManager();
        txManager.begin();
        try {
            org.hibernate.Session session = txManager.getSession();
            PersistentReader reader = new PersistentReader(repository);
            for (RecordMetadataGenerator generator : generators) {
                List<?> records = session.createQuery("select r from PersistentRecord r "
                        + "where not exists (select 1 from GenericRecordMetadata m "
                        + "  where m.record = r and m.metadataGeneratorName = :name)")
                        .setParameter("name", generator.getName()).list();
                if (log.isDebugEnabled()) {
                    log.debug("Generating " + generator.getName() + " metadata for "
                            + records.size() + " records");
                }
                for (Object record : records) {
                    PersistentRecord persistentRecord = (PersistentRecord) record;
                    for (RecordMetadata metadatum : generator.generateMetadata(persistentRecord,
                            reader.restore(persistentRecord, true))) {
                        session.save(metadatum);
                    }
                }
            }
            txManager.commit();
        } finally {
            txManager.end();
        }
    }

    /**
     * Returns once {@link #shutdown()} is called or the thread is interrupted.
     */
    @Override
    public synchronized void run() {
        while (!shutdown) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        notifyAll();
    }
}
