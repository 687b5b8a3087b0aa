package com.zalviren.cover.commons.reflect;

/** A class named by its package and simple name. */
public final class ClassReference {
    private final String packageName;
    private final String className;

    public ClassReference(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    /** The simple name, e.g. {@code Mockito}. */
    public String getClassName() {
        return className;
    }

    /** The qualified name, e.g. {@code org.mockito.Mockito}; the simple name in the default package. */
    public String getQualifiedClassName() {
        // Without the isEmpty check, a class in the default package would come out as ".Name". A
        // null package name throws here.
        return packageName.isEmpty() ? className : packageName + "." + className;
    }
}
