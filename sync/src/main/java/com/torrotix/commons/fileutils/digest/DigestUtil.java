/*
 * Hashes a whole file's contents with a named algorithm and returns the digest as lower-case hex.
 */
package com.torrotix.commons.fileutils.digest;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Message digests of files, as lower-case hex.
 */
public class DigestUtil {

    public static String getHexDigest(File file, String algorithm) throws IOException, NoSuchAlgorithmException {
        // An unknown algorithm name throws NoSuchAlgorithmException before the file is opened.
        return Hex.encodeHexString(DigestUtils.digest(MessageDigest.getInstance(algorithm), file));
    }
}
