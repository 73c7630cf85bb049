package com.datastax.bdp.gcore.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers over collections.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * The elements of a that are not in b, as a new set in a's order; callers may change a while
     * they walk the result.
     */
    public static <T> Set<T> difference(Collection<? extends T> a, Collection<? extends T> b) {
        Set<T> result = new LinkedHashSet<>(a);
        result.removeAll(b);
        return result;
    }
}
