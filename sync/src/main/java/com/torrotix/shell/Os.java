package com.torrotix.shell;

import java.io.File;
import java.util.Locale;

/**
 * Tells which operating system family the JVM runs on.
 */
public class Os {

    /**
     * Family "unix": every system with ':' as path separator that is not Windows.
     */
    public static boolean isFamily(String family) {
        if ("unix".equalsIgnoreCase(family)) {
            return !System.getProperty("os.name").toLowerCase(Locale.US).contains("windows")
                    && File.pathSeparatorChar == ':';
        }
        return false;
    }
}
