package com.zalviren.cover.jvmdependant;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;

/** What the JDT in use supports. */
public final class JDTUtils {
    private JDTUtils() {}

    /** The newest Java Language Specification level the parser knows, e.g. {@code AST.JLS19}. */
    public static int getLatestSupportedJavaLanguageSpecificationVersion() {
        // Follows the shaded JDT on the class path and moves with it.
        return AST.getJLSLatest();
    }
}
