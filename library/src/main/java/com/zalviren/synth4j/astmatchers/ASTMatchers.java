package com.zalviren.synth4j.astmatchers;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches AST subtrees for nodes that match a pattern.
 */
public final class ASTMatchers {

  private ASTMatchers() {
  }

  /** Every node under root, root included, that matches, in source (pre-)order. */
  public static <T extends ASTNode> List<T> findNodes(final ASTNode root, final ASTRegex<T> pattern) {
    final List<T> found = new ArrayList<>();
    // true makes the visitor enter Javadoc nodes too, so matches inside doc comments are found.
    root.accept(new ASTVisitor(true) {
      @Override
      public void preVisit(final ASTNode node) {
        // preVisit runs before a node's children, which gives pre-order with root first.
        pattern.match(node).ifPresent(found::add);
      }
    });
    return found;
  }
}
