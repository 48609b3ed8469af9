/*
 * An immutable mapped row that records one path a commit touched and how: modified, deleted or
 * purged. Each row points to its commit through a non-nullable, non-updatable foreign key. Entries
 * are built only inside the package, and each gets a fresh UUID key at construction, stored as
 * character text.
 */
package com.torrotix.air.vc;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A path that a commit modified, deleted or purged. Saved with its commit.
 */
@Entity
@Table(name = "vc_commit_path_entry")
@Immutable
public class CommitPathEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored by constant name, so reordering the constants keeps stored rows readable but renaming
     * one does not.
     */
    public enum EntryType { MODIFIED, DELETED, PURGED }

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "commit_id", nullable = false, updatable = false)
    private Commit commit;

    @NotNull
    @Column(name = "path")
    @Length(min = 1, max = 255)
    private String path;

    @NotNull
    @Column(name = "entry_type")
    @Enumerated(EnumType.STRING)
    private EntryType type;

    private CommitPathEntry() {
        // no-arg constructor for Hibernate
    }

    /**
     * The id is created here, not by the database, so the entry has its key before it is saved.
     */
    CommitPathEntry(Commit commit, String path, EntryType type) {
        this.id = IDGenerator.createID();
        this.commit = commit;
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public EntryType getType() {
        return type;
    }
}
