package com.torrotix.commons.locking;

import java.io.Serializable;

/**
 * A named, typed thing that locks are taken on.
 */
public interface Resource extends Serializable {

    /**
     * Returns the name of the resource.
     */
    public String getName();

    /**
     * Returns the type of the resource.
     */
    public ResourceType getType();

    /**
     * Returns how many shared locks may hold the resource at once.
     */
    public int getMaxLockHolders();

    /**
     * Returns false if the resource can not be locked at present.
     */
    public boolean isActive();
}
