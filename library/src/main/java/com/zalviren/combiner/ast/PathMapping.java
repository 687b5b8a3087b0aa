package com.zalviren.combiner.ast;

import java.nio.file.Path;
import java.util.Map;

/**
 * Mapping of source paths to class paths.
 */
public interface PathMapping {
    /**
     * @return mapping from source to class
     */
    Map<Path, Path> getMappings();
}
