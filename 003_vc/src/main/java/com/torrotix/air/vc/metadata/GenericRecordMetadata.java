/*
 * An immutable mapped row holding one key and optional value that a named generator produced for a
 * record. Each row belongs to one record through a non-updatable foreign key and gets a fresh UUID
 * key, stored as characters, when constructed.
 */
package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A key and value that a named generator gave a record.
 */
@Entity
@Table(name = "vc_record_metadata")
@Immutable
public class GenericRecordMetadata implements RecordMetadata, Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "record_id", nullable = false, updatable = false)
    private PersistentRecord record;

    @NotNull
    @Column(name = "metadata_key")
    @Length(min = 1, max = 255)
    private String key;

    /**
     * Unlike the key, the value may be null; when present it is at most 255 characters.
     */
    @Column(name = "metadata_value")
    @Length(max = 255)
    private String value;

    /**
     * RecordMetadataService matches this name to decide whether a record already has a generator's
     * metadata, so it must equal that generator's getName.
     */
    @NotNull
    @Column(name = "metadata_generator_name")
    @Length(min = 1, max = 255)
    private String metadataGeneratorName;

    private GenericRecordMetadata() {
        // no-arg constructor for Hibernate
    }

    /**
     * Public so generators outside the package, such as the tests' Note.TextGenerator, can create
     * rows.
     */
    public GenericRecordMetadata(PersistentRecord record, String key, String value,
            String metadataGeneratorName) {
        this.id = IDGenerator.createID();
        this.record = record;
        this.key = key;
        this.value = value;
        this.metadataGeneratorName = metadataGeneratorName;
    }
}
