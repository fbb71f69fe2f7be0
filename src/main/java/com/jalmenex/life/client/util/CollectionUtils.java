package com.jalmenex.life.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Null-safe collection helpers. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static <T> Collection<T> emptyIfNull(Collection<T> c) {
        return c == null ? Collections.emptyList() : c;
    }

    /** The elements of a that are also in b (in a's order; none if either is null). */
    public static <T> Collection<T> intersection(Collection<? extends T> a, Collection<? extends T> b) {
        Collection<T> result = new ArrayList<>();
        if (a == null || b == null) {
            return result;
        }
        Set<T> other = new HashSet<>(b);
        for (T t : a) {
            if (other.contains(t)) {
                result.add(t);
            }
        }
        return result;
    }

    /** Whether a holds at least one element of b (false if either is null). */
    public static boolean containsAnyOf(Collection<?> a, Collection<?> b) {
        if (a == null || b == null) {
            return false;
        }
        for (Object o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }

    /** The given elements as an array. */
    @SafeVarargs
    public static <T> T[] toArray(T... elements) {
        return elements;
    }
}
