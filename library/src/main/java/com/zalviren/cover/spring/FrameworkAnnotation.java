package com.zalviren.cover.spring;

/**
 * An annotation of a framework, by its simple and its qualified name.
 */
public final class FrameworkAnnotation {

  private final String qualifiedName;

  public FrameworkAnnotation(final String qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  public final String getQualifiedName() {
    return qualifiedName;
  }

  public final String getSimpleName() {
    // The text after the last dot, or the whole name when there is no dot.
    return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
  }
}
