package com.zalviren.cover.commons.classloading;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The entries of a class path, in order. */
public final class Classpath {
    private final List<Path> paths;

    public Classpath(List<Path> paths) {
        // Copied, so later changes to the caller's list do not reach this class path.
        this.paths = new ArrayList<>(paths);
    }

    /** A class path of the entries that pass the filter. */
    public Classpath withFilteredPaths(Predicate<Path> filter) {
        // Returns a new class path, in the original order; this one is left unchanged.
        return new Classpath(paths.stream().filter(filter).collect(Collectors.toList()));
    }

    public String[] toStrings() {
        return paths.stream().map(Path::toString).toArray(String[]::new);
    }
}
