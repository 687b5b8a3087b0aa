/*
 * Reads limits.properties next to this class once, when the class initialises, into a shared
 * instance. unlimited.default gives the fallback, and unlimited.positions gives a comma list of
 * positions, counted from 0, whose limit is lifted.
 */
package com.zalviren.cover.limits;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Which limits are lifted, read from limits.properties beside this class.
 */
public final class LimitSettings {

  private static final LimitSettings INSTANCE = load();

  private final boolean unlimitedByDefault;

  private final Set<Integer> unlimitedPositions;

  private LimitSettings(final boolean unlimitedByDefault, final Set<Integer> unlimitedPositions) {
    this.unlimitedByDefault = unlimitedByDefault;
    this.unlimitedPositions = unlimitedPositions;
  }

  public static LimitSettings getInstance() {
    return INSTANCE;
  }

  private static LimitSettings load() {
    final Properties properties = new Properties();
    // A missing resource gives a null stream, which Properties.load rejects with
    // NullPointerException; an IOException is rethrown unchecked, and either failure surfaces when
    // the class is first initialised.
    try (InputStream in = LimitSettings.class.getResourceAsStream("limits.properties")) {
      properties.load(in);
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
    // Example: "1, 3" splits and trims to {1, 3}; an absent or blank value gives the empty set; an
    // empty or non-numeric element, as in "1,,3", throws NumberFormatException.
    final String positions = properties.getProperty("unlimited.positions", "").trim();
    return new LimitSettings(
        Boolean.parseBoolean(properties.getProperty("unlimited.default", "false").trim()),
        positions.isEmpty() ? Collections.emptySet()
            : Arrays.stream(positions.split(",")).map(String::trim).map(Integer::valueOf)
                .collect(Collectors.toSet()));
  }

  /** Whether no limit applies where none is given. */
  public boolean isUnlimitedByDefault() {
    return unlimitedByDefault;
  }

  /** Whether the limit at this position, counted from 0, is lifted. */
  public boolean isUnlimitedAt(final int position) {
    return unlimitedPositions.contains(position);
  }
}
