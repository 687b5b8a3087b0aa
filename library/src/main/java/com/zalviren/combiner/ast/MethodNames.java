/*
 * Lists a Java type's method names by parsing its source with the JDT parser on demand, and caches
 * parsed type declarations by name. The constructor fixes a source path from the mapping's keys
 * and a class path from its values. getMethodNames checks the cache first. Only on a miss does it
 * derive candidate source files from the type name, parse them with bindings, fill the cache and
 * look the name up again.
 */
package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FileASTRequestor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

public final class MethodNames {

  private static final class Collector extends FileASTRequestor {

    /**
     * Filled by the parser with the units from a single createASTs call.
     */
    public Set<CompilationUnit> units = new HashSet<>();

    @Override
    public final void acceptAST( //
        final String source, //
        final CompilationUnit unit) //
    { //
      units.add(unit);
    }
  }

  private static final String[] EMPTY = new String[0];

  private final ASTParser parser;

  private final Map<String, AbstractTypeDeclaration> typesByName = new HashMap<>();

  private final String[] sourcepath;

  private final String[] classpath;

  public MethodNames(final Map<Path, Path> pathMapping) {
    parser = ASTParser.newParser(AST.JLS11);
    sourcepath = pathMapping.keySet().stream() //
        .map(Path::toString) //
        .toArray(String[]::new);
    // Duplicate mapped values, and values that do not exist on disk, are dropped.
    classpath = pathMapping.values().stream() //
        .distinct() //
        .filter(Files::exists) //
        .map(Path::toString) //
        .toArray(String[]::new);
  }

  /**
   * Names come back in body declaration order, with constructors as <init>. An empty name throws
   * IllegalArgumentException, and NoSuchElementException follows if no parsed file caches a type
   * under typeName.
   */
  public final List<String> getMethodNames(final String typeName) {
    AbstractTypeDeclaration type = typesByName.get(typeName);
    if (type == null) {

      String prefix = typeName;
      if (prefix.isEmpty()) {
        throw new IllegalArgumentException();
      }

      final int index = prefix.indexOf("$");
      if (index != -1) {
        prefix = prefix.substring(0, index);
      }

      final String[] segments = prefix.split("\\.");

      // Candidate source files for every leading part of the type name.
      final List<String> relative = new ArrayList<>(segments.length);
      // For a.b.C$D the part from $ on is dropped, giving a.java, a/b.java and a/b/C.java. Each is
      // resolved against every source root, and only existing files are kept.
      final StringBuilder relativePath = new StringBuilder(segments[0]);
      relative.add(segments[0] + ".java");
      for (int i = 1; i < segments.length; i++) {
        relativePath.append('/').append(segments[i]);
        relative.add(relativePath.toString() + ".java");
      }

      final String[] files = Arrays.stream(sourcepath) //
          .map(Paths::get) //
          .flatMap(base -> relative.stream().map(base::resolve)) //
          .filter(Files::exists) //
          .map(Path::toString) //
          .toArray(String[]::new);

      parser.setKind(ASTParser.K_COMPILATION_UNIT);
      parser.setResolveBindings(true);
      parser.setEnvironment(classpath, sourcepath, null, false);

      final Collector collector = new Collector();
      // Encodings and the progress monitor are null and no binding keys are requested; each parsed
      // unit is handed to the collector.
      parser.createASTs(files, null, EMPTY, collector, null);

      for (final CompilationUnit unit : collector.units) {
        for (final Object object : unit.types()) {
          // All types in the parsed files are cached, nested ones too, not just the requested one.
          MethodLister.cache(typesByName, (AbstractTypeDeclaration) object);
        }
      }

      type = typesByName.get(typeName);
      if (type == null) {
        throw new NoSuchElementException();
      }
    }

    return ((List<?>) type.bodyDeclarations()).stream() //
        .filter(MethodDeclaration.class::isInstance) //
        .map(MethodDeclaration.class::cast) //
        .map(md -> {
          // The same <init> name that MethodNameMatcher returns for a declaration matched to a
          // constructor.
          return md.isConstructor() ? "<init>"
              : md.getName().getIdentifier();
        }) //
        .collect(Collectors.toList());
  }
}
