package com.torrotix.commons.util.crypto.algs;

import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Block-cipher encryption with a random IV, for example "AES/CBC/PKCS5Padding". It encrypts with
 * the key of its own alias and gives "crypt1:&lt;alias&gt;:&lt;base64 of IV and cipher text&gt;";
 * it decrypts with the key of the alias named in the text, so values encrypted with an earlier
 * key stay readable while that key is in the map.
 */
public class Crypt1Alg implements CryptStringAlgorithm {

    public static final String ID = "crypt1";

    private final String keyAlias;

    private final String transformation;

    private final Map<String, SecretKey> keys;

    /**
     * @param keys the secret keys by alias; must hold <var>keyAlias</var> to encrypt
     */
    public Crypt1Alg(String keyAlias, String transformation, Map<String, SecretKey> keys) {
        this.keyAlias = keyAlias;
        this.transformation = transformation;
        this.keys = keys;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String encrypt(String value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(keyAlias), SecureRandomHelper.createNewSecureRandom());
        byte[] iv = cipher.getIV();
        byte[] text = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] data = ByteBuffer.allocate(iv.length + text.length).put(iv).put(text).array();
        return ID + ":" + keyAlias + ":" + Base64.getEncoder().encodeToString(data);
    }

    @Override
    public String decrypt(String value) throws GeneralSecurityException {
        int start = ID.length() + 1;
        int end = value.lastIndexOf(':');
        if (!value.startsWith(ID + ":") || end < start) {
            throw new GeneralSecurityException("Not a value encrypted by " + ID);
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(value.substring(end + 1));
        }
        catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Malformed encrypted value", e);
        }
        Cipher cipher = Cipher.getInstance(transformation);
        int ivLength = cipher.getBlockSize();
        if (data.length <= ivLength) {
            throw new GeneralSecurityException("Malformed encrypted value");
        }
        cipher.init(Cipher.DECRYPT_MODE, getKey(value.substring(start, end)),
                new IvParameterSpec(data, 0, ivLength));
        return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
    }

    private SecretKey getKey(String alias) throws GeneralSecurityException {
        SecretKey key = keys.get(alias);
        if (key == null) {
            throw new GeneralSecurityException("No encryption key with alias " + alias);
        }
        return key;
    }
}
