/*
 * Static checks on an object: plain null tests, and an emptiness test under which a zero-length
 * CharSequence, Collection or Map also counts as empty.
 */
package com.mob.adpush.util;

import java.util.Collection;
import java.util.Map;

public class AdUtils {

    public static boolean isValid(Object obj) {
        return obj != null;
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }

    public static boolean isInvalid(Object obj) {
        return obj == null;
    }

    /**
     * Null, or an empty String, Collection or Map.
     */
    public static boolean isEmpty(Object obj) {
        // A null matches none of the instanceof tests and reaches the final check. Any other
        // non-null object, an empty array included, counts as not empty.
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj == null;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
