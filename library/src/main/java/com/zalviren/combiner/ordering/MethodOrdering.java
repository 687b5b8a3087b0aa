package com.zalviren.combiner.ordering;

import com.zalviren.combiner.ast.MethodNames;
import com.zalviren.combiner.ast.PathMapping;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Picks where a method should go among already placed methods, using the declaration order in the
 * type's source and falling back to signature ordering.
 */
public final class MethodOrdering implements MethodStore<MethodDeclaration> {

  private final MethodNames methodLister;

  private final MethodSet<MethodDeclaration> fallback = //
      new DefaultPredecessorFinder<>();

  public MethodOrdering(final PathMapping pathMapping) {
    super();
    methodLister = new MethodNames(pathMapping.getMappings());
  }

  @Override
  public final MethodSet<MethodDeclaration> forMethod(final String typeName) {
    // Every path that cannot relate names to the source ends in the fallback, which places by
    // string comparison.
    return (expected, completed, toStringFunction) -> {
      final List<String> names;
      try {
        // Method names of the type, in declaration order.
        names = methodLister.getMethodNames(typeName);
      } catch (final NoSuchElementException ignore) {
        return fallback.findPredecessor(expected, completed,
            toStringFunction);
      }

      final Optional<String> expectedName = MethodNameMatcher
          .matchName(typeName, names, expected);
      if (!expectedName.isPresent()) {
        return fallback.findPredecessor(expected, completed,
            toStringFunction);
      }

      final int expectedPosition = names.indexOf(expectedName.get());
      if (expectedPosition < 0) {
        return fallback.findPredecessor(expected, completed,
            toStringFunction);
      }
      // Names up to and including the expected method, i.e. those that may come before it.
      final List<String> originalNames = names.subList(0,
          expectedPosition + 1);

      // Search both the completed methods and the original names from the
      // end backwards.
      final List<MethodDeclaration> candidates = new ArrayList<>(completed);
      Collections.reverse(candidates);
      // Reversing both lists makes the first match the nearest earlier name and, for that name,
      // the last completed method that matches it.
      Collections.reverse(originalNames);

      // Do we know of any names for any of the completed methods?
      final boolean noKnownNames = candidates.stream() //
          .map(md -> MethodNameMatcher.matchName(typeName, names, md)) //
          .noneMatch(Optional::isPresent);
      if (noKnownNames) {
        // Falls back with the reversed list, so the fallback sees completed methods in reverse
        // order.
        return fallback.findPredecessor(expected, candidates,
            toStringFunction);
      }

      // Case 1: Sequence per original class (with maybe missing methods).
      final Optional<MethodDeclaration> maybeCase1 = originalNames.stream() //
          .flatMap(name -> candidates.stream().filter(
              m -> MethodNameMatcher.matchName(typeName, names, m) //
                  .map(name::equals) //
                  .orElse(false))) //
          .findFirst();
      if (maybeCase1.isPresent()) {
        // Base the next case on the first matched name...
        final MethodDeclaration first = maybeCase1.get();
        final Optional<String> caseMatch = MethodNameMatcher.matchName( //
            typeName, names, first);
        final Optional<String> expectedMatch = MethodNameMatcher //
            .matchName(typeName, names, expected);

        // Case 2: Indeterminate sorted naming.
        if (caseMatch.isPresent() && expectedMatch.isPresent()
            && caseMatch.get().equals(expectedMatch.get())) {

          final List<MethodDeclaration> sorted = names.stream() //
              .flatMap(name -> candidates.stream().filter(
                  m -> MethodNameMatcher.matchName(typeName, names, m) //
                      .map(expectedMatch.get()::equals) //
                      .orElse(false))) //
              .distinct() //
              .collect(Collectors.toList());
          // Sorting by name runs after distinct, so the order from the names stream is lost.
          sorted.sort( //
              Comparator.comparing(m -> m.getName().toString())); //

          // Case 3: use default fallback left-bias.
          final Optional<MethodDeclaration> case3 = fallback //
              .findPredecessor(expected, sorted, toStringFunction);
          if (case3.isPresent()) {
            return case3;
          }

          // Case 4: Use the predecessor of the first sorted method among
          // the completed methods.
          final MethodDeclaration indeterminate = sorted.get(0);
          final int position = completed.indexOf(indeterminate);
          // The upper check always holds; only position 0 or a missing method gives no
          // predecessor.
          if (position - 1 >= 0 && position - 1 < completed.size()) {
            return Optional.of(completed.get(position - 1));
          }
          return Optional.empty();
        }

        // Default Case 1: Use the predecessor from that sequence?
        return maybeCase1;
      }

      // Default: No preferred predecessor.
      return Optional.empty();
    };
  }
}
