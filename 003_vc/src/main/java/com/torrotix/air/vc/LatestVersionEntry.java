/*
 * One mapped row per path, keyed by the path, that points to the newest record written for it.
 * Next to that link it keeps copies of the record's relative version, deleted flag, directory and
 * commit id, which can be read from this row alone. The constructor copies all of them from a
 * record; the package-private setters let a later record repoint an existing row.
 */
package com.torrotix.air.vc;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The latest record of a path. One row per path; each commit that writes the path points it at
 * the new record.
 */
@Entity
@Table(name = "vc_latest_version_entry")
public class LatestVersionEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "path")
    @Length(min = 1, max = 255)
    private String path;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "record_id", nullable = false)
    private PersistentRecord record;

    @NotNull
    @Column(name = "relative_version")
    private Integer relativeVersion;

    /**
     * yes_no makes Hibernate store the flag as a Y or N character.
     */
    @NotNull
    @Column(name = "deleted")
    @Type(type = "yes_no")
    private Boolean deleted;

    @NotNull
    @Column(name = "directory")
    @Length(min = 1, max = 255)
    private String directory;

    /**
     * The id of the commit of the record.
     */
    @NotNull
    @Column(name = "commit_id")
    private Long commit;

    private LatestVersionEntry() {
        // no-arg constructor for Hibernate
    }

    /**
     * The path is set only here and has no setter, because it is the primary key.
     */
    LatestVersionEntry(PersistentRecord record) {
        this.path = record.getPath();
        setPersistentRecord(record);
        setRelativeVersion(record.getRelativeVersion());
        setDeleted(record.isDeleted());
        setDirectory(record.getDirectory());
        setCommitNumber(record.getCommitNumber());
    }

    String getPath() {
        return path;
    }

    /**
     * Changing only the record link leaves the copied version, deleted flag, directory and commit
     * of the previous record; the constructor shows the full set of setters that keep them
     * matched.
     */
    void setPersistentRecord(PersistentRecord record) {
        this.record = record;
    }

    void setRelativeVersion(Integer relativeVersion) {
        this.relativeVersion = relativeVersion;
    }

    void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    void setDirectory(String directory) {
        this.directory = directory;
    }

    void setCommitNumber(Long commit) {
        this.commit = commit;
    }
}
