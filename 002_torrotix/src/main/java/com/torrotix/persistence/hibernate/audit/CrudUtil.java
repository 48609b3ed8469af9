/*
 * Works out which readable bean properties differ between an old and a new state of an entity, for
 * building update audit events. It reads each getter of the new entity's class by reflection,
 * calls it on both objects and keeps the value pairs that are not equal.
 */
package com.torrotix.persistence.hibernate.audit;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.audit.event.Change;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares two states of an entity.
 */
public class CrudUtil {

    /**
     * @return one Change for each readable property whose value differs between the two, in the
     *         order of the property names
     */
    public static List<Change> calculateChanges(AbstractEntity<?> oldEntity,
            AbstractEntity<?> newEntity) throws AuditException {
        List<Change> changes = new ArrayList<Change>();
        try {
            // Stopping at Object.class leaves out getClass, so the class is never reported as
            // changed. The getters come from the new entity's class and are also called on the old
            // one.
            for (PropertyDescriptor property : Introspector.getBeanInfo(newEntity.getClass(),
                    Object.class).getPropertyDescriptors()) {
                if (property.getReadMethod() != null) {
                    Object oldValue = property.getReadMethod().invoke(oldEntity);
                    Object newValue = property.getReadMethod().invoke(newEntity);
                    // Null-safe test: null to null is no change, while null to "a" is a change.
                    // For a name property, "a" to "b" adds Change("name", "a", "b").
                    if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
                        changes.add(new Change(property.getName(), oldValue, newValue));
                    }
                }
            }
        }
        catch (Exception e) {
            // Any reflection failure ends the whole comparison, so no partial list is returned.
            // This includes a getter that throws, or an old entity whose class lacks the getter.
            throw new AuditException("Cannot compare the states of " + newEntity, e);
        }
        return changes;
    }
}
