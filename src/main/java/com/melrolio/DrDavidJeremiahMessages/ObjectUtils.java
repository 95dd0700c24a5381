package com.melrolio.DrDavidJeremiahMessages;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True when both are null or a equals b. */
    static boolean equal(Object a, Object b) {
        // The identity check covers two nulls, so equals is never called on a null.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
