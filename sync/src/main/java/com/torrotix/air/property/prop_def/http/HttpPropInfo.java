package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;

import javax.persistence.OneToOne;

/**
 * Where an HTTP-based property gets its allowed values: the request and how to read the answer.
 */
public class HttpPropInfo {

    /**
     * Back-reference to the property; never serialized.
     */
    @OneToOne
    private PropDef propDef;

    private String url;

    private String basePath;

    private String username;

    /**
     * Encrypted by setPassword.
     */
    private String password;

    private String formatName;

    private String labelPath;

    private String valuePath;

    private String authenticationType = "basic";

    public HttpPropInfo() {
    }

    /**
     * A copy of <var>info</var> (the password stays as encrypted there) for <var>propDef</var>.
     */
    public HttpPropInfo(PropDef propDef, HttpPropInfo info) {
        this.propDef = propDef;
        if (info != null) {
            url = info.url;
            basePath = info.basePath;
            username = info.username;
            password = info.password;
            formatName = info.formatName;
            labelPath = info.labelPath;
            valuePath = info.valuePath;
            authenticationType = info.authenticationType;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Holds the password encrypted with CryptStringUtil's default algorithm; null stays null.
     */
    public void setPassword(String password) throws GeneralSecurityException {
        this.password = CryptStringUtil.encrypt(password);
    }

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }

    public void setLabelPath(String labelPath) {
        this.labelPath = labelPath;
    }

    public void setValuePath(String valuePath) {
        this.valuePath = valuePath;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }
}
