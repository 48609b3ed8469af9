package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.commons.path.PathUtils;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The persistent record represent a version of a persistent in the repository. This is the means
 * through which a Persistent's data is stored in the repository.
 */
@Entity
@Table(name = "vc_persistent_record")
@Cache(usage = CacheConcurrencyStrategy.READ_ONLY, region="vcCache")
@Immutable
public class PersistentRecord implements Serializable {
    /**
     * Generated Serial version ID
     */ 
    private static final long serialVersionUID = -8478218118264738328L;

    /**
     * A new id is created in the constructor, not by the database, so a record has its id before
     * it is saved.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;
    
    @NotNull
    @Column(name = "path")
    @Length(min = 1, max = 255)
    private String path;

    /**
     * Not updatable: a record can never be moved to another commit.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "commit_id", nullable = false, updatable = false)
    private Commit commit;
    
    @NotNull
    @Column(name = "relative_version")
    private Integer relativeVersion;
    
    /**
     * Derived once from the path and stored as its own column; there is no way to set it
     * separately.
     */
    @NotNull
    @Column(name = "directory")
    @Length(min = 1, max = 255)
    private String directory;
    
    /**
     * The persistent's serialized data, stored as a large text column.
     */
    @Lob
    @Column(name = "persistent_data")
    private String data;

    /**
     * The Hibernate yes_no type stores this as "Y" or "N".
     */
    @NotNull
    @Column(name = "deleted")
    @Type(type = "yes_no")
    private Boolean deleted;

    /**
     * Metadata rows are saved and removed along with the record through the cascade.
     */
    @OneToMany(mappedBy = "record")
    @Cascade(value = CascadeType.ALL)
    List<GenericRecordMetadata> metadataList;
    
    /**
     * The class is immutable and read-only cached, so all fields are set only here or by Hibernate
     * when loading.
     */
    private PersistentRecord() {
        // no-arg constructor for Hibernate
    }
    
    PersistentRecord(String path, Commit commit, Integer relativeVersion, String data, 
            boolean deleted) {
        this.path = path;
        this.commit = commit;
        this.relativeVersion = relativeVersion;
        this.data = data;
        this.deleted = deleted;
        
        this.id = IDGenerator.createID();
        this.directory = PathUtils.splitIntoHeadAndTail(path).getHead();
        this.metadataList = new ArrayList<GenericRecordMetadata>();
    }

    /**
     * Gets the commit that this persistent record is associated with.
     * @return the commit associated with this record (Commit).
     */
    public Commit getCommit() {
        return commit;
    }

    /**
     * Gets the commit number that this persistent record is associated with.
     * @return the commit number associated with this record (Long).
     */
    public Long getCommitNumber() {
        // Dereferences commit, so a record without a commit cannot produce a number.
        return commit.getId();
    }

    /**
     * Gets the relative version of this persistent record.
     * @return the relative version of the corresponding persistent record (Integer).
     */
    public Integer getRelativeVersion() {
        return relativeVersion;
    }

    /**
     * @return the path that this persistent record represents
     */
    public String getPath() {
        return path;
    }
    
    /**
     * @return the data stored in this persistent record
     */
    String getData() {
        return data;
    }
    
    /**
     * Determines if the persistent is deleted.
     * @return A boolean indicating if the persistent was deleted (true) or not (false)
     */
    Boolean isDeleted() {
        return deleted;
    }
    
    /**
     * @return the directory path where this persistent record lives
     */
    String getDirectory() {
        return directory;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj instanceof PersistentRecord) {
            PersistentRecord other = (PersistentRecord) obj;
            result = (other.path.equals(this.path) && other.commit.equals(this.commit));
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + path.hashCode();
        // The commit hash is based on the commit id, so this hash depends on class, path and
        // commit id.
        hash = hash * 31 + commit.hashCode();

        return hash;
    }
    
    @Override
    public String toString() {
        return String.format(
                "{id: '%s', path: '%s' commit: '%s', relativeVersion: '%d', "
                + "directory: '%s', deleted: '%b'}", 
                id.toString(), path, commit.toString(), relativeVersion,
                directory, deleted);
    }
}
