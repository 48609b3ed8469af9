package com.torrotix.commons.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A singleton for sharing dependencies between classes/modules that don't otherwise have access to each other.
 */
public class ServiceRegistry {
    private final static ServiceRegistry instance = new ServiceRegistry();
    private final static Logger log = Logger.getLogger(ServiceRegistry.class);

    /**
     * If set to true then services can be registered only once.
     */
    public static boolean SET_ONCE = Boolean.getBoolean("com.torrotix.commons.service.ServiceRegistry.setOnce");

    public static ServiceRegistry getInstance() {
        return instance;
    }

    private final Map<Class, Object> serviceMap = Collections.synchronizedMap(new HashMap<Class, Object>());
    
    
    private ServiceRegistry() {
    }

    /**
     * Existing services that are set for a given key are replaced and a warning is logged (warn priority to report backtrace),
     * unless SET_ONCE is enabled, in which case an exception is thrown instead.
     */
    public <T> void registerService(Class<T> key, T service) {
        if (key == null) {
            throw new IllegalArgumentException("The parameter key must be non-null.");
        }

        if (service == null) {
            throw new IllegalArgumentException("The parameter service must be non-null.");
        }

        // Locking the synchronized map's own monitor makes the lookup and the put one step, so two
        // callers cannot both see no old service and both register.
        synchronized (serviceMap) {
            Object oldService = serviceMap.get(key);
            if (oldService != null) {
                // SET_ONCE is read on each call, so changing it affects later registrations only.
                if (SET_ONCE)
                    throw new RuntimeException(String.format("Prevented overwriting existing %s service of %s with %s", key, oldService, service));
                RuntimeException e = new RuntimeException(String.format("Replacing existing %s service of %s with %s", key, oldService, service));
                // The exception is built only so the warning carries a backtrace; it is not thrown
                // and the replacement goes ahead.
                log.warn(e, e);
            }

            serviceMap.put(key, service);
            log.info("Registered service " + service + " with key " + key);
        }
    }

    /**
     * Convenience for putting in registry the exact service class.
     * Be aware that this exposes the dynamic service type.
     * If the service is wrapped with a dynamic proxy then it will be hidden behind the proxy type.
     */
    public <T> void registerService(T service) {
        if (service == null) {
            throw new IllegalArgumentException("The parameter service must be non-null.");
        }

        // The key is the runtime class, so lookups by an interface or superclass will not find
        // this service.
        @SuppressWarnings("unchecked")
        Class<T> serviceClass = (Class<T>) service.getClass();
        registerService(serviceClass, service);
    }
    
    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> componentType) {
        // Returns null when nothing is registered under exactly this class.
        return (T) serviceMap.get(componentType);
    }
}
