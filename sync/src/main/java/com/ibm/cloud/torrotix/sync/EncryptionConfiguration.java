/*
 * At startup, makes sure the keystore holds a secret key under the configured alias, generating
 * and saving a 128-bit AES key when it is missing. It then registers an AES/CBC/PKCS5Padding
 * string cipher as CryptStringUtil's default; the cipher is built from every secret key in the
 * store. postConstruct runs the whole sequence in a fixed order: provider, load, optional
 * generate-and-write, check, alias map, registration. The four settings come from
 * server.encryption properties. The keystore password both opens the store and protects each key
 * entry.
 */
package com.ibm.cloud.torrotix.sync;

import com.ibm.cloud.torrotix.sync.util.KeyStoreUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
public class EncryptionConfiguration {
    public static final Logger log = LoggerFactory.getLogger(EncryptionConfiguration.class);

    private final String keyStoreType;
    private final String keyStorePath;
    /**
     * Used twice: to open or write the keystore file, and as the protection password of every key
     * entry read or created here.
     */
    private final String keyStorePwd;
    private final String keyAlias;

    @Autowired
    public EncryptionConfiguration(
            @Value("${server.encryption.keyStoreType}") String keyStoreType,
            @Value("${server.encryption.key-store}") String keyStorePath,
            @Value("${server.encryption.key-store-password}") String keyStorePwd,
            @Value("${server.encryption.keyAlias}") String keyAlias) {
        this.keyStoreType = keyStoreType;
        this.keyStorePath = keyStorePath;
        this.keyStorePwd = keyStorePwd;
        this.keyAlias = keyAlias;
    }

    @PostConstruct
    public void postConstruct() {
        // Bouncy Castle has to be registered before KeyGenerator.getInstance asks for provider
        // "BC" by name; otherwise that call throws NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());

        KeyStoreUtil util = new KeyStoreUtil();
        KeyStore keyStore;
        try {

            // Load the KeyStore
            keyStore = util.loadKeyStore(keyStorePath, keyStoreType, keyStorePwd);

            // A key is generated only when the alias has no key entry. An existing key is reused,
            // so values encrypted before a restart can still be decrypted.
            if (!keyStore.isKeyEntry(keyAlias)) {
                log.info("Creating key " + keyAlias + " in " + keyStorePath + " for encryption");
                KeyGenerator keyGen = KeyGenerator.getInstance("AES", "BC");
                keyGen.init(128, new SecureRandom());
                SecretKey secretKey = keyGen.generateKey();
                KeyStore.Entry entry = new KeyStore.SecretKeyEntry(secretKey);
                
                // The entry is protected with the store password, the same one
                // assertSecretKeyExists and retrieveAliasToSecretKeyMap later use to read it back.
                KeyStore.ProtectionParameter prot =
                        new KeyStore.PasswordProtection(keyStorePwd.toCharArray());
                
                keyStore.setEntry(keyAlias, entry, prot);
                // The store is written straight away; otherwise the next start would find no entry
                // and generate a different key.
                util.writeKeyStore(keyStore, keyStorePath, keyStorePwd);
            }

            // Read the key from the KeyStore
            log.info("Loading key " + keyAlias + " from " + keyStorePath + " for encryption");
            // Throws GeneralSecurityException, caught below, when the alias yields no key or a key
            // that is not a SecretKey.
            assertSecretKeyExists(keyStore);
            
            // Collects every secret key in the store, not only keyAlias, so the cipher receives
            // all stored secret keys by alias.
            Map<String, SecretKey> keyMap = retrieveAliasToSecretKeyMap(keyStore, keyStorePwd);

            CryptStringAlgorithm aesAlg = new Crypt1Alg(keyAlias, "AES/CBC/PKCS5Padding", keyMap);

            CryptStringUtil.registerCryptStringAlgorithm(aesAlg);

            // Registration comes first, then the same instance is set as the default algorithm of
            // the default CryptStringUtil instance.
            CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);
        }
        catch (Exception e) {
            // Without its key the service can't keep secure values: it stops starting.
            log.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Creates a keystore of the configured type. It calls load only when the path names an
     * existing regular file; otherwise the instance is returned without load being called.
     */
    KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        File keyStoreFile = new File(keyStorePath);

        // If the KeyStore file exists, load it
        if (keyStoreFile.isFile()) {
            InputStream input = new FileInputStream(keyStoreFile);
            try {
                keyStore.load(input, keyStorePwd.toCharArray());
            }
            finally {
                // Closes the stream whether load succeeds or throws, for example on a wrong
                // password.
                IOUtils.closeQuietly(input);
            }
        }

        return keyStore;
    }

    /**
     * getKey returns null for an absent alias, which gives the first error. A non-secret entry,
     * such as a private key, gives the second error, which names the expected and the actual
     * class.
     */
    private SecretKey assertSecretKeyExists(KeyStore keyStore)
            throws GeneralSecurityException, IOException {
        Key key = keyStore.getKey(keyAlias, keyStorePwd.toCharArray());
        if (key == null) {
            throw new GeneralSecurityException("Could not retrieve encryption key from keystore."
                    + " Shutting down.");
        }
        if (!(key instanceof SecretKey)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Stored key was not of the expected type!");
            builder.append("\nExpected type: ");
            builder.append(SecretKey.class.getCanonicalName());
            builder.append("\nReturned type: ");
            builder.append(key.getClass().getCanonicalName());
            throw new GeneralSecurityException(builder.toString());
        }

        return (SecretKey) key;
    }

    /**
     * Walks all aliases with the one password and keeps only SecretKey entries; entries of other
     * kinds are skipped. An empty store gives an empty map.
     */
    private Map<String, SecretKey> retrieveAliasToSecretKeyMap(KeyStore keyStore,
            String keyStorePwd) throws GeneralSecurityException, IOException {
        Map<String, SecretKey> keys = new HashMap<String, SecretKey>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Key key = keyStore.getKey(alias, keyStorePwd.toCharArray());
            if (key instanceof SecretKey) {
                keys.put(alias, (SecretKey) key);
            }
        }

        return keys;
    }
}
