/*
 * Maps a method declaration to one of a type's known method names by inspecting the calls and
 * object creations in its body, with <init> standing for a constructor. A call counts when its
 * name, ignoring case, is a substring of the declaration's name and is in the given names. A
 * constructor counts only when the declaration creates the type and its name mentions constructor.
 * The class also implements the Listener callbacks.
 */
package com.zalviren.combiner.ordering;

import com.zalviren.cover.api.Listener;
import com.zalviren.cover.api.TemplateModel;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.synth4j.astmatchers.ASTMatchers;
import com.zalviren.synth4j.astmatchers.ASTRegex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class MethodNameMatcher implements Listener {

  /**
   * Returns empty when neither check matches; MethodOrdering then falls back to string-order
   * predecessor search.
   */
  public static Optional<String> matchName( //
      final String typeName, //
      final Collection<String> names, //
      final MethodDeclaration declaration //
  ) { //
    // Check for direct invocation...
    final List<MethodInvocation> invocations = ASTMatchers.findNodes( //
        declaration, ASTRegex.isA(MethodInvocation.class));
    // Pick the longest/most specific?
    final String declName = declaration.getName().getIdentifier() //
        .toLowerCase();
    // For example, a declaration testAddAll that calls add and addAll, with both in names, yields
    // addAll as the longest candidate.
    Optional<String> invokeName = invocations.stream() //
        .filter(mi -> declName.contains( //
            mi.getName().getIdentifier().toLowerCase())) //
        .map(MethodInvocation::getName) //
        .map(SimpleName::getIdentifier) //
        .filter(names::contains) //
        .max(Comparator.comparing(String::length));
    if (invokeName.isPresent()) {
      return invokeName;
    }

    // Check for constructor...
    final List<ClassInstanceCreation> creations = ASTMatchers.findNodes( //
        declaration, ASTRegex.isA(ClassInstanceCreation.class));
    // Check class name (could be nested path?)
    final boolean creates = creations.stream() //
        .anyMatch(cc -> {
          final Type type = cc.getType();
          // Only the last dot-separated segment of typeName is compared, against the created
          // type's source text either whole or after its final dot.
          final String[] classPaths = typeName.split("\\.");
          final String simpleName = classPaths[classPaths.length - 1];
          final String className = type.toString();
          return className.equals(simpleName) //
              || className.endsWith("." + simpleName);
        });
    // declName is lowercase, so testConstructorWithNull passes this check.
    if (creates && declName.contains("constructor")) {
      return Optional.of("<init>");
    }

    return Optional.empty();
  }

  public Path path;

  @Override
  public void onEvent(final com.zalviren.cover.events.Event event) {

  }

  @Override
  public void onMethodStart(final String className, final String methodName) {

  }

  @Override
  public void onMethodEnd(final String className, final String methodName) {

  }

  @Override
  public void onTemplateModel(final TemplateModel templateModel) {

  }

  @Override
  public void onCombinationResult(
      final com.zalviren.cover.combination.CombinationResult result) {

  }
}
