package com.torrotix.persistence.hibernate;

import java.util.Map;
import java.util.Set;

import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Registers Hibernate event listeners from a map of event type names to listener class names. Each
 * class is loaded by name, built through its public no-argument constructor and appended to the
 * group for that event type.
 */
public class HibernateUtilIntegrator implements Integrator {
    /* Event types to listener class names */
    private Map<String,Set<String>> listeners;

    /**
     * The map is stored as given and is only read when integrate() runs.
     */
    public HibernateUtilIntegrator(Map<String,Set<String>> listeners) {
        this.listeners = listeners;
    }

    /**
     * @see org.hibernate.integrator.spi.Integrator#integrate(org.hibernate.boot.Metadata, org.hibernate.engine.spi.SessionFactoryImplementor, org.hibernate.service.spi.SessionFactoryServiceRegistry)
     */
    @Override
    public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
        /* Look up the event listener registry */
        EventListenerRegistry eventListenerRegistry = serviceRegistry.getService(EventListenerRegistry.class);

        /* For each event type... */
        for (EventType eventType : EventType.values()) {
            /* Get the list of listeners */
            Set<String> listenerClassNames = listeners.get(eventType.toString());
            if (listenerClassNames == null) {
                continue;
            }

            /* Append each listener for this event type */
            Class<?> baseListenerInterface = eventType.baseListenerInterface();
            // Every EventType is looked up by its toString() name; a type the map does not name has
            // no listeners to add.
            EventListenerGroup group = eventListenerRegistry.getEventListenerGroup(eventType);
            for (String listenerClassName : listenerClassNames) {
                /* Create instance of listener */
                Object listener;
                try {
                    Class<?> listenerClass = Class.forName(listenerClassName);
                    // These checks run only when the JVM has assertions enabled; otherwise a class
                    // of the wrong type still reaches appendListener.
                    assert(baseListenerInterface.isAssignableFrom(listenerClass));

                    /* Instantiate listener */
                    listener = listenerClass.getConstructor().newInstance();
                    assert(baseListenerInterface.isInstance(listener));
                } catch (ReflectiveOperationException e) {
                    // Any loading or construction failure is rethrown unchecked, which stops
                    // session factory setup.
                    throw new RuntimeException(e);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (SecurityException e) {
                    throw new RuntimeException(e);
                }

                /* Add listener to group for this event type */
                group.appendListener(listener);
            }
        }
    }

    /**
     * Appended listeners are never removed here.
     */
    @Override
    public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
    }
}
