/*
 * Matches an event when the named field's value is in a fixed collection, as decided by that
 * collection's contains.
 */
package com.torrotix.commons.services.event.criteria;

import com.torrotix.commons.services.event.Event;

import java.util.Collection;

public class FieldMemberOfCriteria extends FieldCriteria {
    final String fieldName;
    final Collection<?> collection;
    
    public FieldMemberOfCriteria(String fieldName, Collection<?> collection) {
        this.fieldName = fieldName; 
        this.collection = collection;
    }

    @Override
    public boolean matches(Event event) {
        boolean result = false;
        try {
            Object actualValue = getFieldValue(fieldName, event);
            result = collection.contains(actualValue);
        }
        catch (Exception e) {
            result = false;
        }
        return result;
    }
}
