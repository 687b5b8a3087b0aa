package com.zalviren.combiner.ast;

import com.zalviren.cover.jvmdependant.JDTUtils;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FileASTRequestor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ITypeBinding;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lists methods for a fully qualified class name.
 * The types of the parsed compilation units, nested ones included, are stored.
 * <p>
 * Invariant huge assumption: Top level classes are located in correctly named java files.
 */
public final class MethodLister {

    private final ASTParser parser;
    /**
     * Source roots come from the mapping keys, and the classpath from its distinct existing
     * values.
     */
    private final String[] classpath, sourcePaths;
    private final Map<String, AbstractTypeDeclaration> typesByName = new LinkedHashMap<>();

    /**
     * Collects all parsed compilation units.
     */
    private static final class UnitCollector extends FileASTRequestor {
        public Set<CompilationUnit> units = new LinkedHashSet<>();

        @Override
        public void acceptAST(final String sourcePath, final CompilationUnit ast) {
            units.add(ast);
        }
    }

    /**
     * @param pathMapping source paths mapped to class paths
     */
    public MethodLister(final Map<Path, Path> pathMapping) {
        parser = ASTParser.newParser(JDTUtils.getLatestSupportedJavaLanguageSpecificationVersion());
        sourcePaths = pathMapping.keySet().stream().map(Path::toString).toArray(String[]::new);
        classpath = pathMapping.values().stream()
                .distinct()
                .filter(Files::exists)
                .map(Path::toString)
                .toArray(String[]::new);
    }

    private static final String[] EMPTY = new String[0];

    /**
     * Get all direct method names for a qualified class name.
     *
     * @param qualifiedClassName fully qualified java class name: e.g. {@code java.lang.Object}
     * @return constructors are called {@code <init>}
     */
    public List<String> listMethods(final String qualifiedClassName) {
        // Results are cached by qualified name; a miss triggers parsing of the candidate files.
        AbstractTypeDeclaration type = typesByName.get(qualifiedClassName);
        if (type == null) { // find correct compilation unit/types.
            if (qualifiedClassName.isEmpty()) {
                throw new IllegalArgumentException();
            }
            // Nested classes written with '$' are located through their top-level class, which is
            // everything before the first '$'.
            final int indexOfDollar = qualifiedClassName.indexOf("$");
            final String fullyQualifiedClass = indexOfDollar == -1
                ? qualifiedClassName : qualifiedClassName.substring(0, indexOfDollar);

            // Every package prefix is tried as a path, so a.b.C gives a.java, a/b.java and
            // a/b/C.java under each source root.
            final String[] split = fullyQualifiedClass.split("\\.");
            final List<String> paths = new ArrayList<>(split.length);

            StringBuilder builder = new StringBuilder(split[0]);
            paths.add(split[0] + ".java"); // top-level java class must be correctly named
            // add paths grandparents first
            for (int i = 1; i < split.length; i++) {
                builder.append('/').append(split[i]);
                paths.add(builder + ".java");
            }
            final String[] classes = Arrays.stream(sourcePaths)
                    .map(Paths::get)
                    .flatMap(sp -> paths.stream().map(sp::resolve))
                    .filter(Files::exists)
                    .map(Path::toString)
                    .toArray(String[]::new);
            parser.setKind(ASTParser.K_COMPILATION_UNIT);
            parser.setResolveBindings(true);
            // Both the source roots and the classpath are given so that bindings resolve; a null
            // encoding leaves the default in place.
            parser.setEnvironment(classpath, sourcePaths, null, false);

            UnitCollector collector = new UnitCollector();
            parser.createASTs(classes, null, EMPTY, collector, null);
            for (CompilationUnit ast : collector.units) {
                List types = ast.types();
                if (types != null) {
                    // Every type, nested ones included, is cached, so a.b.C.D and a.b.C$D are found.
                    for (AbstractTypeDeclaration top : (List<AbstractTypeDeclaration>) types) {
                        cache(typesByName, top);
                    }
                }
            }
            type = typesByName.get(qualifiedClassName);
            if (type == null) {
                // Raised when no parsed file declares the requested type.
                throw new NoSuchElementException();
            }
        }
        return ((List<?>) type.bodyDeclarations()).stream()
                .filter(MethodDeclaration.class::isInstance)
                .map(MethodDeclaration.class::cast)
                .map(m -> {
                    // Constructors are reported as <init>, matching JVM naming; overloaded methods
                    // appear once per declaration.
                    if (m.isConstructor()) {
                        return "<init>";
                    }
                    return m.getName().getIdentifier();
                }).collect(Collectors.toList());
    }

    /** Caches a type under its qualified and binary names, e.g. a.C.D and a.C$D, then its members. */
    static void cache(
            final Map<String, AbstractTypeDeclaration> typesByName,
            final AbstractTypeDeclaration declaration) {
        ITypeBinding typeBinding = declaration.resolveBinding();
        if (typeBinding != null) {
            typesByName.put(typeBinding.getQualifiedName(), declaration);
            typesByName.put(typeBinding.getBinaryName(), declaration);
        }
        for (Object member : declaration.bodyDeclarations()) {
            if (member instanceof AbstractTypeDeclaration) {
                cache(typesByName, (AbstractTypeDeclaration) member);
            }
        }
    }
}
