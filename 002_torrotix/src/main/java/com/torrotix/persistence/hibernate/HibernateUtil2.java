package com.torrotix.persistence.hibernate;

import com.torrotix.persistence.hibernate.audit.event.EmptyAuditEventProcessor;
import com.torrotix.persistence.hibernate.audit.event.IAuditEventProcessor;
import com.torrotix.persistence.hibernate.interceptor.ChainedInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.SessionFactoryBuilder;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.context.internal.ThreadLocalSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance-scoped counterpart of HibernateUtil. Each object owns its own factory and audit
 * processor but reads the same classpath resources.
 */
public class HibernateUtil2 {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final Logger log = LoggerFactory.getLogger(HibernateUtil2.class);
    
    private static final String HIBERNATE_PROPERTIES_RESOURCE =
            "com/torrotix/persistence/hibernate/hibernate.cfg.properties";
    private static final String ROOT_HIBERNATE_PROPERTIES_RESOURCE =
            "hibernate.cfg.properties";
    private static final String HIBERNATE_CLASS_RESOURCE = 
            "com/torrotix/persistence/hibernate/hibernate.cfg.classes";
    private static final String HIBERNATE_LISTENERS_RESOURCE = 
            "com/torrotix/persistence/hibernate/hibernate.cfg.listeners";
    private static final String HIBERNATE_INTERCEPTORS_RESOURCE = 
            "com/torrotix/persistence/hibernate/hibernate.cfg.interceptors";

    private SessionFactory sessionFactory = null;
    
    private IAuditEventProcessor auditEventProcessor = new EmptyAuditEventProcessor();

    
    /**
     * Set up Hibernate with annotated classes and properties that components have provided.
     * @throws RuntimeException if Hibernate cannot be configured.
     */
    public void init() 
    throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // With null input, only the classpath property resources are applied.
        init((Properties) null);
    }

    /**
     * The order is fixed by the Hibernate bootstrap. Listeners go into the bootstrap registry
     * through the integrator before the standard registry is built. Settings come next, then
     * entities, then metadata, and interceptors attach to the builder last.
     */
    public synchronized void init(Properties inputProps)
    throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        StandardServiceRegistry registry = null;
        SessionFactoryBuilder sessionFactoryBuilder;
        
        try {
            BootstrapServiceRegistry bootstrapRegistry = new BootstrapServiceRegistryBuilder()
                    .applyIntegrator(new HibernateUtilIntegrator(loadListeners()))
                    .build();
            
            StandardServiceRegistryBuilder registryBuilder =
                    new StandardServiceRegistryBuilder(bootstrapRegistry);
            
            // Settings
            loadProperties(registryBuilder, inputProps);
            
            // Create the registry that can be used to create the session factory builder
            registry = registryBuilder.build();
            
            // A SessionFactory is set up once for an application
            MetadataSources sources = new MetadataSources(registry);
            
            loadAnnotatedClasses(sources);
            
            Metadata metadata = sources.getMetadataBuilder().build();
            
            sessionFactoryBuilder = metadata.getSessionFactoryBuilder();
        } 
        catch (Exception e) {
            // registry is still null if the failure came before build(), so only a registry that
            // was actually built is destroyed.
            if (registry != null) {
                StandardServiceRegistryBuilder.destroy(registry);
            }
            e.printStackTrace();
            // Setup failures surface as an unchecked RuntimeException, not as the declared checked
            // exceptions.
            throw new RuntimeException(e);
        }

        // This runs outside the try above, so interceptor loading failures keep their checked types.
        // On any failure here, a factory built for an instance that already holds one included, the
        // registry and its connection pool are released.
        try {
            loadInterceptors(sessionFactoryBuilder);
            
            init(sessionFactoryBuilder.build());
        }
        catch (Exception e) {
            StandardServiceRegistryBuilder.destroy(registry);
            throw e;
        }
    }
    
    /**
     * Builds purely from the given config. It registers no listener integrator and reads no
     * classpath property, class or interceptor resources. A null configuration fails inside the
     * try and surfaces as RuntimeException. Each listener class, and each interceptor that is also
     * an event listener, listens to every event type whose listener interface it implements.
     */
    public synchronized void init(HibernateConfig configuration)
    {
        StandardServiceRegistry registry = null;
        SessionFactoryBuilder sessionFactoryBuilder;
        List<Object> listeners = new ArrayList<Object>();
        
        try {
            listeners.addAll(configuration.getInterceptors());
            for (String listenerClassName : configuration.getListeners()) {
                listeners.add(Class.forName(listenerClassName).getConstructor().newInstance());
            }
            
            BootstrapServiceRegistry bootstrapRegistry =
                    new BootstrapServiceRegistryBuilder().build();            
            StandardServiceRegistryBuilder registryBuilder =
                    new StandardServiceRegistryBuilder(bootstrapRegistry);
            
            // Settings
            registryBuilder.applySettings(configuration.getProperties());
            
            // Create the registry that can be used to create the session factory builder
            registry = registryBuilder.build();
            
            // A SessionFactory is set up once for an application
            MetadataSources sources = new MetadataSources(registry);
            
            // Add annotated classes
            for (Class<?> annotatedClass : configuration.getEntities()) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding annotated Class '" + annotatedClass + "'.");
                }
                sources.addAnnotatedClass(annotatedClass);
            }
            
            Metadata metadata = sources.getMetadataBuilder().build();
            
            sessionFactoryBuilder = metadata.getSessionFactoryBuilder();
        } 
        catch (Exception e) {
            if (registry != null) {
                StandardServiceRegistryBuilder.destroy(registry);
            }
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Interceptors
        if (!configuration.getInterceptors().isEmpty()) {
            ChainedInterceptor chainedInterceptor = new ChainedInterceptor();
            
            for (Interceptor interceptor : configuration.getInterceptors()) {
                if (log.isDebugEnabled()) {
                    log.debug("Loading interceptor '" + interceptor.getClass().getName() + "'.");
                }
                chainedInterceptor.add(interceptor);
            }

            sessionFactoryBuilder.applyInterceptor(chainedInterceptor);
        }
        
        SessionFactory factory = sessionFactoryBuilder.build();
        
        // Listeners
        EventListenerRegistry eventListenerRegistry = ((SessionFactoryImplementor) factory)
                .getServiceRegistry().getService(EventListenerRegistry.class);
        for (Object listener : listeners) {
            for (EventType<?> eventType : EventType.values()) {
                if (eventType.baseListenerInterface().isInstance(listener)) {
                    EventListenerGroup group = eventListenerRegistry.getEventListenerGroup(eventType);
                    group.appendListener(listener);
                }
            }
        }
        
        // Throws IllegalStateException if this instance already holds a factory; the new one is
        // then closed.
        try {
            init(factory);
        }
        catch (IllegalStateException e) {
            factory.close();
            throw e;
        }
    }
    
    public synchronized void init(SessionFactory factory) {
        // Initialization happens at most once per instance. A second call without reset() throws,
        // from any init overload.
        if (sessionFactory != null) {
            throw new IllegalStateException("HibernateUtils has already been configured." +
                    " Call reset() if required.");
        }
        
        sessionFactory = factory;
    }
    
    /**
     * Reset session factory to allow configuration of a new one.
     */
    public synchronized void reset() {
        // This does not close the old factory. Call closeSessionFactory() first if it should be
        // released.
        sessionFactory = null;
    }


    public synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            throw new HibernateException(
                    "Initialize HibernateUtil before getting the session factory");
        }
        return sessionFactory;
    }


    public synchronized void unbindThreadLocalSessionContext() {
        // Before init this does nothing.
        if (sessionFactory != null) {
            ThreadLocalSessionContext.unbind(sessionFactory);
        }
    }
    
    
    private void loadProperties(StandardServiceRegistryBuilder registryBuilder,
            Properties inputProperties) throws IOException {
        if (registryBuilder == null) {
            throw new IllegalArgumentException("The parameter registryBuilder must be nonnull.");
        }
        
        // Add properties from properties files
        Properties props = getSessionFactoryProperties();
        // File properties are applied first and caller properties second, so a caller key
        // overrides the same key from a file.
        registryBuilder.applySettings(props);
        
        // Add properties supplied by the caller
        if (inputProperties != null) {
            registryBuilder.applySettings(inputProperties);
        }
    }
    
    
    private void loadAnnotatedClasses(MetadataSources sources) 
    throws IOException, ClassNotFoundException {
        if (sources == null) {
            throw new IllegalArgumentException("The parameter sources must be non-null.");
        }
        
        // The set collapses classes listed in several resources. Iteration order is unspecified.
        HashSet<Class<?>> entities = loadClassesFromResource(HIBERNATE_CLASS_RESOURCE);
        
        // Add annotated classes
        for (Class<?> entityClass : entities) {
            if (log.isDebugEnabled()) {
                log.debug("Adding annotated Class '" + entityClass + "'.");
            }
            
            sources.addAnnotatedClass(entityClass);
        }
    }
    
    
    /**
     * Merges every listeners resource into a map from event type to listener class names. Each key
     * is a class-name suffix and each value is a comma-separated list of types. For example,
     * class-prefix=a.b. with Foo=save, update gives save={a.b.Foo} and update={a.b.Foo}. Class
     * names are not loaded here.
     */
    private Map<String, Set<String>> loadListeners() throws IOException, ClassNotFoundException {
        Map<String, Set<String>> listeners = new HashMap<String, Set<String>>();
        
        // Find all listener resources.
        Enumeration<URL> listnUrls = HibernateUtil2.class.getClassLoader().getResources(
                HIBERNATE_LISTENERS_RESOURCE);
        
        // Iterate through found listener properties.
        while (listnUrls.hasMoreElements()) {
            // Get listeners being processed from a properties file.
            URL listnUrl = listnUrls.nextElement();
            
            // Open a stream to the listener properties.
            InputStream listnStream = listnUrl.openStream();
                
            try {
                // Load properties from the properties file and extract the class prefix.  If none 
                // is defined, use the empty string as the prefix.
                Properties props = new Properties();
                props.load(listnStream);
                // Removing the entry keeps the prefix from becoming a listener. The prefix applies
                // only within its own file.
                String classPrefix = (String) props.remove("class-prefix");
                if (classPrefix == null) {
                    classPrefix = "";
                }
                else {
                    classPrefix = classPrefix.trim();
                }
                
                // Process the listed listeners.
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    String clazz = (classPrefix + (String) entry.getKey()).trim();
                    String types = (String) entry.getValue();
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Found listener " + clazz + " for events " + types);
                    }
                    
                    // Load listeners defined in the resource.
                    for (String type : types.split(",")) {
                        type = type.trim();
                        
                        // Empty tokens, as from "save,,update" or a trailing comma, are skipped.
                        if (type.length() != 0) {
                            // Get a set of the defined classes for the found listener type.
                            Set<String> classSet = listeners.get(type);
                            if (classSet == null) {
                                // If nonexistent, create and add
                                classSet = new HashSet<String>();
                                listeners.put(type, classSet);
                            }
                            
                            // Add class name to the set.
                            classSet.add(clazz);
                        }
                    }
                }
            }
            finally {
                listnStream.close();
            }
        }
        
        return listeners;
    }
    
    
    private void loadInterceptors(SessionFactoryBuilder sessionFactoryBuilder) 
    throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Create the interceptor.
        ChainedInterceptor chainedInterceptor = new ChainedInterceptor();
        
        // Iterate through discovered tool interceptors.
        log.debug("LOADING INTERCEPTORS");
        
        // Each class must implement Interceptor and have an accessible no-arg constructor, or the
        // cast or newInstance throws. Chain order follows HashSet iteration and is unspecified.
        // The chain is applied even when empty.
        HashSet<Class<?>> interceptors = loadClassesFromResource(HIBERNATE_INTERCEPTORS_RESOURCE);
        for (Class<?> interceptor : interceptors) {
            // Instantiate a discovered interceptor.
            if (log.isDebugEnabled()) {
                log.debug("Loading interceptor '" + interceptor.getName() + "'.");
            }
            chainedInterceptor.add((Interceptor) interceptor.newInstance());
        }
        
        sessionFactoryBuilder.applyInterceptor(chainedInterceptor);
        
        log.debug("LOADED INTERCEPTORS");
    }
    
    
    /**
     * Expects one fully qualified class name per line across every resource with this name. Blank
     * lines and lines starting with # are skipped. An unknown name throws ClassNotFoundException
     * and aborts the load.
     */
    private HashSet<Class<?>> loadClassesFromResource(String resourceName)
    throws ClassNotFoundException, IOException {
        // Create the set of discovered classes for return.
        HashSet<Class<?>> result = new HashSet<Class<?>>();
        
        // Returns the list of URL objects found at the resource name.
        Enumeration<URL> urls = HibernateUtil2.class.getClassLoader().getResources(resourceName);
        // Read every list of classes.
        while (urls.hasMoreElements()) {
            // Get URL to the resource.
            URL url = urls.nextElement();
            
            // Read the class names at the resource.
            LineNumberReader lineReader = new LineNumberReader(new InputStreamReader(url.openStream(), "UTF-8"));
            try {
                String className = null;
                // Read each line and use its value as a class name.
                while ((className = lineReader.readLine()) != null) {
                    // Clear leading/trailing spaces.
                    className = className.trim();
                    // Skip blank lines and comment lines.
                    if (className.length() > 0 && !className.startsWith("#")) {
                        // Append the found class to the class set.
                        result.add(Class.forName(className));
                    }
                }
            }
            finally {
                lineReader.close();
            }
        }
        
        return result;
    }
    

    /**
     * Creates a properties object from all the resources named by
     * 'HIBERNATE_PROPERTIES_RESOURCE' and 'ROOT_HIBERNATE_PROPERTIES_RESOURCE'.
     * 
     * @return Properties
     * @throws IOException trouble reading properties from the classpath.
     */
    public Properties getSessionFactoryProperties() throws IOException {
        // The root resource is loaded after the packaged one, so its values win for equal keys.
        Properties props = new Properties();
        
        // Add properties from the packaged properties.
        getSessionFactoryProperties(props, HIBERNATE_PROPERTIES_RESOURCE);
        
        // Add properties from loose properties on the classpath.
        getSessionFactoryProperties(props, ROOT_HIBERNATE_PROPERTIES_RESOURCE);
        
        return props;
    }
    

    /**
     * Loads into the given props and returns that same object. Among several copies of one
     * resource, the order getResources returns decides the surviving value.
     */
    private Properties getSessionFactoryProperties(Properties props,
            String resourceName)
    throws IOException {
        if (props == null) {
            throw new IllegalArgumentException("The parameter props must be non-null.");
        }
        
        // Find all resources with the given name anywhere on the classpath.
        Enumeration<URL> propUrls = HibernateUtil2.class.getClassLoader().getResources(
                resourceName);
        
        // Load property resources into the props properties object.
        while (propUrls.hasMoreElements()) {
            URL propUrl = propUrls.nextElement();
            
            InputStream propStream = propUrl.openStream();
            try {
                props.load(propStream);
            }
            finally {
                propStream.close();
            }
        }
        
        return props;
    }

    
    public synchronized void closeSessionFactory() {
        if (log.isDebugEnabled()) {
            log.debug("Closing hibernate session factory.");
        }
        
        // The field stays set after closing, so this instance refuses init until reset() is
        // called.
        if (sessionFactory != null) {
            if (!sessionFactory.isClosed()) {
                sessionFactory.close();
            }
            else if (log.isWarnEnabled()) {
                log.warn("The hibernate session factory appears to have already been closed!");
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Successfully closed hibernate session factory.");
        }
    }

    
    public Session getCurrentSession() {
        // Not synchronized and with no null check, so calling it before init throws
        // NullPointerException.
        return sessionFactory.getCurrentSession();
    }
    
    
    public void setAuditEventProcessor(IAuditEventProcessor auditEventProcessor) {
        this.auditEventProcessor = auditEventProcessor;
    }
    
    
    public IAuditEventProcessor getAuditEventProcessor() {
        return auditEventProcessor;
    }
}
