/*
 * Copies a resource found through a Spring ResourceLoader into a file on disk, and fails with an
 * IOException when the resource does not exist.
 */
package com.ibm.cloud.torrotix.sync.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Helper for extracting a bundled resource to the filesystem.
 */
public class ResourceUtil {

    public static void extractResource(ResourceLoader resourceLoader, String resourcePath, File file) throws IOException {
        Resource resource = resourceLoader.getResource(resourcePath);

        // Checked before the target is opened, so a missing resource leaves any existing file
        // untouched.
        if (!resource.exists()) {
            throw new IOException("Bundled resource '" + resourcePath + "' not found");
        }

        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            // The output file is created or truncated first; if opening the resource stream then
            // fails, an empty file remains.
            outputStream = new FileOutputStream(file);
            inputStream = resource.getInputStream();
            IOUtils.copy(inputStream, outputStream);
        } finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStream);
        }
    }

}
