package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.List;

/** Helpers for lists. */
public final class ListUtils {
    private ListUtils() {}

    /** A new list holding {@code item} {@code count} times; empty when count is zero or less. */
    public static <T> List<T> repeat(T item, int count) {
        // Math.max is needed because ArrayList throws on a negative capacity; the loop then adds
        // nothing.
        List<T> items = new ArrayList<>(Math.max(0, count));
        for (int i = 0; i < count; i++) {
            items.add(item);
        }
        return items;
    }
}
