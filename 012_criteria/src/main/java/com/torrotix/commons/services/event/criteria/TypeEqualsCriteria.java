/*
 * Matches an event whose type string exactly equals the configured type, with no field lookup.
 */
package com.torrotix.commons.services.event.criteria;

import com.torrotix.commons.services.event.Event;

public class TypeEqualsCriteria extends FieldCriteria {
    private final String type;
    
    public TypeEqualsCriteria(String type) {
        this.type = type;
    }
    
    @Override
    public boolean matches(Event event) {
        boolean result = true;
        // A null event or a null or empty type never matches.
        if (event == null || type == null || type.length() == 0) {
            result = false;
        }
        else {
            result = type.equals(event.getType());
        }
        return result;
    }
}
