/*
 * Static helpers. They map the JVM's reported architecture to a short family name, collapse
 * whitespace, sort files newest first, and collect the files under a directory that pass an
 * include pattern.
 */
package com.torrotix.air.plugin_command;

import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Utils {
    public static String getArch() {
        String result = "";
        // Lowercased with a fixed locale so the substring tests behave the same whatever the
        // default locale is.
        String arch = System.getProperty("os.arch").toLowerCase(Locale.US);
        // The 64-bit checks must come first because x86_64 also contains x86; in this order it
        // yields x64, not x86.
        if (arch.indexOf("amd64") > -1 || arch.indexOf("x64") > -1 || arch.indexOf("x86_64") > -1) {
            result = "x64";
        }
        else if (arch.indexOf("x86") > -1 || arch.indexOf("386") > -1 || arch.indexOf("486") > -1
                || arch.indexOf("586") > -1 || arch.indexOf("686") > -1 || arch.indexOf("pentium") > -1) {
            result = "x86";
        }
        else if (arch.indexOf("ia64") > -1 || arch.indexOf("itanium") > -1 || arch.indexOf("ia-64") > -1) {
            result = "ia64";
        }
        else if (arch.indexOf("ppc") > -1 || arch.indexOf("powerpc") > -1) {
            result = "ppc";
        }
        else if (arch.indexOf("sparc") > -1) {
            result = "sparc";
        }
        else if (arch.indexOf("parisc") > -1 || arch.indexOf("pa_risc") > -1 || arch.indexOf("pa-risc") > -1) {
            result = "parisc";
        }
        else if (arch.indexOf("alpha") > -1) {
            result = "alpha";
        }
        else if (arch.indexOf("mips") > -1) {
            result = "mips";
        }
        else if (arch.indexOf("arm") > -1) {
            result = "arm";
        }
        else {
            // Any name matching none of the substrings gives unknown, so the empty initial value
            // is never returned.
            result = "unknown";
        }
        return result;
    }
    
    /**
     * Every run of spaces, tabs or line breaks becomes a single space, e.g. "a \n\t b" gives "a
     * b"; the ends are not trimmed.
     */
    public static String removeDuplicateWhitespace(String inputStr) {
        return inputStr.replaceAll("\\s+", " "); 
    }

    public static List < File > sortFilesByLastModifiedDescending (File[] files) {
        Comparator < File > comparator = new Comparator < File> () {
            public int compare(File o1, File o2) {
                Long firstModified = o1.lastModified();
                Long secondModified = o2.lastModified();
                // The arguments are swapped, so larger timestamps, meaning newer files, sort
                // first.
                return secondModified.compareTo(firstModified);
            }
        };
        // Arrays.asList wraps the array, so sorting also reorders the caller's array, and the
        // returned list has a fixed size.
        List < File > sortedFileList = Arrays.asList(files);
        Collections.sort(sortedFileList, comparator);
        return sortedFileList;
    }

    /**
     * Adds match as an include on the filter obtained for dir, then returns every file FileUtils
     * finds recursively through that filter.
     */
    public static File[] directoryNameFilter(File dir, String match) {
        DirectoryFileFilter filter = DirectoryFileFilter.getFilter(dir);
        filter.addInclude(match);
        return FileUtils.getFilesRecursively(dir, filter);
    }
}
