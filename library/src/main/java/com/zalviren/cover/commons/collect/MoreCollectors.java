package com.zalviren.cover.commons.collect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/** Collectors that the JDK lacks. */
public final class MoreCollectors {
    private MoreCollectors() {}

    /**
     * Collects into a map in encounter order. Unlike {@code Collectors.toMap}, a repeated key does
     * not throw: the later element replaces the earlier one.
     */
    public static <T, K, V> Collector<T, ?, Map<K, V>> toMap(
            Function<? super T, ? extends K> key, Function<? super T, ? extends V> value) {
        return Collector.of(
                LinkedHashMap::new,
                (map, element) -> map.put(key.apply(element), value.apply(element)),
                (left, right) -> {
                    // Runs only for parallel streams; entries from right win, matching the
                    // later-replaces-earlier rule.
                    left.putAll(right);
                    return left;
                });
    }
}
