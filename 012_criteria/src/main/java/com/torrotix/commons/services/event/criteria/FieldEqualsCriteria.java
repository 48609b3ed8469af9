/*
 * Matches an event when one named field equals a fixed value, comparing numbers of any type by
 * their double value.
 */
package com.torrotix.commons.services.event.criteria;

import com.torrotix.commons.services.event.Event;

public class FieldEqualsCriteria extends FieldCriteria {
    final String fieldName;
    final Object value;
    
    public FieldEqualsCriteria(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    @Override
    public boolean matches(Event event) {
        boolean result = true;
        // A null event or a null or empty field name never matches.
        if (event == null || fieldName == null || fieldName.length() == 0) {
            result = false;
        }
        else {
            Object actualValue = null;
            try {
                actualValue = getFieldValue(fieldName, event);
            }
            catch (Exception e) {
                // A failed lookup rejects the event instead of propagating.
                result = false;
            }
            
            if (result) {
                if (value instanceof Number && actualValue instanceof Number) {
                    // Integer 5 matches Long 5 or Double 5.0 here, which plain equals would
                    // reject.
                    result = ((Number)value).doubleValue() == ((Number)actualValue).doubleValue();
                }
                else if (value != null) {
                    result = value.equals(actualValue);
                }
                else if (actualValue != null) {
                    result = false;
                }
            }
        }
        return result;
    }
}
