package com.ibm.cloud.torrotix.sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The test plug-ins of src/test/resources/plugins, zipped at run time.
 */
public final class TestPlugins {

    private TestPlugins() {
    }

    /** The files of a test plug-in folder, name to text. */
    public static Map<String, String> files(String folder) throws IOException {
        Map<String, String> files = new TreeMap<>();
        for (File file : new File("src/test/resources/plugins", folder).listFiles()) {
            files.put(file.getName(), Files.readString(file.toPath()));
        }
        return files;
    }

    /** Zips the test plug-in folder into a new archive in dir. */
    public static File zip(File dir, String folder) throws IOException {
        return zip(dir, files(folder));
    }

    /** Zips the files given, name to text, into a new archive in dir. */
    public static File zip(File dir, Map<String, String> files) throws IOException {
        File zip = new File(dir, UUID.randomUUID() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }
}
