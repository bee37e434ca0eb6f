/*
 * Static holder for sync.properties in the storage directory. loadProperties must run first,
 * because it sets the file and the Properties object that writeProperties and getProperties use.
 * Both loading and writing copy every entry into JVM system properties, so stored values can also
 * be read through System.getProperty.
 */
package com.ibm.cloud.torrotix.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class SyncApplicationProperties {
    public static final String INSTALLATION_DIR_PROP = "sync.installation.dir";

    public static final String SYNC_ID         = "sync.id";
    public static final String SYNC_NAME       = "sync.name";
    public static final String SYNC_TOKEN      = "sync.token";
    public static final String SYNC_REGISTRAR  = "sync.registrar";
    public static final String SYNC_USERS      = "sync.users";
    public static final String HA_ENABLED      = "ha.enabled";

    private static File propsFile;
    private static Properties props;

    public static synchronized Properties loadProperties(File storageDir) throws IOException {
        props = new Properties();

        // When the file is missing, writeProperties creates it from the still-empty Properties.
        propsFile = new File(storageDir, "sync.properties");
        if (propsFile.exists() && propsFile.isFile()) {
            try (FileInputStream in = new FileInputStream(propsFile)) {
                props.load(in);
            }
            setSystemProperties();
        }
        else {
            writeProperties();
        }

        return props;
    }

    public static synchronized void writeProperties() throws IOException {
        try (FileWriter writer = new FileWriter(propsFile)) {
            props.store(writer, null);
        }
        setSystemProperties();
    }

    /**
     * Keys and values go through String.valueOf, and system properties with the same names are
     * overwritten.
     */
    private static void setSystemProperties() {
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            System.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Null until loadProperties has run.
     */
    public static Properties getProperties() {
        return props;
    }
}
