package com.zalviren.cover.targets;

import java.nio.file.Path;

/**
 * A method to write tests for, and the source file that declares it.
 */
public final class MethodTarget {

  /**
   * Held as given, descriptor included, e.g. "com.x.A.f:()V".
   */
  public final String Name;

  public final Path SourceFile;

  public MethodTarget(final String name, final Path sourceFile) {
    this.Name = name;
    this.SourceFile = sourceFile;
  }
}
