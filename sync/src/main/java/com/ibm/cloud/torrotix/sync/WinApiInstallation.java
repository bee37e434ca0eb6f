/*
 * On Windows, extracts bundled WinAPI native libraries into a native folder under the storage
 * directory when that folder is absent. Unless com.torrotix.winapi.WinAPI.dllPath is already set,
 * it then points that property at WinAPI.dll in the subfolder named by Utils.getArch(). On other
 * systems nothing is extracted or set. A failed extraction is logged and ends the method. A
 * missing DLL for the architecture throws, which stops bean creation.
 */
package com.ibm.cloud.torrotix.sync;

import com.ibm.cloud.torrotix.sync.util.ResourceUtil;
import com.ibm.cloud.torrotix.sync.util.UnzipUtil;
import com.torrotix.air.plugin_command.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class WinApiInstallation {
    public static final Logger log = LoggerFactory.getLogger(WinApiInstallation.class);

    private final SyncApplication app;
    private final ResourceLoader resourceLoader;

    @Inject
    public WinApiInstallation(SyncApplication app, ResourceLoader resourceLoader) {
        this.app = app;
        this.resourceLoader = resourceLoader;
    }

    @PostConstruct
    public void installNativeIfNeeded() {
        File storageDir = app.getStorageDir();
        File nativeDir = new File(storageDir, "native");

        String osName = System.getProperty("os.name").toLowerCase(Locale.US);
        // os.name is lowered with Locale.US, so a value such as "Windows 10" becomes "windows 10"
        // and matches whatever the default locale is.
        if (osName != null && osName.contains("windows") && !nativeDir.isDirectory()) {
            log.info("Extracting WinApi native libraries to {}", nativeDir);

            try {
                String resourcePath = "classpath:tools/winapi-native.zip";
                File file = new File(storageDir, "winapi-native.zip");
                ResourceUtil.extractResource(resourceLoader, resourcePath, file);
                try {
                    // Unlike the Groovy archive, this one is unpacked directly into nativeDir.
                    UnzipUtil.unzip(file, nativeDir);
                }
                finally {
                    file.delete();
                }
                log.info("Extracted WinApi native libraries to {}", nativeDir);
            }
            catch (IOException e) {
                log.error("Error extracting WinApi native libraries", e);
                // Returning here also skips setting dllPath.
                return;
            }
        }

        // Point WinAPI at the native library for this architecture unless already set
        String arch = Utils.getArch();
        if (osName != null && osName.contains("windows")
                && System.getProperty("com.torrotix.winapi.WinAPI.dllPath") == null) {
            // For an architecture string A, the expected file is <storage>/native/A/WinAPI.dll.
            File archDir = new File(nativeDir, arch);
            File libraryPath = new File(archDir, "WinAPI.dll").getAbsoluteFile();
            // This exception escapes the @PostConstruct method, so bean creation, and with it
            // startup, fails.
            if (!libraryPath.isFile()) {
                throw new RuntimeException("Could not find native architecture"
                        + " libraries at '" + libraryPath.getAbsolutePath() + "'.");
            }
            System.setProperty("com.torrotix.winapi.WinAPI.dllPath",
                    libraryPath.getAbsolutePath());
        }
    }
}
