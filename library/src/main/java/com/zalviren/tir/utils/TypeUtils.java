package com.zalviren.tir.utils;

import com.zalviren.tir.model.types.TypeNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Walks type hierarchies.
 */
public final class TypeUtils {

  private TypeUtils() {
  }

  /** The type itself and every type below it, directly or not. */
  public static Set<TypeNode> relatedTypes(final TypeNode type) {
    final Set<TypeNode> related = new LinkedHashSet<>();
    final Deque<TypeNode> pending = new ArrayDeque<>();
    // Works as a stack, so the walk is depth-first and the last subtype listed is taken first.
    pending.push(type);
    while (!pending.isEmpty()) {
      final TypeNode next = pending.pop();
      // add is false for a node already seen, so a type reached twice is expanded once and a cycle
      // ends.
      if (related.add(next)) {
        next.subtypes.forEach(pending::push);
      }
    }
    return related;
  }
}
