package com.zalviren.tir.model.types;

import java.util.Arrays;
import java.util.List;

/**
 * A type and the types that directly extend or implement it.
 */
public final class TypeNode {

  public final String name;

  public final List<TypeNode> subtypes;

  public TypeNode(final String name, final TypeNode... subtypes) {
    this.name = name;
    // A fixed-size list backed by the argument array.
    this.subtypes = Arrays.asList(subtypes);
  }
}
