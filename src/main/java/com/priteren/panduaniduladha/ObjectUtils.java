/*
 * Compares two references by equals(), counting two nulls as equal and one null as unequal.
 */
package com.priteren.panduaniduladha;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
