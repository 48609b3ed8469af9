package com.torrotix.air.vc;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A row that {@link Repository#acquireLock(String)} locks for update, so commits under one name
 * run one at a time.
 */
@Entity
@Table(name = "vc_commit_lock")
public class CommitLock implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "name")
    private String name;

    private CommitLock() {
        // no-arg constructor for Hibernate
    }

    CommitLock(String name) {
        this.name = name;
    }
}
