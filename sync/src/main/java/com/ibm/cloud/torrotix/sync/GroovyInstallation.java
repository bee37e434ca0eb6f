/*
 * On startup, unpacks a bundled Groovy 2.4.6 zip from the classpath into the storage directory
 * unless a groovy-2.4.6 directory already exists there, then records that directory's absolute
 * path for getGroovyHomePath. The zip is first copied to a temporary file beside the target, and
 * the copy is deleted whether unzipping succeeds or not.
 */
package com.ibm.cloud.torrotix.sync;

import com.ibm.cloud.torrotix.sync.util.ResourceUtil;
import com.ibm.cloud.torrotix.sync.util.UnzipUtil;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class GroovyInstallation {
    public static final Logger log = LoggerFactory.getLogger(GroovyInstallation.class);

    private final SyncApplication app;
    private final ResourceLoader resourceLoader;

    private String groovyHomePath;

    @Inject
    public GroovyInstallation(SyncApplication app, ResourceLoader resourceLoader) {
        this.app = app;
        this.resourceLoader = resourceLoader;
    }

    @PostConstruct
    public void installGroovyIfNeeded() {
        File storageDir = app.getStorageDir();
        File groovyHome = new File(storageDir, "groovy-2.4.6");

        // The only check is whether the directory exists; if it does, nothing is extracted and
        // only the path is recorded.
        if (!groovyHome.isDirectory()) {
            log.info("Extracting Groovy to {}", groovyHome);

            try {
                String resourcePath = "classpath:tools/groovy-binary-2.4.6.zip";
                File file = new File(storageDir, "groovy-binary-2.4.6.zip");
                ResourceUtil.extractResource(resourceLoader, resourcePath, file);
                try {
                    // The target is storageDir itself, so groovyHome appears only if the archive's
                    // entries create it.
                    UnzipUtil.unzip(file, storageDir);
                }
                finally {
                    file.delete();
                }
                log.info("Extracted Groovy to {}", groovyHome);
                groovyHomePath = groovyHome.getAbsolutePath();
            }
            catch (IOException e) {
                log.error("Error extracting Groovy installation", e);
                // On failure the path stays null and startup continues; getGroovyHomePath then
                // returns null.
                return;
            }
        }
        else {
            groovyHomePath = groovyHome.getAbsolutePath();
        }
    }

    /**
     * Null until installGroovyIfNeeded has found or extracted the installation.
     */
    public String getGroovyHomePath() {
        return groovyHomePath;
    }
}
