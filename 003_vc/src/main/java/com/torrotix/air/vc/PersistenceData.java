package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.DirtyInterceptor;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * PersistenceData represents state for a {@link Persistent}.
 */
public class PersistenceData implements Serializable {
    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 523523623621L;
    
    /**
     * log
     */
    private static final Logger log = Logger.getLogger(PersistenceData.class);

    /**
     * Fixed at construction and never null; every dirty interceptor receives this object.
     */
    private final Persistent persistent;
    private String path = null;
    private boolean dirty = false;
    private boolean deleted = false;
    private long commit;
    /**
     * Stays 0 until setRelativeVersion is called.
     */
    private int relativeVersion = 0;
    private int versionCount = 0;
    
    /**
     * PersistenceData Constructor
     * @param persistent - the data's (parent) persistent.
     * @param dirty - true if the persistent is "dirty," that is if it's state does not match
     * the commits it is built on, false otherwise. 
     */
    public PersistenceData(Persistent persistent, boolean dirty) {
        if (persistent == null) {
            throw new IllegalArgumentException("Cannot create PersistentData without a persistent");
        }
        
        this.persistent = persistent;
        this.dirty = dirty;
    }
    
    /**
     * @return true if this Persistent is dirty, false otherwise.
     */
    public boolean isDirty() {
        return this.dirty;
    }
    
    /**
     * Set the dirty flag on PersistentData. 
     * Dirty interceptors run when the flag changes from clean to dirty.
     * @param dirty - true if the persistent data is dirty, false otherwise. 
     */
    public void setDirty(boolean dirty) { 
        
        // Interceptors run only on a clean-to-dirty change; setting dirty again while already
        // dirty, or clearing it, runs none.
        if (!this.dirty && dirty) {
            List<DirtyInterceptor> dirtyInterceptors = 
                InterceptorRegistry.getInstance().getDirtyInterceptors();
            
            // only put out a log if we're interested in reading it. (don't rely on the loggers)
            if (log.isTraceEnabled()) {
                log.trace("Dirtying persistent " + this.path);
            }

            // The flag is updated only after all interceptors return, so isDirty() still returns
            // false inside an interceptor, and an exception thrown there leaves the data clean.
            for (DirtyInterceptor interceptor : dirtyInterceptors) {
                interceptor.interceptDirty(persistent);
            }
        }
        this.dirty = dirty;
    }
    
    /**
     * @return true if the persistent is deleted
     */
    public boolean isDeleted() {
        return deleted;
    }
    
    /**
     * @param deleted true if the persistent is to be deleted
     */
    public void setDeleted(boolean deleted) {
        // Deleting also dirties the persistent and may run the dirty interceptors; setting the
        // flag back to false does not clear dirty.
        if (deleted) {
            setDirty(true);
        }
        this.deleted = deleted;
    }

    /**
     * DO NOT MAKE PUBLIC
     * @param deleted
     */
    protected void internalSetDeleted(boolean deleted) {
        // Changes the flag directly, without dirtying or running interceptors, unlike setDeleted.
        this.deleted = deleted;
    }

    /**
     * DO NOT MAKE PUBLIC
     * @param commit
     */
    protected void setCommit(long commit) {
        this.commit = commit;
    }
    
    /**
     * @return the commit
     */
    public long getCommit() {
        return commit;
    }
    
    /**
     * DO NOT MAKE PUBLIC
     * @param relativeVersion
     */
    protected void setRelativeVersion(int relativeVersion) {
        this.relativeVersion = relativeVersion;
    }
    
    /**
     * @return the relative version of this Persistent
     */
    public int getRelativeVersion() {
        return relativeVersion;
    }
    
    /**
     * DO NOT MAKE PUBLIC
     * @param versionCount the versionCount to set
     */
    protected void setVersionCount(int versionCount) {
        this.versionCount = versionCount;
    }

    /**
     * @return the versionCount
     */
    public int getVersionCount() {
        return versionCount;
    }
    
    /**
     * @param path - set the persistent path to the provided path
     */
    public void setPath(String path) {
        // The path stays null until this is called, and a null path can never be set afterwards.
        if (path == null) {
            throw new IllegalArgumentException("Cannot set a null path.");
        }
        
        this.path = path;
    }
    
    /**
     * @return the path of the associated persistent.
     */
    public String getPath() {
        return path;
    }
}
