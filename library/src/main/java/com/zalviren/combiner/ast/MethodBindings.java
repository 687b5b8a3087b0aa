package com.zalviren.combiner.ast;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.jvmdependant.JDTUtils;
import com.zalviren.shaded.org.eclipse.jdt.core.Signature;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IMethodBinding;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ITypeBinding;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NodeFinder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class MethodBindings {

    /**
     * creates a colon-separated name of a method binding.
     *
     * @param binding target method binding
     * @return the method name and its signature, separated by a colon
     */
    public static String methodKey(IMethodBinding binding) {
        // The key joins the simple name and a JVM descriptor built from binary names with
        // dots turned to slashes, so a method foo(String) returning int gives
        // foo:(Ljava/lang/String;)I; nested types keep their '$'.
        return binding.getName() +
                ":" +
                Signature.createMethodSignature(Arrays.stream(binding.getParameterTypes())
                                .map(MethodBindings::descriptorOf)
                                .toArray(String[]::new),
                        descriptorOf(binding.getReturnType()));
    }

    /** A class type's binary name is wrapped as L...; primitives and arrays are descriptors already. */
    private static String descriptorOf(ITypeBinding type) {
        String name = type.getErasure().getBinaryName().replace('.', '/');
        return type.isPrimitive() || type.isArray() ? name : "L" + name + ";";
    }


    /**
     * Extracts the method from a given location.
     *
     * @param sourceFile source file
     * @param position   location
     * @param classpath classpath to use
     * @return the method binding, or null if the location is not inside a method
     */
    public static IMethodBinding resolveMethodAt(Path sourceFile, int position, Classpath classpath) {
        try {
            // Lines are rejoined with '\n', so any '\r' is dropped; a position counted against a
            // file with CRLF endings drifts by one per preceding line.
            String source = String.join("\n", Files.readAllLines(sourceFile));
            ASTParser parser = ASTParser.newParser(JDTUtils.getLatestSupportedJavaLanguageSpecificationVersion());
            parser.setSource(source.toCharArray());
            parser.setUnitName(sourceFile.toAbsolutePath().toString());
            parser.setKind(ASTParser.K_COMPILATION_UNIT);
            // Unreadable classpath entries are filtered out first; the empty string is passed as
            // the single source path, with UTF-8 as its encoding.
            parser.setEnvironment(
                    classpath.withFilteredPaths(Files::isReadable).toStrings(),
                    new String[]{""},
                    new String[]{"UTF-8"},
                    true);
            // Bindings must be requested before createAST, otherwise resolveBinding below yields
            // null.
            parser.setResolveBindings(true);
            CompilationUnit astRoot = (CompilationUnit) parser.createAST(null);
            // A zero-length range at the position, so the covering node is the innermost node
            // containing that offset.
            NodeFinder nodeFinder = new NodeFinder(astRoot.getRoot(), astRoot.getPosition(position, 0), 0);
            ASTNode node = nodeFinder.getCoveringNode();
            // Walks up to the nearest enclosing method; a position in a field, an initializer or
            // outside any type reaches the root and returns null.
            while (node != null && !(node instanceof MethodDeclaration)) {
                node = node.getParent();
            }
            if (node == null) {
                return null;
            }
            return ((MethodDeclaration) node).resolveBinding();
        } catch (Throwable e) {
            // Any failure, including checked IOException, is rethrown unchanged without wrapping.
            throw sneakyThrow(e);
        }
    }

    private MethodBindings() {

    }

    /**
     * The unchecked cast to T is erased, so checked exceptions escape without being declared; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
