package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * Accepts plain files with the given extension (without the dot), ignoring case.
 */
public class FileExtensionFilter implements FileFilter {

    private final String extension;

    public FileExtensionFilter(String extension) {
        this.extension = extension;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && FilenameUtils.getExtension(file.getName()).equalsIgnoreCase(extension);
    }
}
