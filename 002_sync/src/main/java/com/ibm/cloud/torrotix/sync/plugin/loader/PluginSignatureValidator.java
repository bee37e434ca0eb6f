package com.ibm.cloud.torrotix.sync.plugin.loader;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class PluginSignatureValidator {
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    public static final String DIGEST_ALG = "SHA-256";
    
    private final ZipFile pluginFile;
    private final String signature;

    public PluginSignatureValidator(ZipFile pluginFile) throws IOException {
        this.pluginFile = pluginFile;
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
    
    public final void validateSignature() throws GeneralSecurityException, IOException {
    }
    
    String convert64ToHex(String base64) {
        byte[] actualBytes = Base64.decodeBase64(base64.getBytes()); 
        String actualDigestHex = new String(Hex.encodeHex(actualBytes));
        return actualDigestHex;
    }
    
    InputStream getInputStream(String entryName) throws IOException {
        ZipEntry entry = getPluginFile().getEntry(entryName);
        
        if (entry == null) {
            return null;
        }
        
        return getPluginFile().getInputStream(entry);
    }
}
