package com.torrotix.persistence.hibernate.audit;

/**
 * Non public utility class which provides string operations 
 * @see StringUtils Apache StringUtils
 */
class StringUtil {
    static boolean isEmpty(String string) {
        // Only null and "" count as empty; whitespace-only strings do not.
        return (string == null || string.length() == 0);
    }
}
