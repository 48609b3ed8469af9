package com.torrotix.commons.services.event;

import java.util.HashMap;
import java.util.Map;

/**
 * An event of a named type carrying named field values; the criteria filter on both.
 */
public class Event {
    private final String type;
    private final Map<String, Object> fields;

    public Event(String type, Map<String, ?> fields) {
        this.type = type;
        this.fields = new HashMap<String, Object>(fields);
    }

    public String getType() {
        return type;
    }

    /**
     * @return the value of the named field, or null when the event has no such field.
     */
    public Object getObject(String fieldName) {
        return fields.get(fieldName);
    }
}
