package com.zalviren.synth4j.astmatchers;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

import java.util.Optional;

/**
 * A pattern over AST nodes that yields the matched node in its own type.
 */
public final class ASTRegex<T extends ASTNode> {

  private final Class<T> type;

  private ASTRegex(final Class<T> type) {
    this.type = type;
  }

  /** Matches every node of the given class or a subclass of it. */
  public static <T extends ASTNode> ASTRegex<T> isA(final Class<T> type) {
    return new ASTRegex<>(type);
  }

  /**
   * Package-private, so only this package matches. isInstance is false for null, so null yields
   * empty.
   */
  final Optional<T> match(final ASTNode node) {
    return type.isInstance(node) ? Optional.of(type.cast(node)) : Optional.empty();
  }
}
