package com.torrotix.commons.util;

import java.util.Objects;

/**
 * Object helpers.
 */
public class ObjectUtil {

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
