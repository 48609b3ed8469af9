/*
 * Combines event filters with logical AND: the static matches stops at the first criterion that
 * rejects the event, and a null or empty array accepts every event.
 */
package com.torrotix.commons.services.event.criteria;

import com.torrotix.commons.services.event.Event;

public abstract class Criteria {
    public static boolean matches(Event event, Criteria[] criteria) {
        boolean interested = true;
        for (int i = 0; criteria != null && i < criteria.length && interested; i++) {
            if (!criteria[i].matches(event)) {
                interested = false;
            }
        }
        
        return interested;
    }
    
    public abstract boolean matches(Event event);
}
