package com.torrotix.commons.util;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Only null and "" are empty; whitespace is not.
     */
    public static boolean isEmpty(String string) {
        return StringUtils.isEmpty(string);
    }
}
