/*
 * Collects Hibernate settings, listener class names, interceptor instances and entity classes in
 * memory so they can be handed on as one object. Each getter returns the live field, so changes
 * made through a returned list or Properties alter this configuration.
 */
package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hibernate.Interceptor;

public class HibernateConfig {

    Properties properties;
    List<String> listeners;
    List<Interceptor> interceptors;
    List<Class<?>> entities;
    
    public HibernateConfig() {
        properties = new Properties();
        listeners = new ArrayList<String>();
        interceptors = new ArrayList<Interceptor>();
        entities = new ArrayList<Class<?>>();
    }
    
    
    public Properties getProperties() {
        return properties;
    }

    
    /**
     * Copies every entry into the existing properties; a key already present takes the value from
     * props.
     */
    public void addProperties(Properties props) {
        properties.putAll(props);
    }

    
    /**
     * @return a List of Strings representing the class names of listeners.
     */
    public List<String> getListeners() {
        return listeners;
    }

    /**
     * @return the interceptors
     */
    public List<Interceptor> getInterceptors() {    
        return interceptors;
    }

    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }


    /**
     * Returns the same list that addAnnotatedClass appends to, in insertion order with duplicates
     * kept.
     */
    public List<Class<? extends Object>> getEntities() {
        return entities;
    }


    public void addAnnotatedClass(Class<?> annotatedClass) {
        entities.add(annotatedClass);
    }


    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

}
