package com.zalviren.cover.naming;

/**
 * Short forms of qualified names, for display.
 */
public final class ReferenceNames {

  private ReferenceNames() {
  }

  /** "com.x.Foo" gives "Foo"; "com.x.Outer$Inner" gives "Outer$Inner". */
  public static String shortClassName(final String className) {
    // With no dot, lastIndexOf gives -1, so the whole name is returned.
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /** "com.x.Foo.bar:(I)V" gives "Foo.bar": the descriptor and the package are dropped. */
  public static String shortMethodName(final String methodName) {
    final int colon = methodName.indexOf(':');
    final String name = colon == -1 ? methodName : methodName.substring(0, colon);
    final int dot = name.lastIndexOf('.');
    if (dot == -1) {
      return name;
    }
    // The dot before the member is kept: "com.x.Foo" and ".bar" give "Foo.bar".
    return shortClassName(name.substring(0, dot)) + name.substring(dot);
  }
}
