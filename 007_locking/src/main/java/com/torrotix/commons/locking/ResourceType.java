package com.torrotix.commons.locking;

import java.io.Serializable;

/**
 * The type of a resource; two types with the same name are equal.
 */
public class ResourceType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public ResourceType(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceType && name.equals(((ResourceType) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
