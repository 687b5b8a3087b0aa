package com.zalviren.cover.updates;

import java.util.Date;
import java.util.Objects;

/**
 * One entry of the published updates list, as read from its JSON.
 */
public final class UpdateInfo {

  public String Name;

  /** When the entry stops applying; null when it never does. */
  public Date Expiration;

  /**
   * Two entries are equal when both name and expiration match; two null expirations also match.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UpdateInfo)) {
      return false;
    }
    final UpdateInfo that = (UpdateInfo) o;
    return Objects.equals(Name, that.Name) && Objects.equals(Expiration, that.Expiration);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so entries behave consistently in sets and maps.
    return Objects.hash(Name, Expiration);
  }
}
