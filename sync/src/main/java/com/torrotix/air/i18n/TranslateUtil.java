/*
 * Resolves translation keys to text for a per-thread current locale, using resource bundles kept
 * per supported locale in one static instance. init replaces that instance, loadBundle appends
 * bundles to each locale's list, and getValue searches them before falling back to the default
 * locale, an override string or the key itself. Placeholders such as %s or %1 are then filled from
 * the arguments. getLocaleForRequestHeader picks a supported locale from an Accept-Language header
 * for setCurrentLocale to bind.
 */
package com.torrotix.air.i18n;

import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.ResourceBundle.Control;

import org.apache.commons.lang.StringUtils;

public class TranslateUtil {
    /**
     * Created lazily by getInstance with no supported locales, so until init runs every lookup
     * finds no bundles and getValue returns the key with arguments substituted.
     */
    private static TranslateUtil instance = null;

    private static final ThreadLocal<Locale> localeBinding = new ThreadLocal<Locale>();
    private static final String IS_PSEUDO_TRANSLATION = "pseudoTranslation";
    private static final String RPX_LOCALE = "rpx_RPX";

    /**
     * Static and changed by setDefaultLocale, so a change applies to every thread.
     */
    private static Locale DEFAULT_LOCALE = Locale.ROOT;

    /**
     * Looks up the translation for the key and substitutes the arguments into it.  The
     * translation should contain %s or %1, %2, ..., %[arguments.length] placeholders.
     * @param key The key to look up.
     * @param arguments A variable length argument list which is substituted into the translation.
     * @return The translation with the arguments substituted into it.
     */
    public static String i18n(String key, Object... arguments) {
        return TranslateUtil.getInstance().getValue(key, arguments);
    }

    public static String i18n(String key, List<Object> arguments) {
        return TranslateUtil.getInstance().getValue(key, arguments.toArray());
    }

    /**
     * @return The singleton instance.
     */
    public static TranslateUtil getInstance() {
        // Either init method replaces this instance, and bundles loaded into the earlier one are
        // not carried over.
        if (instance == null) {
            instance = new TranslateUtil(new ArrayList<Locale>());
        }
        return instance;
    }

    public static void init(List<Locale> supportedLocales, boolean checkDefaultLocale,
            String emptyValueOverride) {
        instance = new TranslateUtil(supportedLocales, checkDefaultLocale, emptyValueOverride);
    }

    public static void init(List<Locale> supportedLocales) {
        instance = new TranslateUtil(supportedLocales);
    }

    public static void setDefaultLocale(Locale defaultLocale) {
        DEFAULT_LOCALE = defaultLocale;
    }

    public static Locale getDefaultLocale() {
        return DEFAULT_LOCALE;
    }

    public static Locale getLocaleForRequestHeader(String acceptLanguageHeader) {
        Locale result = getDefaultLocale();

        // Quality of the entry behind the current result; a later entry needs strictly higher
        // quality to replace it, so among equal qualities the first match wins and an entry with
        // q=0 is never used.
        double fallbackLocalePriority = 0;

        if (!StringUtils.isEmpty(acceptLanguageHeader)) {
            for (String acceptLanguage : acceptLanguageHeader.split(",")) {
                // Entries without a q parameter count as 1.0, which is also kept when the q value
                // fails to parse.
                double currentLocalePriority = 1.0;

                String acceptLocaleString = acceptLanguage.trim();

                // check if we have a language code priority e.g. en-us;q=0.9
                if (acceptLanguage.contains(";") && acceptLanguage.contains("=")) {
                    acceptLocaleString = acceptLanguage.split(";")[0].trim();
                    try {
                        // Takes the text after '=' in the second ';' segment, e.g. " q=0.9" gives
                        // "0.9".
                        String priorityString = acceptLanguage.split(";")[1].split("=", -1)[1];
                        currentLocalePriority = Double.valueOf(priorityString.trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Matches the Locale.toString form, e.g. "en-US" becomes "en_us".
                acceptLocaleString = acceptLocaleString.toLowerCase().replace('-', '_');

                // Example with supported [en_US, fr] and header "fr;q=0.8, en-US": fr matches
                // exactly at 0.8, then en_us at 1.0 beats 0.8 and matches en_US exactly, so en_US
                // is returned.
                if (currentLocalePriority > (fallbackLocalePriority)) { // only check the
                                                                           // supported locales for the
                                                                           // language if the priority
                                                                           // is greater than existing
                                                                           // one
                    for (Locale supportedLocale : getInstance().supportedLocales) {
                        String supportedLocaleString = supportedLocale.toString().toLowerCase();
                        // A bare language matches country variants: "en" matches both en_US and
                        // en_GB. Without an exact match the loop goes on, so the last prefix match
                        // in list order is kept.
                        if (supportedLocaleString.startsWith(acceptLocaleString)) {
                            // if the languageCodes start with the same values set this locale as
                            // the result, if this is an exact match then break out of the loop else
                            // continue on
                            result = supportedLocale;
                            fallbackLocalePriority = currentLocalePriority;
                            if (StringUtils.equalsIgnoreCase(supportedLocaleString,
                                    acceptLocaleString)) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private List<Locale> supportedLocales = new ArrayList<Locale>();
    private Map<Locale, List<ResourceBundle>> bundlesByLocale = new HashMap<Locale, List<ResourceBundle>>();
    private String emptyValueOverride = null;
    private boolean checkDefaultLocale = false;
    /**
     * Read from the pseudoTranslation entry of installed.properties; when true, bundle values skip
     * the UTF-8 re-decoding.
     */
    private boolean isPseudoTranslation = false;
    /**
     * loadBundle reads this only when it runs, so setResourceBundleControl must come before
     * loading bundles.
     */
    private Control bundleControl = null;

    public TranslateUtil(List<Locale> supportedLocales, boolean checkDefaultLocale,
            String emptyValueOverride) {
        this(supportedLocales);
        this.checkDefaultLocale = checkDefaultLocale;
        this.emptyValueOverride = emptyValueOverride;
    }

    private TranslateUtil(List<Locale> supportedLocales) {
        // Copied into a new list; each locale gets an empty bundle list for loadBundle to fill.
        this.supportedLocales.addAll(supportedLocales);

        for (Locale locale : supportedLocales) {
            bundlesByLocale.put(locale, new ArrayList<ResourceBundle>());
        }

        // check whether pseudo translation is enabled
        InputStream in = null;
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            in = cl.getResourceAsStream("installed.properties");

            // A missing file or entry leaves pseudo translation off, and a read failure is ignored
            // the same way.
            if (in != null) {
                Properties props = new Properties();
                props.load(in);

                isPseudoTranslation = Boolean
                        .parseBoolean((String) props.get(IS_PSEUDO_TRANSLATION));
            }
        }
        catch (IOException e) {
            // do nothing
        }
        finally {
            IO.close(in);
        }
    }

    public void loadBundle(String bundleName) {
        // Bundles loaded earlier take precedence for a shared key, because lookups stop at the
        // first non-empty value. ResourceBundle.getBundle throws MissingResourceException when no
        // bundle of that name exists.
        for (Locale locale : supportedLocales) {
            ResourceBundle localeBundle;
            if (bundleControl == null) {
                localeBundle = ResourceBundle.getBundle(bundleName, locale);
            } else {
                localeBundle = ResourceBundle.getBundle(bundleName, locale, bundleControl);
            }
            bundlesByLocale.get(locale).add(localeBundle);
        }
    }

    public void setCurrentLocale(Locale locale) {
        // Clearing the binding makes getCurrentLocale return the default locale.
        if (locale == null) {
            localeBinding.remove();
        }
        else {
            localeBinding.set(locale);
        }
    }

    public Locale getCurrentLocale() {
        Locale result = localeBinding.get();
        // A bound locale that is not supported also falls back, e.g. de when only en_US is
        // supported.
        if (result == null || !supportedLocales.contains(result)) {
            result = DEFAULT_LOCALE;
        }
        return result;
    }

    public String getEmptyValueOverride() {
        return emptyValueOverride;
    }

    public List<ResourceBundle> getResourceBundlesForLocale(Locale locale) {
        return bundlesByLocale.get(locale);
    }

    public String getValue(String key, Object... arguments) {
        Locale locale = getCurrentLocale();

        String result = getTranslationFromLocale(key, locale);

        if (result == null) {
            // collapse runs of whitespace in the key into a single character and try again
            result = getTranslationFromLocale(key.replaceAll("(\\s)+", "$1"), locale);
        }

        if (result == null && checkDefaultLocale) {
            result = getTranslationFromLocale(key, getDefaultLocale());
        }

        if (result == null) {
            if (emptyValueOverride != null) {
                result = emptyValueOverride;
            }
            else {
                result = key;
            }
        }

        // Runs on every outcome, so placeholders in a key or override returned as fallback are
        // filled too.
        result = substituteWildcards(result, arguments);

        return result;
    }

    private String getTranslationFromLocale(String key, Locale locale) {
        String result = null;

        // An unsupported locale has no bundle list and yields null.
        if (bundlesByLocale.containsKey(locale)) {
            for (ResourceBundle bundle : bundlesByLocale.get(locale)) {
                if (bundle.containsKey(key)) {
                    String bundleResult = bundle.getString(key);
                    // Empty values are skipped so a later bundle can supply the key; if none does,
                    // null goes back to getValue.
                    if (!StringUtils.isEmpty(bundleResult)) {
                        try {
                            if (isPseudoTranslation || locale.toString().equals(RPX_LOCALE)) {
                                result = bundleResult;
                            }
                            else {
                                // Reads the characters as ISO-8859-1 bytes and decodes them as
                                // UTF-8, so a value holding raw UTF-8 bytes becomes the intended
                                // text; Java requires both charsets.
                                result = new String(bundleResult.getBytes("ISO-8859-1"), "UTF-8");
                            }

                            break;
                        }
                        catch (UnsupportedEncodingException e) {
                            throw new RuntimeException("Could not convert string to UTF", e);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * %s takes the next argument, %N takes argument N (1-based), other % signs stay. Every token
     * advances the sequence, so in "%1 %s" the %s takes argument 2. Tokens with a missing or null
     * argument, or %0, stay as written. Example: "%2 of %1" with ("a", "b") gives "b of a".
     */
    public String substituteWildcards(String result, Object... arguments) {
        int scanIndex = 0;
        int argCount = 0;
        int tokenlength = 1;
        boolean hasToken = false;
        int argNum = argCount;
        while (scanIndex > -1) {
            scanIndex = result.indexOf("%", scanIndex);
            if (scanIndex > -1) {
                // A trailing % leaves hasToken false, so the scan steps past it.
                if (scanIndex == result.length() - 1) {
                    //do nothing, there are no more chars after the % sign
                }
                //check for %s substitution
                else if (result.charAt(scanIndex + 1) == 's') {
                    tokenlength = 2;
                    argCount++;
                    argNum = argCount;
                    hasToken = true;
                    //check for %1, %2, ... substitution
                } else {
                    tokenlength = 1;
                    // Counts the digits after %, e.g. "%12x" gives tokenlength 3 and argument 12.
                    while (result.length() > scanIndex + tokenlength && Character.isDigit(result.charAt(scanIndex + tokenlength))) {
                        tokenlength++;
                    }
                    if (tokenlength > 1) {
                        argCount++;
                        argNum = Integer.parseInt(result.substring(scanIndex + 1, scanIndex + tokenlength));
                        hasToken = true;
                    }
                }
                if (hasToken) {
                    hasToken = false;
                    String tokenValue = result.substring(scanIndex, scanIndex + tokenlength);
                    if (argNum > 0 && arguments.length >= argNum) {  //don't try a substitution for a missing argument (or %0)
                        Object tokenValObject = arguments[argNum - 1]; //convert to 0 based index
                        if (tokenValObject != null) {
                            tokenValue = tokenValObject.toString();
                        }
                    }
                    String resultBeforeToken = result.substring(0, scanIndex);
                    String resultAfterToken = result.substring(scanIndex + tokenlength);
                    result = resultBeforeToken + tokenValue + resultAfterToken;
                    // Skips the inserted value so % signs inside an argument are not substituted
                    // again.
                    scanIndex += tokenValue.length();
                } else {
                    scanIndex = scanIndex + 1;
                }
            }
        }
        return result;
    }

    public void setResourceBundleControl(Control fc) {
        this.bundleControl = fc;
    }
}
