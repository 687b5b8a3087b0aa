package com.zalviren.cover.analytics.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties of an analytics event.
 */
public final class EventProperties {

  private EventProperties() {
  }

  /** A new, empty map that keeps properties in the order they are put. */
  public static Map<String, String> newPropertyMap() {
    // Each call returns a separate map, so callers may fill it freely.
    return new LinkedHashMap<>();
  }
}
