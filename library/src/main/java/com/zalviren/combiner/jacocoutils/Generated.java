package com.zalviren.combiner.jacocoutils;

/**
 * Marker annotation named {@code @Generated}.
 */
public @interface Generated {}
