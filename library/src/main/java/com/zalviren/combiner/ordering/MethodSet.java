package com.zalviren.combiner.ordering;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Finds where a node goes among nodes already placed: the node it should follow, if any.
 */
@FunctionalInterface
public interface MethodSet<T extends ASTNode> {
  /**
   * Returns empty when no already placed node should come before the expected node.
   */
  Optional<T> findPredecessor(T expectedPredecessor, List<T> alreadyLocated,
      Function<T, String> toStringFunction);
}
