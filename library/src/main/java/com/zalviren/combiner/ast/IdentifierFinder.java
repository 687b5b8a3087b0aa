/*
 * Reports whether a syntax tree holds a simple name with a given identifier. It walks the tree
 * with the name-aware visitor and cuts the walk short by exception at the first hit.
 */
package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;

@SuppressWarnings("PMD.AvoidCatchingThrowable")
public final class IdentifierFinder extends NameVisitor {

  /**
   * Thrown only from visit to unwind the traversal; contains catches and discards it.
   */
  public static final class Found extends RuntimeException {
  }

  public static boolean contains( //
      final String identifier, //
      final ASTNode node) //
  { //
    final IdentifierFinder finder = new IdentifierFinder(identifier);
    try {
      node.accept(finder);
    } catch (final Found ignore) {
    }
    // found is set just before Found is thrown, so it holds the answer whether the walk ended
    // early or ran to completion.
    return finder.found;
  }

  private String identifier;

  private boolean found;

  private IdentifierFinder(final String identifier) {
    super();
    this.identifier = identifier;
  }

  @Override
  public final boolean visit(final SimpleName simple) {
    if (simple.getIdentifier().equals(identifier)) {
      found = true;
      // Stop the traversal at the first match.
      throw new Found();
    }
    return true;
  }
}
