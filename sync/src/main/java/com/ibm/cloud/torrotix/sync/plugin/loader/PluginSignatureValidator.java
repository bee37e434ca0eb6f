/*
 * Checks a plug-in archive against a signature stored inside it. The constructor reads the text of
 * the plugin.sig entry once, if present, and keeps it. isSigned reports whether that entry was
 * found, and validateSignature recomputes a digest over the archive's other file entries and
 * compares it with the kept text. Entry lookups go through getInputStream, which gives null for an
 * absent entry instead of throwing.
 */
package com.ibm.cloud.torrotix.sync.plugin.loader;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

public class PluginSignatureValidator {
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    public static final String DIGEST_ALG = "SHA-256";
    
    private final ZipFile pluginFile;
    /**
     * Raw text of the signature entry, or null when the archive has none; set once in the
     * constructor.
     */
    private final String signature;

    public PluginSignatureValidator(ZipFile pluginFile) throws IOException {
        this.pluginFile = pluginFile;
        // A null stream here means the archive carries no signature entry, so the validator is
        // built as unsigned rather than failing.
        InputStream sigStream = getInputStream(PLUGIN_SIG_FILE);
        if (sigStream == null) {
            signature = null;
        } else {
            signature = IO.readText(IO.reader(sigStream));
        }
    }
    
    public ZipFile getPluginFile() {
        return pluginFile;
    }
    
    public boolean isSigned() {
        return (signature != null);
    }
    
    /**
     * The signature is the base64 SHA-256 digest of the contents of every other entry of the
     * archive, taken in name order; a plug-in whose contents don't match it is refused.
     */
    public final void validateSignature() throws GeneralSecurityException, IOException {
        List<String> names = new ArrayList<String>();
        for (Enumeration<? extends ZipEntry> entries = pluginFile.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            // Directories carry no content and the signature entry cannot cover itself, so both
            // are left out of the list.
            if (!entry.isDirectory() && !PLUGIN_SIG_FILE.equals(entry.getName())) {
                names.add(entry.getName());
            }
        }
        // Sorting fixes the order regardless of how the archive stores its entries; entries stored
        // as b.txt then a.txt are hashed as a.txt then b.txt.
        Collections.sort(names);
        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG);
        for (String name : names) {
            // Each entry's bytes are fed into one running digest, so the result covers the
            // contents joined end to end, with nothing between entries.
            try (InputStream stream = getInputStream(name)) {
                digest.update(IOUtils.toByteArray(stream));
            }
        }
        // Trimming drops surrounding whitespace such as a trailing newline from the stored text;
        // both sides are then compared as lowercase hex strings.
        if (!convert64ToHex(signature.trim()).equals(Hex.encodeHexString(digest.digest()))) {
            throw new SignatureException("The plug-in's contents do not match its signature in " + PLUGIN_SIG_FILE);
        }
    }
    
    /**
     * Decodes base64 text into bytes and renders them as hex, so the stored signature can be
     * compared with the hex form of the computed digest.
     */
    String convert64ToHex(String base64) {
        byte[] actualBytes = Base64.decodeBase64(base64.getBytes()); 
        String actualDigestHex = new String(Hex.encodeHex(actualBytes));
        return actualDigestHex;
    }
    
    InputStream getInputStream(String entryName) throws IOException {
        ZipEntry entry = getPluginFile().getEntry(entryName);
        
        // Returning null for a missing entry is what lets the constructor treat an archive without
        // a signature entry as unsigned.
        if (entry == null) {
            return null;
        }
        
        return getPluginFile().getInputStream(entry);
    }
}
