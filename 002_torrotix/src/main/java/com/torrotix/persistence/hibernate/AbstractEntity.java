package com.torrotix.persistence.hibernate;

import java.io.Serializable;

/**
 * Base of the mapped entities: each has an identifier of type ID.
 */
public abstract class AbstractEntity<ID extends Serializable> {

    /**
     * @return the identifier of this entity
     */
    public abstract ID getId();
}
