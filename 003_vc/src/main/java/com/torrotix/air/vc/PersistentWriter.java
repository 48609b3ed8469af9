package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.interceptors.WriteInterceptor;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * PersistentWriter builds the PersistentRecords (and related metadata and latest version
 * entries) for Persistents to be written to the repository, and links those records to
 * the same commit.
 */
class PersistentWriter {
    private final Repository repository;
    
    /**
     * @param repository - the repository onto which the commits are to be written
     */
    PersistentWriter(Repository repository) {
        this.repository = repository;
    }
    
    /**
     * Creates the records (with the specified target commit) as well as the metadata for 
     * the records
     * @param commit the commit to apply the writes to
     * @param persistents the persistents to write
     * @param startCommit the starting commit for the persistents to verify there are no concurrency
     * issues. 
     * @return the objects to save, keyed by their class
     */
    Map<Class<?>, List<Object>> write(Commit commit, Map<Persistent, String> persistents, 
            long startCommit) {
        // write and delete differ only in the deleted flag passed on; the map values are the data
        // strings stored in the records.
        return savePersistentRecord(commit, persistents, startCommit, false);
    }
    
    /**
     * This method runs any write interceptors that are registered with the interceptor registry
     */
    <T extends Persistent> void runWriteInterceptors(T target) {
        // Interceptors run in registry order, and an exception from one stops the ones after it.
        List<WriteInterceptor> writeInterceptors = 
            InterceptorRegistry.getInstance().getWriteInterceptors();
        
        for (WriteInterceptor interceptor : writeInterceptors) {
            interceptor.interceptWrite(target);
        }
    }
    
    /**
     * Creates records marking the given persistents as deleted for the specified commit, along
     * with metadata for those records.
     * @param commit the commit in which to delete the persistents
     * @param persistents the persistents to delete
     * @param startCommit the starting commit for the persistents to verify there are no concurrency
     * issues. 
     * @return the objects to save, keyed by their class
     */
    Map<Class<?>, List<Object>> delete(Commit commit, Map<Persistent, String> persistents, 
            long startCommit) {
        return savePersistentRecord(commit, persistents, startCommit, true);
    }
    
    /**
     * Creates records for the persistents provided, and provides the metadata for the records.
     */
    private Map<Class<?>, List<Object>> savePersistentRecord(Commit commit, 
            Map<Persistent, String> persistentsMap, long startCommit, boolean deleted) {
        
        //This map will store the results that will eventually be saved.
        Map<Class<?>, List<Object>> returnMap = new HashMap<Class<?>, List<Object>>();
        
        List<Object> persistentRecordsToSave = new ArrayList<Object>();
        List<Object> recordMetadataToSave = new ArrayList<Object>();
        List<Object> latestVersionEntriesToSave = new ArrayList<Object>();
        
        // All three keys are always present, even when their lists are empty.
        returnMap.put(PersistentRecord.class, persistentRecordsToSave);
        returnMap.put(RecordMetadata.class, recordMetadataToSave);
        returnMap.put(LatestVersionEntry.class, latestVersionEntriesToSave);
        
        Map<String, LatestVersionEntry> latestEntries = new HashMap<String, LatestVersionEntry>();
        Map<String, Long> pathToLatestCommitMap = new HashMap<String, Long>();
        Map<String, Integer> pathToLatestVersionMap = new HashMap<String, Integer>();

        
        Set<Persistent> persistents = persistentsMap.keySet();
        List<String> persistentPaths = new ArrayList<String>();
        
        // TODO: Should this logic be moved into the query? 
        for (Persistent persistent : persistents) {
            persistentPaths.add(persistent.getPersistenceData().getPath());
        }
        
        org.hibernate.Session session = repository.getTxManager().getSession();
        
        // Paths are queried in chunks, so a large write does not turn into a single huge IN
        // clause.
        for (List<String> chunk : Util.chunkInClause(persistentPaths)) {
            // Loads the LatestVersionEntry objects themselves, so existing entries can be changed
            // below instead of inserted again.
            Criteria latestVersionCriteria = session.createCriteria(LatestVersionEntry.class);
            latestVersionCriteria.add(Restrictions.in("path", chunk));
            
            for (Object rawLatestVersionEntry : latestVersionCriteria.list()) {
                LatestVersionEntry latestVersionEntry = (LatestVersionEntry) rawLatestVersionEntry;
                latestEntries.put(latestVersionEntry.getPath(), latestVersionEntry);
            }
            
            // Reads the latest commit and version as plain values for the concurrency check and
            // the version number.
            SQLQuery sqlQuery = session.createSQLQuery("select "
                    + "lve.path as path, "
                    + "lve.commit_id as commitId, "
                    + "lve.relative_version as relVersion "
                    + "from vc_latest_version_entry lve "
                    + "where lve.path in :paths");
            sqlQuery.addScalar("path", new StringType());
            sqlQuery.addScalar("commitId", new LongType());
            sqlQuery.addScalar("relVersion", new IntegerType());
            sqlQuery.setParameterList("paths", chunk);
            
            List<?> results = sqlQuery.list();
            
            for (Object rawResult : results) {
                Object[] rawResultArray = (Object[])rawResult;
                
                String path = (String) rawResultArray[0];
                Long commitId = (Long) rawResultArray[1];
                Integer relVersion = (Integer) rawResultArray[2];
                
                pathToLatestCommitMap.put(path, commitId);
                pathToLatestVersionMap.put(path, relVersion);
            }
            
        }
        
        // Latest versions come only from the stored rows read above, never from records created
        // earlier in this loop.
        for (Persistent persistent : persistents) {
            PersistenceData persistenceData = persistent.getPersistenceData();
            String path = persistenceData.getPath();
            Long latestCommit = pathToLatestCommitMap.get(path);
            Integer latestVersion = pathToLatestVersionMap.get(path);
            
            // A path that has never been written counts as version 0, so its first record gets
            // version 1.
            if (latestVersion == null) {
                latestVersion = 0;
            }
            
            // If any commit newer than startCommit already touched the path, the whole call fails
            // and nothing is returned, even for persistents handled earlier in the loop.
            if (latestCommit != null && latestCommit > startCommit) {
                throw new ConcurrentModificationException("Persistent " + path 
                        + " has been modified since the " 
                        + "start of this transaction.");
            }

            // The new version is the latest plus 1, for example 3 becomes 4, and deletes also get
            // a new version.
            PersistentRecord persistentRecord = new PersistentRecord(path, commit,
                    latestVersion + 1, persistentsMap.get(persistent), deleted);
            persistentRecordsToSave.add(persistentRecord);
            
            // generate metadata for the record
            for (RecordMetadataGenerator generator : 
                repository.getConfiguration().getMetadataGenerators()) {
                
                // generate metadata for the written record
                Collection<RecordMetadata> metadata = 
                    generator.generateMetadata(persistentRecord, persistent);
                
                for (RecordMetadata metadatum : metadata) {
                    recordMetadataToSave.add(metadatum);
                }
            }

            LatestVersionEntry latestVersionEntry = latestEntries.get(path);

            // An existing entry is changed in place to point at the new record; only paths with no
            // entry yet get a new entry in the save list.
            if (latestVersionEntry != null) {
                latestVersionEntry.setPersistentRecord(persistentRecord);
                latestVersionEntry.setRelativeVersion(persistentRecord.getRelativeVersion());
                latestVersionEntry.setDeleted(persistentRecord.isDeleted());
                latestVersionEntry.setCommitNumber(persistentRecord.getCommitNumber());
                latestVersionEntry.setDirectory(persistentRecord.getDirectory());
            } else {
                latestVersionEntriesToSave.add(new LatestVersionEntry(persistentRecord));
            }
        }
        
        return returnMap;
    }
}
