/*
 * Holds one property's name and its value before and after, as compared in update audit events.
 * Equality and hashing use all three fields, so lists of changes compare element by element.
 */
package com.torrotix.persistence.hibernate.audit.event;

import java.util.Objects;

/**
 * One changed property: its name, and its value before and after. Equal when all three are.
 */
public class Change {
    private final String property;
    private final Object oldValue;
    private final Object newValue;

    public Change(String property, Object oldValue, Object newValue) {
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getProperty() {
        return property;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Change)) {
            return false;
        }
        Change other = (Change) obj;
        // The old and new values may be null and are compared null-safely. The property name is
        // compared with equals.
        return property.equals(other.property) && Objects.equals(oldValue, other.oldValue)
                && Objects.equals(newValue, other.newValue);
    }

    @Override
    public int hashCode() {
        // The hash is built from the same three fields that equals checks, so equal changes hash
        // alike.
        return Objects.hash(property, oldValue, newValue);
    }
}
