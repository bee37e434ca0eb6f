package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers; copying and deleting are done by commons-io.
 */
public class FileUtils {

    public static void copyFile(File source, File target) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, target);
    }

    /**
     * Deletes a file or a directory with its contents; returns false when it could not be
     * deleted.
     */
    public static boolean deleteFile(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    /**
     * Returns every file and directory below dir, at any depth, that the filter accepts.
     */
    public static File[] getFilesRecursively(File dir, FileFilter filter) {
        List<File> result = new ArrayList<File>();
        addFilesRecursively(dir, filter, result);
        return result.toArray(new File[0]);
    }

    private static void addFilesRecursively(File dir, FileFilter filter, List<File> result) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (filter.accept(child)) {
                    result.add(child);
                }
                if (child.isDirectory()) {
                    addFilesRecursively(child, filter, result);
                }
            }
        }
    }
}
