/*
 * Holds a revision number, name, property map and timestamp in public final fields, plus a helper
 * for dotted names.
 */
package com.zalviren.combiner.ast;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

@SuppressWarnings("PMD.LongVariable")
public class Snapshot {

  /**
   * qualify("a", "b") gives a.b; a null or empty namespace returns name unchanged.
   */
  public static String qualify(final String namespace, final String name) {
    return (namespace == null || namespace.isEmpty()) ? name
        : (namespace + '.' + name);
  }

  public final int revision;

  public final String name;

  public final Map<String, String> properties;

  public final Instant timestamp;

  public Snapshot( //
      final int revision, //
      final String name, //
      final Map<String, String> properties, //
      final Instant timestamp) //
  { //
    super();
    this.revision = revision;
    this.name = name;
    // A read-only view over the caller's map, so later changes to that map still show through.
    this.properties = Collections.unmodifiableMap(properties);
    this.timestamp = timestamp;
  }

}
