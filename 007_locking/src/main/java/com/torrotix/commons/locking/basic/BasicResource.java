/*
 * Describes a lockable resource with a non-empty name, a required type and a holder limit of at
 * least one, each checked in the constructor.
 */
package com.torrotix.commons.locking.basic;

import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;

public class BasicResource 
implements Resource {

    private String name;
    
    private ResourceType type;
    
    private int maxHolders = 1;
    
    public BasicResource(String name, ResourceType type) {
        // A limit of 1 means one holder: in RuntimeLockPersistenceManager.isAvailable, one shared
        // lock held gives 1, not below 1, so a second shared request is refused.
        this(name, type, 1);
    }
    
    public BasicResource(String name, ResourceType type, int maxHolders) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Resource name can not be empty");
        }
        if (type == null) {
            throw new IllegalArgumentException("Resource type is required");
        }
        if (maxHolders < 1) {
            throw new IllegalArgumentException("Resource maximum number of holders must be > 0");
        }
        this.name = name;
        this.type = type;
        this.maxHolders = maxHolders;
    }

    public String getName() {
        return this.name;
    }

    public ResourceType getType() {
        return this.type;
    }
    
    public int getMaxLockHolders() {
        return this.maxHolders;
    }
    
    /**
     * There is no state that makes this resource inactive.
     */
    public boolean isActive() {
        return true;
    }
    
    /**
     * Only the name is printed, so two resources of different types look the same.
     */
    public String toString() {
        return getName();
    }
}
