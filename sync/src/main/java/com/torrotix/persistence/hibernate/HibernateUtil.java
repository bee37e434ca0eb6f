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

import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.context.ThreadLocalSessionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static holder for one Hibernate SessionFactory shared by the whole process. It is either built
 * from classpath resources or supplied ready-made. Methods that touch the field are synchronized,
 * so they lock on the class.
 */
public class HibernateUtil {
    private static final Logger log = LoggerFactory.getLogger(HibernateUtil.class);

    /**
     * The default hibernate.cfg.properties file.
     */
    private static final String HIBERNATE_PROPERTIES_RESOURCE =
            "com/torrotix/persistence/hibernate/hibernate.cfg.properties";

    /**
     * The hibernate.cfg.properties file that is shipped with desired application
     * to override the defaults in "HIBERNATE_PROPERTIES_RESOURCE".
     */
    private static final String ROOT_HIBERNATE_PROPERTIES_RESOURCE = 
            "hibernate.cfg.properties";

    /**
     * The resource file that is defined for all hibernate objects. The format is
     * a file containing annotated class names. One class per line.
     */
    private static final String HIBERNATE_CLASS_RESOURCE =
            "com/torrotix/persistence/hibernate/hibernate.cfg.classes";

    /**
     * The resource file that is defined for all hibernate listeners. 
     * The format is a property file containing lines: 
     *     clazz=event,event,...
     */
    private static final String HIBERNATE_LISTENERS_RESOURCE =
            "com/torrotix/persistence/hibernate/hibernate.cfg.listeners";

    /**
     * The resource file that is defined for all interceptors. 
     * The format is a line oriented file containing the name of the 
     * interceptor. 
     */
    private static final String HIBERNATE_INTERCEPTORS_RESOURCE =
            "com/torrotix/persistence/hibernate/hibernate.cfg.interceptors";

    /**
     * Null until an init method runs, and null again after reset(). getSessionFactory() refuses to
     * hand it out while it is null.
     */
    private static SessionFactory sessionFactory = null;
    
    /**
     * Starts as an EmptyAuditEventProcessor, so the getter returns a processor even before any
     * setter call.
     */
    private static IAuditEventProcessor auditEventProcessor =
        new EmptyAuditEventProcessor();


    /**
     * This initializes the session factory by:
     * 
     * 1. loading properties
     * 2. loading annotated classes
     * 3. constructing listeners
     * 4. constructing interceptors
     * 5. reading hibernate.cfg.xml
     */
    public static void init() 
    throws IOException, ClassNotFoundException, IllegalAccessException, 
    InstantiationException {
        // The cast selects the Properties overload, because a bare null would match both
        // init(Properties) and init(SessionFactory).
        init((Properties) null);
    }

    /**
     * This initializes the session factory by:
     * 
     * 1. loading properties
     * 2. loading annotated classes
     * 3. constructing listeners
     * 4. constructing interceptors
     * 5. reading hibernate.cfg.xml
     * 
     * @param inputProps Hibernate properties provided by the caller
     */
    public static synchronized void init(Properties inputProps)
    throws IOException, ClassNotFoundException, IllegalAccessException, 
    InstantiationException {
        // create configuration
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        
        // reading hibernate.cfg.properties
        loadProperties(cfg, inputProps);
        
        // reading hibernate.cfg.classes
        loadAnnotatedClasses(cfg);
        
        // reading hibernate.cfg.listeners
        loadListeners(cfg);

        // reading hibernate.cfg.interceptors
        loadInterceptors(cfg);

        // configure() reads hibernate.cfg.xml and runs last, after properties, classes, listeners
        // and interceptors are already set on cfg. This overload assigns the field directly and
        // overwrites any factory held before.
        HibernateUtil.sessionFactory = cfg.configure().buildSessionFactory();
    }
    
    /**
     * Accepts a prebuilt factory. Throws if one is already held, so call reset() first to swap
     * factories.
     */
    public static synchronized void init(SessionFactory factory) {
        if (HibernateUtil.sessionFactory != null) {
            throw new IllegalStateException(
                    "HibernateUtils has already been configured. "
                    + "Call reset() if required.");
        }
        HibernateUtil.sessionFactory = factory;
    }
    
    /**
     * Only drops the reference and does not close the old factory. Call closeSessionFactory()
     * first if it must be released.
     */
    public static synchronized void reset() {
        sessionFactory = null;
    }

    /**
     * Synchronized like the init methods, so a factory set on one thread is seen by readers on
     * another.
     */
    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            throw new HibernateException("Initialize HibernateUtil before "
                    + "getting the session factory");
        }

        return sessionFactory;
    }
    
    /**
     * This unbinds the threadlocal session context.
     */
    public static synchronized void unbindThreadLocalSessionContext() {
        // No context can be bound before a factory exists, so the unbind is skipped while the
        // field is null.
        if (sessionFactory != null) {
            ThreadLocalSessionContext.unbind(sessionFactory);
        }
    }
    
    /**
     * This loads properties from the hibernate.cfg.properties resources,
     * and the input properties set (by the caller). Note that the input properties
     * set will overwrite any existing properties in the conflict case.
     */
    private static void loadProperties(
            AnnotationConfiguration cfg, Properties inputProperties)
    throws IOException {
        if (cfg == null) {
            throw new IllegalArgumentException(
                    "The parameter cfg must be non-null.");
        }

        // get the (default) properties from hibernate.cfg.properties
        Properties props = getSessionFactoryProperties();
        // Resource defaults go in first and caller properties second, so on a duplicate key the
        // caller's value wins.
        cfg.addProperties(props);
        
        // add the input properties
        if (inputProperties != null) {
            cfg.addProperties(inputProperties);
        }
    }
    
    /**
     * This loads annotated classes defined in hibernate.cfg.classes
     */
    private static void loadAnnotatedClasses(AnnotationConfiguration cfg)
            throws IOException, ClassNotFoundException { 
        if (cfg == null) {
            throw new IllegalArgumentException(
                    "The parameter cfg must be non-null.");
        }
        // A HashSet, so a class listed twice, or in several copies of the resource, is added only
        // once. Classes are not added in file order.
        HashSet<Class<?>> entities = 
            loadClassesFromResource(HIBERNATE_CLASS_RESOURCE);
        for (Class<?> entityClass : entities) {
            if (log.isDebugEnabled()) {
                log.debug("Adding annotated Class '" + entityClass + "'.");
            }
            cfg.addAnnotatedClass(entityClass);
        }
    }

    /**
     * This loads listener definitions defined in hibernate.cfg.listeners
     */
    private static void loadListeners(AnnotationConfiguration cfg)
            throws IOException, ClassNotFoundException { 
        // Maps each event type to the set of listener class names for it, merged across every copy
        // of the resource on the classpath.
        HashMap<String, HashSet<String>> listeners = 
            new HashMap<String, HashSet<String>>();
        // getResources returns every classpath entry that contains this path, so each jar can ship
        // its own listeners file.
        Enumeration<URL> listnUrls = HibernateUtil.class.getClassLoader()
                .getResources(HIBERNATE_LISTENERS_RESOURCE);
        while (listnUrls.hasMoreElements()) {
            URL listnUrl = listnUrls.nextElement();
            InputStream listnStream = listnUrl.openStream();
            
            try {
                Properties props = new Properties();
                props.load(listnStream);
                
                // extract the class prefix
                String classPrefix = (String) props.remove("class-prefix");
                // "class-prefix" was removed from props above so it is not read as a listener. It
                // applies only to keys in the same file. Without it, keys must be full class
                // names.
                if (classPrefix == null) {
                    classPrefix = "";
                }
                else {
                    classPrefix = classPrefix.trim();
                }
                
                // extract the keys and values
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    // Example: class-prefix=a.b. with key Foo gives a.b.Foo. Trimming after the
                    // join drops surrounding whitespace.
                    String clazz = (classPrefix + entry.getKey()).trim();
                    String types = (String) entry.getValue();
                    if (log.isDebugEnabled()) {
                        log.debug("Found listener " + clazz +
                                  " for events " + types);
                    }
                    
                    // Example: " save, update,,delete " yields save, update and delete. Empty
                    // pieces from doubled or trailing commas are skipped.
                    for (String type : types.split(",")) {
                        type = type.trim();
                        if (type.length() == 0) {
                            continue;
                        }
                        HashSet<String> classSet = listeners.get(type);
                        if (classSet == null) {
                            classSet = new HashSet<String>();
                            listeners.put(type, classSet);
                        }
                        classSet.add(clazz);
                    }
                }
            }
            finally {
                listnStream.close();
            }
        }
        // Each event type is set once, with the class names gathered from all files.
        for (Map.Entry<String, HashSet<String>> entry : listeners.entrySet()) {
            cfg.setListeners(
                entry.getKey(), 
                entry.getValue().toArray(new String[0])
            );
        }
    }

    /**
     * Wraps every class listed in the interceptors resource in one ChainedInterceptor and installs
     * it. If no resource is found, an empty chain is still set.
     */
    private static void loadInterceptors(AnnotationConfiguration cfg) 
    throws IOException, ClassNotFoundException, IllegalAccessException, 
    InstantiationException {
        ChainedInterceptor chainedInterceptor = new ChainedInterceptor();
    
        log.debug("LOADING INTERCEPTORS");
        HashSet<Class<?>> interceptors = 
                loadClassesFromResource(HIBERNATE_INTERCEPTORS_RESOURCE);
        // HashSet iteration order is not file order, so the listing order does not fix the order
        // of the chain.
        for (Class<?> interceptor : interceptors) {
            if (log.isDebugEnabled()) {
                log.debug("Loading interceptor '" + interceptor.getName() + "'.");
            }
            // Each class needs an accessible no-argument constructor and must implement
            // Interceptor, or the cast throws ClassCastException. Construction failures propagate
            // out of init.
            chainedInterceptor.add((Interceptor) interceptor.newInstance());
        }
        cfg.setInterceptor(chainedInterceptor);
        log.debug("LOADED INTERCEPTORS");
    }

    /**
     * This loads class names, one class per line, specified in the resource file.
     * 
     * It is worth noting that it loads all class entries in each resource occurrence.
     */
    private static HashSet<Class<?>> loadClassesFromResource(String resourceName)
            throws ClassNotFoundException, IOException {
        HashSet<Class<?>> result = new HashSet<Class<?>>();
        
        Enumeration<URL> urls = HibernateUtil.class.getClassLoader()
                                             .getResources(resourceName);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // Read as UTF-8 whatever the platform default encoding is.
            LineNumberReader lineReader = new LineNumberReader(
                new InputStreamReader(url.openStream(), "UTF-8")
            );
            try {
                String className = null;
                while ((className = lineReader.readLine()) != null) {
                    className = className.trim();
                    // After trimming, blank lines and lines starting with # are ignored. Any other
                    // line must name a loadable class, or ClassNotFoundException aborts init.
                    if ((className.length() > 0) 
                            && !(className.startsWith("#"))) {
                        // Class.forName resolves through the class loader that loaded this class.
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
     * This gets the properties set for hibernate.
     * 
     * The load order is: root hibernate.cfg.properties will override
     * those defined in the HIBERNATE_PROPERTIES_RESOURCE. It accepts 
     * multiple property files containing the properties to load.
     */
    public static Properties getSessionFactoryProperties()
            throws IOException {
        // Each load overwrites keys already present. The packaged defaults therefore load first,
        // and root-level files override them.
        Properties props = new Properties();
        // first, local hibernate.cfg.properties
        getSessionFactoryProperties(props, HIBERNATE_PROPERTIES_RESOURCE);
        // then, root hibernate.cfg.properties
        getSessionFactoryProperties(props, ROOT_HIBERNATE_PROPERTIES_RESOURCE);
        return props;
    }
    
    private static Properties getSessionFactoryProperties(
            Properties props, String resourceName)
            throws IOException {
        
        if (props == null) {
            throw new IllegalArgumentException(
                    "The parameter props must be non-null.");
        }

        // Every copy of the resource is loaded in class loader order, and on a duplicate key the
        // last one read wins. If no copy is found, props is returned unchanged.
        Enumeration<URL> propUrls = HibernateUtil.class.getClassLoader()
                .getResources(resourceName);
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
     * This closes the session factory.
     */
    public synchronized static void closeSessionFactory() {
        if (log.isDebugEnabled()) {
            log.debug("Closing hibernate session factory.");
        }
        
        // With no factory there is nothing to close and no warning is logged. The field keeps its
        // reference after closing; reset() clears it.
        if (sessionFactory != null) {
            if (!sessionFactory.isClosed()) {
                sessionFactory.close();
            }
            else if (log.isWarnEnabled()) {
                log.warn("The hibernate session factory appears "
                         + "to have already been closed!");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Successfully closed hibernate session factory.");
        }
    }
    
    /**
     * Which session comes back depends on the factory's current-session context setting, for
     * example a thread-bound session. Before init it throws HibernateException.
     */
    public static Session getCurrentSession() {
        return getSessionFactory().getCurrentSession();
    }
    
    public static void setAuditEventProcessor(IAuditEventProcessor auditEventProcessor) {
        HibernateUtil.auditEventProcessor = auditEventProcessor;
    }
    
    public static IAuditEventProcessor getAuditEventProcessor() {
        return auditEventProcessor;
    }
}
