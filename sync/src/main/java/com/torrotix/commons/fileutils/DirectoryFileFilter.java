/*
 * Accepts a directory when its path relative to the base, with '/' separators, matches any added
 * include. Plain files are never accepted, and an empty include list accepts nothing.
 */
package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Accepts directories below a base directory whose path relative to it matches one of the
 * include wildcards (* and ?, '/' as separator).
 */
public class DirectoryFileFilter implements FileFilter {

    private final File baseDir;
    private final List<String> includes = new ArrayList<String>();

    private DirectoryFileFilter(File baseDir) {
        this.baseDir = baseDir;
    }

    public static DirectoryFileFilter getFilter(File baseDir) {
        return new DirectoryFileFilter(baseDir);
    }

    public void addInclude(String pattern) {
        includes.add(pattern);
    }

    @Override
    public boolean accept(File file) {
        if (!file.isDirectory()) {
            return false;
        }
        // Separators are turned into '/' so the patterns also work on Windows; for example, base
        // /w and directory /w/src/main give "src/main".
        String relative = FilenameUtils.separatorsToUnix(baseDir.toPath().relativize(file.toPath()).toString());
        for (String include : includes) {
            if (FilenameUtils.wildcardMatch(relative, include)) {
                return true;
            }
        }
        return false;
    }
}
