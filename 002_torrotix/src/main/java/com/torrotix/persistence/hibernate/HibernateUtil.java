/*
 * Builds one process-wide Hibernate SessionFactory from classpath resources and holds it in static
 * state guarded by the class lock. init(Properties) reads listener mappings, then settings, then
 * entity classes, then interceptors, and hands the built factory to init(SessionFactory), which
 * refuses a second factory until reset() clears it. Callers then obtain the factory or current
 * session through the static accessors and release it with closeSessionFactory. A static audit
 * event processor, empty by default, is kept alongside for other code to read.
 */
package com.torrotix.persistence.hibernate;

import com.torrotix.persistence.hibernate.audit.event.EmptyAuditEventProcessor;
import com.torrotix.persistence.hibernate.audit.event.IAuditEventProcessor;
import com.torrotix.persistence.hibernate.interceptor.ChainedInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateUtil {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final Logger log = LoggerFactory.getLogger(HibernateUtil.class);
    
    /**
     * Every resource name below is looked up with ClassLoader.getResources, so each copy on the
     * classpath, from any jar or directory, contributes.
     */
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

    /**
     * Set only through init(SessionFactory) and cleared only by reset(); every access except
     * getCurrentSession happens under the class lock.
     */
    private static SessionFactory sessionFactory = null;
    
    /**
     * Default processor until setAuditEventProcessor replaces it; this field is read and written
     * without synchronization.
     */
    private static IAuditEventProcessor auditEventProcessor = new EmptyAuditEventProcessor();

    
    /**
     * Passes null so only the classpath resources supply settings.
     */
    public static void init() 
    throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        init((Properties) null);
    }

    
    /**
     * Checked exceptions can escape only from the interceptor step; failures while reading
     * listeners, properties or entity classes in the first block are wrapped in RuntimeException.
     */
    public static synchronized void init(Properties inputProps)
    throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        StandardServiceRegistry registry = null;
        SessionFactoryBuilder sessionFactoryBuilder;
        
        try {
            // The integrator receives the event-type to listener-class map, so listener resources
            // are read before the bootstrap registry exists.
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
            // registry is still null when the failure happens before build(), and then there is
            // nothing to destroy.
            if (registry != null) {
                StandardServiceRegistryBuilder.destroy(registry);
            }
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // This runs outside the try above, so interceptor loading failures propagate as their
        // original checked exceptions. On any failure here the registry is destroyed first.
        try {
            loadInterceptors(sessionFactoryBuilder);
            
            // If a factory is already held, init(SessionFactory) rejects the newly built one with
            // IllegalStateException.
            init(sessionFactoryBuilder.build());
        }
        catch (Exception e) {
            StandardServiceRegistryBuilder.destroy(registry);
            throw e;
        }
    }
    
    
    /**
     * Rejects a second factory while one is held, so a re-init needs reset() first; the factory is
     * stored as given.
     */
    public static synchronized void init(SessionFactory factory) {
        if (sessionFactory != null) {
            throw new IllegalStateException("HibernateUtils has already been configured." +
                    " Call reset() if required.");
        }
        
        sessionFactory = factory;
    }
    

    /**
     * Only drops the reference: the old factory is not closed, so call closeSessionFactory first
     * to release its resources.
     */
    public static synchronized void reset() {
        sessionFactory = null;
    }


    /**
     * Fails with HibernateException until init has stored a factory, and again after reset().
     */
    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            throw new HibernateException(
                    "Initialize HibernateUtil before getting the session factory");
        }
        return sessionFactory;
    }


    /**
     * Removes the session bound to the calling thread for this factory; does nothing before init.
     */
    public static synchronized void unbindThreadLocalSessionContext() {
        if (sessionFactory != null) {
            ThreadLocalSessionContext.unbind(sessionFactory);
        }
    }
    
    
    /**
     * Order sets precedence: classpath settings are applied first and caller properties second, so
     * a key in inputProperties overrides the same key from the files.
     */
    private static void loadProperties(StandardServiceRegistryBuilder registryBuilder,
            Properties inputProperties) throws IOException {
        if (registryBuilder == null) {
            throw new IllegalArgumentException("The parameter registryBuilder must be nonnull.");
        }
        
        // Add properties from properties files
        Properties props = getSessionFactoryProperties();
        registryBuilder.applySettings(props);
        
        // Add properties supplied by the caller
        if (inputProperties != null) {
            registryBuilder.applySettings(inputProperties);
        }
    }
    
    
    private static void loadAnnotatedClasses(MetadataSources sources) 
    throws IOException, ClassNotFoundException {
        if (sources == null) {
            throw new IllegalArgumentException("The parameter sources must be non-null.");
        }
        
        // The set is a HashSet, so classes are registered in no particular order and a class
        // listed twice is added once.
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
     * Each listener resource is a properties file: the optional class-prefix key is removed and
     * prepended to every other key, and each value is a comma-separated list of event types. For
     * example class-prefix=a.b. with the entry L=post-insert, ,post-update yields
     * {post-insert=[a.b.L], post-update=[a.b.L]}, the blank type being skipped. The prefix applies
     * only within its own file.
     */
    private static Map<String, Set<String>> loadListeners() throws IOException, ClassNotFoundException {
        Map<String, Set<String>> listeners = new HashMap<String, Set<String>>();
        
        // Find all listener resources.
        Enumeration<URL> listnUrls = HibernateUtil.class.getClassLoader().getResources(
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
                // Removing the key keeps the prefix out of the entry loop below, which would
                // otherwise treat it as a listener class.
                String classPrefix = (String) props.remove("class-prefix");
                if (classPrefix == null) {
                    classPrefix = "";
                }
                else {
                    classPrefix = classPrefix.trim();
                }
                
                // Process the listed listeners.
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    // The prefix is trimmed on its own and the joined name trimmed again, so
                    // surrounding spaces on either part are dropped.
                    String clazz = (classPrefix + (String) entry.getKey()).trim();
                    String types = (String) entry.getValue();
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Found listener " + clazz + " for events " + types);
                    }
                    
                    // Load listeners defined in the resource.
                    for (String type : types.split(",")) {
                        type = type.trim();
                        
                        if (type.length() != 0) {
                            // Get a set of the defined classes for the found listener type.
                            Set<String> classSet = listeners.get(type);
                            // A type seen for the first time gets a new set; the set collapses a
                            // class listed for the same type in several resources.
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
    
    
    /**
     * A ChainedInterceptor is applied even when no interceptor resource exists, and then holds no
     * members. Each listed class is created through its no-argument constructor and must implement
     * Interceptor, or the cast fails with ClassCastException.
     */
    private static void loadInterceptors(SessionFactoryBuilder sessionFactoryBuilder) 
    throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Create the interceptor.
        ChainedInterceptor chainedInterceptor = new ChainedInterceptor();
        
        // Iterate through discovered tool interceptors.
        log.debug("LOADING INTERCEPTORS");
        
        // Being a HashSet, the chain order is not tied to the order of lines in the resources.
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
     * Each matching resource is read as UTF-8, one fully qualified class name per line; lines that
     * are blank or start with # after trimming are skipped, and a name that cannot be loaded
     * aborts with ClassNotFoundException.
     */
    private static HashSet<Class<?>> loadClassesFromResource(String resourceName)
    throws ClassNotFoundException, IOException {
        // Create the set of discovered classes for return.
        HashSet<Class<?>> result = new HashSet<Class<?>>();
        
        // Returns the list of URL objects found at the resource name.
        Enumeration<URL> urls = HibernateUtil.class.getClassLoader().getResources(resourceName);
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
     * Root-level resources are loaded after the packaged ones and Properties.load replaces
     * existing keys, so a key in the root hibernate.cfg.properties wins over the packaged one.
     */
    public static Properties getSessionFactoryProperties() throws IOException {
        Properties props = new Properties();
        
        // Add properties from the packaged properties.
        getSessionFactoryProperties(props, HIBERNATE_PROPERTIES_RESOURCE);
        
        // Add properties from loose properties on the classpath.
        getSessionFactoryProperties(props, ROOT_HIBERNATE_PROPERTIES_RESOURCE);
        
        return props;
    }
    

    /**
     * Multiple copies of the same resource are merged in class loader order, later copies
     * overriding earlier keys; props itself is returned, mutated.
     */
    private static Properties getSessionFactoryProperties(Properties props,
            String resourceName)
    throws IOException {
        if (props == null) {
            throw new IllegalArgumentException("The parameter props must be non-null.");
        }
        
        // Find all resources with the given name anywhere on the classpath.
        Enumeration<URL> propUrls = HibernateUtil.class.getClassLoader().getResources(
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

    
    /**
     * Closes but keeps the reference, so getSessionFactory still returns the closed factory and
     * init(SessionFactory) keeps throwing until reset() is called.
     */
    public static synchronized void closeSessionFactory() {
        if (log.isDebugEnabled()) {
            log.debug("Closing hibernate session factory.");
        }
        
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

    
    /**
     * Reads the field without the lock or a null check, so it must only be called after init;
     * which session comes back depends on the configured current-session context.
     */
    public static Session getCurrentSession() {
        return sessionFactory.getCurrentSession();
    }
    
    
    /**
     * Replaces the processor for all later callers of getAuditEventProcessor; the value is stored
     * as given.
     */
    public static void setAuditEventProcessor(IAuditEventProcessor auditEventProcessor) {
        HibernateUtil.auditEventProcessor = auditEventProcessor;
    }
    
    
    public static IAuditEventProcessor getAuditEventProcessor() {
        return auditEventProcessor;
    }
}
