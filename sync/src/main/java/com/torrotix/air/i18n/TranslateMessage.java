/*
 * Static helpers that resolve a key through the shared TranslateUtil; a blank key gives null, and
 * the one-string form splits its parameter on '|' into separate arguments.
 */
package com.torrotix.air.i18n;

import org.apache.commons.lang.StringUtils;

public class TranslateMessage {
    public static String translate(String key) {
        return getMessage(key);
    }
    public static String translate(String key, String param) {
        String[] params = param.split("\\|");
        return getMessage(key, params);
    }
    
    private static String getMessage(String key, String... params) {
            if (StringUtils.isBlank(key)) {
                return null;
            }
            return TranslateUtil.getInstance().getValue(key, params);
    }
}
