package com.zalviren.combiner.ast;

/** Utility class for managing names. */
public final class QualifiedNames {

    /**
     * Create a new name based on a simple name prefixed by a package, if any.
     *
     * @param packageName the prefix
     * @param simpleName the simple name
     * @return either the simple name, if the prefix is empty, or a fully qualified name
     */
    public static String qualify(final String packageName, final String simpleName) {
        // Null and empty packages both mean the default package.
        if (packageName == null || packageName.isEmpty()) {
            return simpleName;
        }
        return packageName + '.' + simpleName;
    }
}
