package com.ibm.cloud.torrotix.sync.util;

import com.torrotix.shell.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

/**
 * Extracts zip files, restoring unix permissions where available.
 */
public class UnzipUtil{

    public static void unzip(File file, File dir) throws IOException {
        boolean doUnixPermissions = Os.isFamily("unix");

        // Canonical form resolves ".." and symbolic links, so the containment check below compares
        // real locations.
        String dirPath = dir.getCanonicalPath();

        // open up the zip file
        ZipFile zipFile = new ZipFile(file);

        try {
            // iterate through each member of the zip file
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntriesInPhysicalOrder();

            while (entries.hasMoreElements()) {
                // get this member
                ZipArchiveEntry entry = entries.nextElement();

                // for this entry determine the destination path
                File entryDestination = new File(dir, entry.getName());
                String entryPath = entryDestination.getCanonicalPath();
                // Rejects entries that resolve outside dir, such as "../x". The separator suffix
                // stops a sibling like "/tmp/out2" passing as inside "/tmp/out". An entry
                // resolving to dir itself is allowed.
                if (!entryPath.equals(dirPath) && !entryPath.startsWith(dirPath + File.separator)) {
                    throw new IOException("Zip entry '" + entry.getName() + "' is outside of the target directory");
                }

                // Parent directories are created on demand, so a file may come before its
                // directory entry.
                if (entry.isDirectory()) {
                    // if this entry is a directory we make sure it exists,
                    // remember we don't need to handle permissions now
                    entryDestination.mkdirs();
                }
                else {
                    // make sure the parent of this member exists
                    entryDestination.getParentFile().mkdirs();

                    // create an input and output stream, then copy it using
                    // IOUtils
                    InputStream entryStream = null;
                    OutputStream fileStream = new FileOutputStream(entryDestination);

                    try {
                        entryStream = zipFile.getInputStream(entry);
                        IOUtils.copy(entryStream, fileStream);
                    } finally {
                        IOUtils.closeQuietly(entryStream);
                        IOUtils.closeQuietly(fileStream);
                    }
                }

                // if this is running on a unix system, we try to set the unix
                // permissions from the zip entry
                if (doUnixPermissions) {
                    // only process if the unix mode is greater than zero
                    if (entry.getUnixMode() > 0) {
                        // set the file permissions
                        Set<PosixFilePermission> perms = unixModeToPermissions(entry.getUnixMode());
                        // Runs only when a unix mode is recorded, otherwise the default
                        // permissions stay. Directory entries get their mode as well.
                        Files.setPosixFilePermissions(Paths.get(entryDestination.getAbsolutePath()), perms);
                    }
                }
            }
        } finally {
            // we should always close the zip file to freeup handles
            ZipFile.closeQuietly(zipFile);
        }
    }

    /**
     * Maps the low nine permission bits, and higher bits such as the file type are ignored. For
     * example, 0100644 gives owner read and write, group read, others read.
     */
    static Set<PosixFilePermission> unixModeToPermissions(int mode) {
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();

        // Each test masks one octal bit, from others execute (001) up to owner read (0400).
        if ((mode & 001) == 00001) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }

        if ((mode & 002) == 00002) {
            perms.add(PosixFilePermission.OTHERS_WRITE);
        }

        if ((mode & 004) == 00004) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }

        if ((mode & 010) == 00010) {
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }

        if ((mode & 020) == 00020) {
            perms.add(PosixFilePermission.GROUP_WRITE);
        }

        if ((mode & 040) == 00040) {
            perms.add(PosixFilePermission.GROUP_READ);
        }

        if ((mode & 0100) == 00100) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }

        if ((mode & 0200) == 00200) {
            perms.add(PosixFilePermission.OWNER_WRITE);
        }

        if ((mode & 0400) == 00400) {
            perms.add(PosixFilePermission.OWNER_READ);
        }

        return perms;
    }
}
