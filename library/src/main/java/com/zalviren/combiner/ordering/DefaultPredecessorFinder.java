/*
 * Picks a predecessor for a node by comparing the strings the supplied function produces.
 */
package com.zalviren.combiner.ordering;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class DefaultPredecessorFinder<T extends ASTNode> //
    implements MethodSet<T> { //

  @Override
  public final Optional<T> findPredecessor(final T expectedPredecessor, //
      final List<T> alreadyLocated, //
      final Function<T, String> toStringFunction) //
  { //
    T predecessor = null;

    final String expectedSignature = toStringFunction.apply(
        expectedPredecessor);
    // Keeps the last node whose string sorts before the expected one and stops at the first that
    // does not. For a, b, d, bb and expected c this gives b; an empty list gives empty.
    for (final T temp : alreadyLocated) {

      final String tempSignature = toStringFunction.apply(temp);
      if (expectedSignature.compareTo(tempSignature) > 0) {
        predecessor = temp;
      } else {
        break;
      }
    }

    return Optional.ofNullable(predecessor);
  }
}
