/*
 * Base for criteria that read a named value from an event through its getObject lookup.
 */
package com.torrotix.commons.services.event.criteria;

import com.torrotix.commons.services.event.Event;

public abstract class FieldCriteria extends Criteria {

    protected Object getFieldValue(String fieldName, Event event) throws SecurityException {
        return event.getObject(fieldName);
    }
}
