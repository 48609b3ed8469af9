package com.torrotix.air.vc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The helpers of a repository: by persistent class for writing, and by the name of the root
 * element of the written XML for reading.
 */
public class VCHelperRegistry {
    private final Map<Class<?>, VCHelper<?>> helpersByClass =
            new ConcurrentHashMap<Class<?>, VCHelper<?>>();
    private final Map<String, VCHelper<?>> helpersByElement =
            new ConcurrentHashMap<String, VCHelper<?>>();

    /**
     * @param clazz the exact class of the persistents the helper writes
     * @param rootElementName the root element of the XML the helper writes
     */
    public <T> void registerHelper(Class<T> clazz, String rootElementName, VCHelper<T> helper) {
        helpersByClass.put(clazz, helper);
        helpersByElement.put(rootElementName, helper);
    }

    /**
     * @return the helper registered for exactly this class, or null
     */
    @SuppressWarnings("unchecked")
    public <T> VCHelper<T> getHelper(Class<? extends T> clazz) {
        return (VCHelper<T>) helpersByClass.get(clazz);
    }

    /**
     * @return the helper registered for this root element name, or null
     */
    public VCHelper<?> getHelper(String rootElementName) {
        return helpersByElement.get(rootElementName);
    }
}
