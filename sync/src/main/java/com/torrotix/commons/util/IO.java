package com.torrotix.commons.util;

import com.ibm.cloud.torrotix.sync.util.UnzipUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Small I/O helpers; text is read and written as UTF-8.
 */
public class IO {

    /**
     * Closes quietly; a null argument is ignored.
     */
    public static void close(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    public static Reader reader(InputStream in) {
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    public static String readText(Reader reader) throws IOException {
        try {
            return IOUtils.toString(reader);
        }
        finally {
            close(reader);
        }
    }

    public static String readTextFile(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    public static void writeTextFile(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(File file) throws IOException {
        FileUtils.forceDelete(file);
    }

    /**
     * Extracts the zip into the directory (see UnzipUtil). Synchronized so two threads do not
     * extract into the same place at once.
     */
    public static synchronized void unzipSync(File zip, File dir) throws IOException {
        UnzipUtil.unzip(zip, dir);
    }
}
