package com.zalviren.combiner.ast;

import java.nio.file.Path;
import java.util.Map;

/**
 * Implementations supply a map from one file path to another.
 */
public interface PathMapping {
  Map<Path, Path> getPathMap();
}
