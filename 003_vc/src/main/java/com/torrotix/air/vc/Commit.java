/*
 * Commit is a Hibernate entity for one commit row: its id, creation time, user, optional comment,
 * and the paths it touched, each tagged as modified, deleted or purged. The addPath methods only
 * append to the in-memory entry list, and those entries are persisted by cascade when the commit
 * itself is saved. The two list getters filter that entry list by type. Equality, ordering and
 * hashing depend only on the id.
 */
package com.torrotix.air.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Immutable;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "vc_commit")
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY, region="vcCache")
@Immutable
public class Commit implements Comparable<Commit>, Serializable {
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name = "id")
    private Long id;
    
    @Column(name = "commit_time")
    private Long time;
    
    @Column(name = "commit_user")
    @NotNull
    @Length(min = 1, max = 255)
    private String user;
    
    @Column(name = "commit_comment")
    @Length(max = 1000)
    private String comment;
    
    @OneToMany(mappedBy = "commit")
    @Cascade(value = CascadeType.ALL)
    private List<CommitPathEntry> pathEntries;

    private Commit() {
        // no-arg constructor for Hibernate
    }
    
    Commit(Long id, String user, String comment) {
        this.id = id;
        // The time is stamped in epoch milliseconds when the object is built, not when it is
        // saved.
        this.time = System.currentTimeMillis();
        this.user = user;
        this.comment = comment;
        // The list starts empty so that the addPath methods can append to it; the private no-arg
        // constructor leaves it for Hibernate to fill.
        this.pathEntries = new ArrayList<CommitPathEntry>();
    }
    
    /**
     * Does *not* save the entry.
     * @param path
     */
    void addPathModified(String path) {
        // Each entry keeps a back-reference to this commit, which is the owning side of the
        // mappedBy relation, so the entry is saved with this commit through the cascade.
        pathEntries.add(new CommitPathEntry(this, path, CommitPathEntry.EntryType.MODIFIED));
    }
    
    /**
     * Does *not* save the entry.
     * @param path
     */
    void addPathDeleted(String path) {
        pathEntries.add(new CommitPathEntry(this, path, CommitPathEntry.EntryType.DELETED));
    }
    
    /**
     * Does *not* save the entry.
     * @param path
     */
    void addPathPurged(String path) {
        // Neither getPathModifiedList nor getPathDeletedList returns PURGED entries.
        pathEntries.add(new CommitPathEntry(this, path, CommitPathEntry.EntryType.PURGED));
    }

    public long getId() {
        // This unboxes the Long id, so a null id throws NullPointerException.
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getUser() {
        return user;
    }
    
    public String getComment() {
        return comment;
    }
    
    /**
     * @return list of paths modified for this commit. can be empty, never null.
     */
    public List<String> getPathModifiedList() {
        // A fresh list is built on each call, so changing the result does not change pathEntries;
        // the order follows pathEntries.
        List<String> result = new ArrayList<String>(); 
        
        for (CommitPathEntry entry : pathEntries) {
            if (entry.getType() == CommitPathEntry.EntryType.MODIFIED) {
                result.add(entry.getPath());
            }
        }
        
        return result;
    }

    /**
     * @return list of paths deleted for this commit. can be empty, never null.
     */
    public List<String> getPathDeletedList() {
        List<String> result = new ArrayList<String>(); 
        
        for (CommitPathEntry entry : pathEntries) {
            if (entry.getType() == CommitPathEntry.EntryType.DELETED) {
                result.add(entry.getPath());
            }
        }
        
        return result;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Commit other) {
        // Commits sort by ascending id, so commit 5 comes before commit 7.
        return id.compareTo(other.getId());
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj instanceof Commit) {
            Commit other = (Commit)obj;
            // getId() returns a primitive long, so == compares values rather than Long references;
            // two ids of 1000 are equal here.
            result = (other.getId() == getId());
        }
        
        return result;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getClass().hashCode(); 
        hash = hash * 31 + id.hashCode();
        return hash;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // For example, this returns "Commit#42".
        return getClass().getSimpleName() + "#" + getId(); 
    }
}
