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
 * Instance counterpart of HibernateUtil. Each object holds its own factory and audit processor,
 * and synchronized methods lock on that instance. Resources are still found through this class's
 * class loader, so every instance reads the same files.
 */
public class HibernateUtil2 {
    private static final Logger log = LoggerFactory.getLogger(HibernateUtil2.class);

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
     * Null until an init method runs on this instance, and null again after reset().
     * getSessionFactory() throws while it is null.
     */
    private SessionFactory sessionFactory = null;
    
    /**
     * Starts as an EmptyAuditEventProcessor, so the getter returns a processor before any setter
     * call.
     */
    private IAuditEventProcessor auditEventProcessor =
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
    public void init() 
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
    public synchronized void init(Properties inputProps)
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

        // configure() reads hibernate.cfg.xml and runs last, after the resource-driven steps. This
        // overload overwrites any factory this instance held before.
        this.sessionFactory = cfg.configure().buildSessionFactory();
    }
    
    /**
     * Accepts a prebuilt factory. Throws if this instance already holds one, so call reset()
     * first.
     */
    public synchronized void init(SessionFactory factory) {
        if (this.sessionFactory != null) {
            throw new IllegalStateException(
                    "HibernateUtils has already been configured. "
                    + "Call reset() if required.");
        }
        this.sessionFactory = factory;
    }
    
    /**
     * Drops the reference without closing the factory. Call closeSessionFactory() first if it must
     * be released.
     */
    public synchronized void reset() {
        this.sessionFactory = null;
    }

    public synchronized SessionFactory getSessionFactory() {
        if (this.sessionFactory == null) {
            throw new HibernateException("Initialize HibernateUtil before "
                    + "getting the session factory");
        }

        return this.sessionFactory;
    }
    
    /**
     * This unbinds the threadlocal session context.
     */
    public synchronized void unbindThreadLocalSessionContext() {
        if (this.sessionFactory != null) {
            ThreadLocalSessionContext.unbind(this.sessionFactory);
        }
    }
    
    /**
     * This loads properties from the hibernate.cfg.properties resources,
     * and the input properties set (by the caller). Note that the input properties
     * set will overwrite any existing properties in the conflict case.
     */
    private void loadProperties(
            AnnotationConfiguration cfg, Properties inputProperties)
    throws IOException {
        if (cfg == null) {
            throw new IllegalArgumentException(
                    "The parameter cfg must be non-null.");
        }

        // get the (default) properties from hibernate.cfg.properties
        Properties props = getSessionFactoryProperties();
        // Defaults go in before caller properties, so on a duplicate key the caller's value wins.
        cfg.addProperties(props);
        
        // add the input properties
        if (inputProperties != null) {
            cfg.addProperties(inputProperties);
        }
    }
    
    /**
     * This loads annotated classes defined in hibernate.cfg.classes
     */
    private void loadAnnotatedClasses(AnnotationConfiguration cfg)
            throws IOException, ClassNotFoundException { 
        if (cfg == null) {
            throw new IllegalArgumentException(
                    "The parameter cfg must be non-null.");
        }
        // A HashSet removes duplicate class entries across resources, and classes are not added in
        // file order.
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
    private void loadListeners(AnnotationConfiguration cfg)
            throws IOException, ClassNotFoundException { 
        // Event type to listener class names, merged across every copy of the resource on the
        // classpath.
        HashMap<String, HashSet<String>> listeners = 
            new HashMap<String, HashSet<String>>();
        Enumeration<URL> listnUrls = HibernateUtil2.class.getClassLoader()
                .getResources(HIBERNATE_LISTENERS_RESOURCE);
        while (listnUrls.hasMoreElements()) {
            URL listnUrl = listnUrls.nextElement();
            InputStream listnStream = listnUrl.openStream();
            
            try {
                Properties props = new Properties();
                props.load(listnStream);
                
                // extract the class prefix
                String classPrefix = (String) props.remove("class-prefix");
                // "class-prefix" was removed from props above so it is not iterated as a listener.
                // It applies only to keys in the same file.
                if (classPrefix == null) {
                    classPrefix = "";
                }
                else {
                    classPrefix = classPrefix.trim();
                }
                
                // extract the keys and values
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    // Example: class-prefix=a.b. with key Foo gives a.b.Foo, trimmed after the
                    // join.
                    String clazz = (classPrefix + entry.getKey()).trim();
                    String types = (String) entry.getValue();
                    if (log.isDebugEnabled()) {
                        log.debug("Found listener " + clazz +
                                  " for events " + types);
                    }
                    
                    // Example: " save, update,,delete " yields save, update and delete. Empty
                    // pieces are skipped.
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
        for (Map.Entry<String, HashSet<String>> entry : listeners.entrySet()) {
            cfg.setListeners(
                entry.getKey(), 
                entry.getValue().toArray(new String[0])
            );
        }
    }

    private void loadInterceptors(AnnotationConfiguration cfg) 
    throws IOException, ClassNotFoundException, IllegalAccessException, 
    InstantiationException {
        // One chain holds all listed interceptors. It is installed even when empty.
        ChainedInterceptor chainedInterceptor = new ChainedInterceptor();
    
        log.debug("LOADING INTERCEPTORS");
        HashSet<Class<?>> interceptors = 
                loadClassesFromResource(HIBERNATE_INTERCEPTORS_RESOURCE);
        // HashSet order, not listing order, decides the order of the chain.
        for (Class<?> interceptor : interceptors) {
            if (log.isDebugEnabled()) {
                log.debug("Loading interceptor '" + interceptor.getName() + "'.");
            }
            // Needs an accessible no-argument constructor and must implement Interceptor, or the
            // cast throws ClassCastException.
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
    private HashSet<Class<?>> loadClassesFromResource(String resourceName)
            throws ClassNotFoundException, IOException {
        HashSet<Class<?>> result = new HashSet<Class<?>>();
        
        Enumeration<URL> urls = HibernateUtil2.class.getClassLoader()
                                             .getResources(resourceName);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // Read as UTF-8 whatever the platform default is.
            LineNumberReader lineReader = new LineNumberReader(
                new InputStreamReader(url.openStream(), "UTF-8")
            );
            try {
                String className = null;
                while ((className = lineReader.readLine()) != null) {
                    className = className.trim();
                    // Trimmed blank lines and # lines are skipped. Any other line that fails to
                    // load aborts init with ClassNotFoundException.
                    if ((className.length() > 0) 
                            && !(className.startsWith("#"))) {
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
    public Properties getSessionFactoryProperties()
            throws IOException {
        // Later loads overwrite earlier keys, so root-level files override the packaged defaults.
        Properties props = new Properties();
        // first, local hibernate.cfg.properties
        getSessionFactoryProperties(props, HIBERNATE_PROPERTIES_RESOURCE);
        // then, root hibernate.cfg.properties
        getSessionFactoryProperties(props, ROOT_HIBERNATE_PROPERTIES_RESOURCE);
        return props;
    }
    
    private Properties getSessionFactoryProperties(
            Properties props, String resourceName)
            throws IOException {
        
        if (props == null) {
            throw new IllegalArgumentException(
                    "The parameter props must be non-null.");
        }

        // All copies load in class loader order, and the last duplicate key read wins. If no copy
        // is found, props is left unchanged.
        Enumeration<URL> propUrls = HibernateUtil2.class.getClassLoader()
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
    public synchronized void closeSessionFactory() {
        if (log.isDebugEnabled()) {
            log.debug("Closing hibernate session factory.");
        }
        
        // The reference is kept after closing; reset() clears it. Closing twice only logs a
        // warning.
        if (this.sessionFactory != null) {
            if (!this.sessionFactory.isClosed()) {
                this.sessionFactory.close();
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
     * Which session comes back depends on the factory's current-session context setting. Before
     * init it throws HibernateException.
     */
    public Session getCurrentSession() {
        return getSessionFactory().getCurrentSession();
    }
    
    public void setAuditEventProcessor(IAuditEventProcessor auditEventProcessor) {
        this.auditEventProcessor = auditEventProcessor;
    }
    
    public IAuditEventProcessor getAuditEventProcessor() {
        return this.auditEventProcessor;
    }
}
