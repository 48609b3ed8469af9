/*
 * Provides the test entity, which is marked auditable and stores a UUID id and a nullable UUID
 * reference in string columns of a custom type.
 */
package com.torrotix.persistence.hibernate;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.audit.Auditable;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Type;

/** The tests' audited entity, with UUID columns. */
@Entity
@Auditable
public class Item extends AbstractEntity<UUID> {
    /**
     * Both UUID columns use this type. A UUID's text form is 36 characters (32 hex digits plus 4
     * hyphens), which matches the column length.
     */
    private static final String UUID_TYPE = "com.torrotix.persistence.hibernate.types.UUIDType";

    /**
     * The id is assigned when the object is built, so tests can read it before and after save.
     */
    @Id
    @Type(type = UUID_TYPE)
    @Column(length = 36)
    private UUID id = IDGenerator.createID();

    @Type(type = UUID_TYPE)
    @Column(length = 36)
    private UUID ref;

    private String name;

    /**
     * Hibernate needs the no-argument constructor to create instances when loading.
     */
    public Item() {
    }

    public Item(String name, UUID ref) {
        this.name = name;
        this.ref = ref;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public UUID getRef() {
        return ref;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
