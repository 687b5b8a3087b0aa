package com.zalviren.combiner.ordering;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

/**
 * Hands out the ordering to use for the tests of one type.
 */
public interface MethodStore<T extends ASTNode> {
  /**
   * The returned set places each method merged into the named type.
   */
  MethodSet<T> forMethod(String typeName);
}
