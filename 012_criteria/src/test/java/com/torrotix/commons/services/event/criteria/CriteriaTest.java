/*
 * Builds one login event with a user and a count field and checks three kinds of criteria,
 * matching the event's type, a field's value and a field's membership in a list, both singly and
 * combined through the static Criteria.matches, which is expected to pass only when every
 * criterion passes.
 */
package com.torrotix.commons.services.event.criteria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.services.event.Event;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CriteriaTest {

    @Test
    public void criteriaFilterEventsByTypeAndFields() {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("user", "ann");
        fields.put("count", 3);
        Event event = new Event("login", fields);

        Criteria type = new TypeEqualsCriteria("login");
        // The field holds Integer 3 and the criterion Double 3.0, yet a match is expected, so
        // numbers are compared by value rather than by type.
        Criteria count = new FieldEqualsCriteria("count", 3.0d);
        Criteria user = new FieldMemberOfCriteria("user", Arrays.asList("ann", "bob"));
        assertTrue(Criteria.matches(event, new Criteria[] {type, count, user}));
        // A null criteria array matches the event.
        assertTrue(Criteria.matches(event, null));
        // A missing field compared with null matches, since getObject gives null for an absent
        // field.
        assertTrue(new FieldEqualsCriteria("missing", null).matches(event));

        // Membership of Long 3 is expected to fail against Integer 3, unlike the value comparison
        // of FieldEqualsCriteria, and a null list fails.
        Criteria[] failing = {
            new TypeEqualsCriteria("logout"), new TypeEqualsCriteria(""),
            new FieldEqualsCriteria("user", "bob"), new FieldEqualsCriteria("", "ann"),
            new FieldEqualsCriteria("count", null), new FieldMemberOfCriteria("count", Arrays.asList(3L)),
            new FieldMemberOfCriteria("user", null)};
        for (Criteria criteria : failing) {
            assertFalse(criteria.getClass().getSimpleName(), criteria.matches(event));
            // One failing criterion beside a passing one makes the combination fail.
            assertFalse(Criteria.matches(event, new Criteria[] {type, criteria}));
        }
        // A null event never matches.
        assertFalse(type.matches(null));
    }
}
