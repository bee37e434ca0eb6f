package com.torrotix.air.i18n;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Consists of utility methods for generating translation JSON from the loaded resource bundles.
 */
public class TranslationJsonGenerator {
    private static final Logger log = Logger.getLogger(TranslationJsonGenerator.class.getName());

    private static TranslationJsonGenerator instance = null;

    /**
     * @return The singleton instance.
     */
    public static TranslationJsonGenerator getInstance() {
        // Created on first use.
        if (instance == null) {
            instance = new TranslationJsonGenerator();
        }
        return instance;
    }

    /**
     * Builds a JSON object of translation strings, where the keys consist of the resource keys
     * and the values consist of the translations for the specified locale.
     * 
     * All properties of the resource bundles will be included in the json object. 
     * 
     * @param locale The locale to generate the JSON for.  e.g. de to generate 
     * German (deutsch), or "dev_test" to generate the development view of translation strings.
     * @return The JSON object.
     */
    public JSONObject generateJsonForLocale(Locale locale) {
        Properties properties = loadProperties(locale);
        return generateJson(properties);
    }

    /**
     * Builds a JSON object from the given properties, where the keys consist of the property keys
     * and the values consist of the property values.
     * @param properties The properties to convert.
     * @return The JSON object.
     */
    private JSONObject generateJson(Properties properties) {
        JSONObject result = new JSONObject();

        if (!properties.isEmpty()) {
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                try {
                    if (value == null) {
                        result.put(key, JSONObject.NULL);
                    }
                    else {
                        result.put(key, value);
                    }
                }
                catch (JSONException e) {
                    // A failing entry is logged and skipped, and the rest of the JSON is still
                    // built.
                    log.error("Could not generate JSON for i18n", e);
                }
            }
        }

        return result;
    }

    private Properties loadProperties(Locale locale) {
        String emptyValueOverride = TranslateUtil.getInstance().getEmptyValueOverride();

        String languageCode = locale.getLanguage();
        // For "dev_test", every key of the default locale maps to itself, or to emptyValueOverride
        // when one is set. This shows keys in place of translations.
        if ("dev_test".equalsIgnoreCase(languageCode)) {
            final Properties defaultProperties = loadProperties(TranslateUtil.getDefaultLocale());
            Properties localeProperties = new Properties();

            for (Map.Entry<Object, Object> entry : defaultProperties.entrySet()) {
                String returnValue;
                if (emptyValueOverride != null) {
                    returnValue = emptyValueOverride;
                }
                else {
                    returnValue = (String) entry.getKey();
                }
                localeProperties.put(entry.getKey(), returnValue);
            }

            return localeProperties;
        }
        else if ("default".equalsIgnoreCase(languageCode)) {
            // "default" is an alias for the configured default locale.
            locale = TranslateUtil.getDefaultLocale();
        }

        return loadProperties(TranslateUtil.getInstance().getResourceBundlesForLocale(locale));
    }

    private Properties loadProperties(List<ResourceBundle> bundles) {
        Properties properties = new Properties();

        // A later bundle overwrites an earlier one for the same key, whereas getValue keeps the
        // first non-empty value. Empty values are kept here.
        for (ResourceBundle bundle : bundles) {
            for (String key : bundle.keySet()) {
                // ResourceBundle.keySet includes keys from parent bundles, so fallback
                // translations are included as well.
                String rawValue = bundle.getString(key);

                try {
                    Locale bundleLocale = bundle.getLocale();
                    String utf8Value;

                    // Only bundles whose language is rpx skip the re-decoding. The
                    // pseudoTranslation setting is not consulted here.
                    if ("rpx".equals(bundleLocale.getLanguage())) {
                        utf8Value = rawValue;
                    }
                    else {
                        utf8Value = new String(rawValue.getBytes("ISO-8859-1"), "UTF-8");
                    }

                    properties.put(key, utf8Value);
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Could not convert string to UTF", e);
                }
            }
        }

        return properties;
    }
}
