package com.torrotix.air.plugin_command.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * File system and text helpers for running steps: the charset of the steps' text files and owner
 * only permissions on their directories.
 */
public class ShellHelper {
    private static ShellHelper instance = new ShellHelper(Charset.defaultCharset());

    private final Charset charset;

    public ShellHelper(Charset charset) {
        this.charset = charset;
    }

    public static ShellHelper getInstance() {
        return instance;
    }

    public static void setInstance(ShellHelper helper) {
        instance = helper;
    }

    /**
     * The charset in which the runtime writes its text files.
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * Gives the directory's owner the permissions named by the letters of <var>mode</var> ("r",
     * "w"; a directory is always searchable by its owner) and takes all from everyone else, so only
     * this user can read the step's files.
     */
    public void chmodDirectory(File dir, String mode) throws IOException {
        boolean read = mode.contains("r");
        boolean write = mode.contains("w");
        if (Files.getFileAttributeView(dir.toPath(), PosixFileAttributeView.class) != null) {
            Set<PosixFilePermission> perms = EnumSet.of(PosixFilePermission.OWNER_EXECUTE);
            if (read) {
                perms.add(PosixFilePermission.OWNER_READ);
            }
            if (write) {
                perms.add(PosixFilePermission.OWNER_WRITE);
            }
            Files.setPosixFilePermissions(dir.toPath(), perms);
        }
        else {
            dir.setReadable(false, false);
            dir.setWritable(false, false);
            dir.setReadable(read, true);
            dir.setWritable(write, true);
        }
    }
}
