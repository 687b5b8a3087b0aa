/*
 * Contract for computing a line-based string patch against an initial source. getChangedMethods
 * throws UnsupportedOperationException unless an implementation overrides it.
 */
package com.zalviren.combiner.changeset;

import com.github.difflib.patch.Patch;

import java.util.List;

public interface PatchProvider {
  Patch<String> computePatch(String initialSource);

  default List<String> getChangedMethods() {
    throw new UnsupportedOperationException();
  }
}
