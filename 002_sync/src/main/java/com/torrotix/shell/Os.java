package com.torrotix.shell;

import java.io.File;
import java.util.Locale;

/**
 * Tells which operating system family the JVM runs on.
 */
public class Os {

    /**
     * Families: "windows", "mac" and "unix" (every system with ':' as path separator that is not
     * Windows, Mac OS X included).
     */
    public static boolean isFamily(String family) {
        String osName = System.getProperty("os.name").toLowerCase(Locale.US);
        boolean windows = osName.contains("windows");
        if ("windows".equalsIgnoreCase(family)) {
            return windows;
        }
        if ("mac".equalsIgnoreCase(family)) {
            return osName.contains("mac");
        }
        if ("unix".equalsIgnoreCase(family)) {
            return !windows && File.pathSeparatorChar == ':';
        }
        return false;
    }
}
