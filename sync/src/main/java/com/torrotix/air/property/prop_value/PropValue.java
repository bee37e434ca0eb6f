package com.torrotix.air.property.prop_value;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;

/**
 * The value of one property. A secure value is held (and so stored) encrypted.
 */
public class PropValue {

    private String name;

    private String value;

    private boolean secure;

    /**
     * @param value the value as held: for a secure value, the encrypted text
     */
    public PropValue(String name, String value, boolean secure) {
        this.name = name;
        this.value = value;
        this.secure = secure;
    }

    public String getName() {
        return name;
    }

    /**
     * The value in the clear; a secure value is decrypted with CryptStringUtil.
     */
    public String getValue() {
        if (!secure) {
            return value;
        }
        try {
            return CryptStringUtil.decrypt(value);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt the value of property " + name, e);
        }
    }

    public boolean isSecure() {
        return secure;
    }
}
