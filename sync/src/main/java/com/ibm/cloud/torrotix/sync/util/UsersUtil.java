package com.ibm.cloud.torrotix.sync.util;

import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper for configuring users
 */
public class UsersUtil {

    /*
     * Converts a comma or newline separated list of user patterns, where '*'
     * is a wildcard, into a single regular expression.
     */
    public static String patternsToRegex(String pattern) {
        // Blank input returns null, which isUserAllowed treats as no pattern.
        if (StringUtils.isBlank(pattern)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        String[] patterns = pattern.split(",|\\n");
        for (int i = 0; i < patterns.length; i++) {
            if (i > 0) {
                sb.append("|");
            }

            // Dots are escaped before '*' is expanded, otherwise the dot of ".*" would be escaped
            // too. Whitespace around a pattern is dropped, so "a.b, *@x.com" gives "a\.b|.*@x\.com".
            sb.append(patterns[i].trim()
                .replace(".", "\\.")
                .replace("*", ".*"));
        }

        return sb.toString();
    }

    /**
     * The registrar is always allowed. Any other user must match one alternative of the regex in
     * full, and a blank regex allows nobody else.
     */
    public static boolean isUserAllowed(String user, String registrar, String users) {
        if (ObjectUtil.isEqual(user, registrar)) {
            return true;
        }
        if (StringUtils.isNotBlank(users)) {
            Pattern pattern = Pattern.compile(users);
            Matcher matcher = pattern.matcher(user);
            return matcher.matches();
        }
        return false;
    }

    public static boolean isUserAllowed(String user) {
        Properties props = SyncApplicationProperties.getProperties();
        String registrar = props.getProperty("sync.registrar");
        String users = props.getProperty("sync.users");
        return isUserAllowed(user, registrar, patternsToRegex(users));
    }
}
