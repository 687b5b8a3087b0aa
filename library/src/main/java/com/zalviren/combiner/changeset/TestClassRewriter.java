/*
 * Static helpers that fold a generated test class and its methods into an existing compilation
 * unit. They queue edits on a JDT ASTRewrite instead of changing the tree directly. Every lookup
 * reads the rewriter's rewritten lists, so edits queued earlier on the same rewriter are visible
 * to later calls. The annotation helpers decide which annotations pair up and merge their
 * "controllers" or "classes" values. mergeTestClass drops implicit imports that no method uses,
 * and mergeMethod inserts a method or folds it into a matching existing one, returning its
 * signature. The static mode supplies the annotation types these checks look for.
 */
package com.zalviren.combiner.changeset;

import com.zalviren.combiner.ast.AstEditor;
import com.zalviren.combiner.ast.IdentifierUsage;
import com.zalviren.combiner.ordering.MethodSet;
import com.zalviren.combiner.i18n.BundleFactory;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.TestFramework;
import com.zalviren.cover.commons.mode.TestMode;
import com.zalviren.cover.commons.reflect.ClassReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BodyDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MemberValuePair;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Utilities for revising test classes according to a particular code
 * generation strategy specified by a test mode.
 *
 * Methods of this class provide ways to build up a transcript of transformations
 * to perform on a `CompilationUnit` to reflect the inclusion of a particular
 * test method.
 */
public final class TestClassRewriter {
    /**
     * A static, non-final field, so every call in this class shares the same mode; here it is only
     * read.
     */
    private static TestMode mode = TestMode.DEFAULT;
    private static final ResourceBundle messages = BundleFactory.getBundle();

    /**
     * Builds "package.Class.method:()V", taking the package from packageDecl or else from the
     * class's parent compilation unit. For example, package com.acme, class FooTest and method
     * testBar give "com.acme.FooTest.testBar:()V". The descriptor is "()V" whatever the method's
     * parameters, and with no package the string starts at the class name.
     */
    private static String methodSignature(
        @Nullable final PackageDeclaration packageDecl,
        final TypeDeclaration clazz,
        MethodDeclaration method) {
        final StringBuilder signature = new StringBuilder();
        if (packageDecl != null) {
            signature.append(packageDecl.getName().getFullyQualifiedName()).append(".");
        } else if(clazz.getParent() != null && ((CompilationUnit) clazz.getParent()).getPackage() != null) {
            signature.append(((CompilationUnit) clazz.getParent()).getPackage().getName().getFullyQualifiedName()).append(".");
        }
        signature.append(clazz.getName().getIdentifier()).append(".").append(method.getName().getIdentifier()).append(":()V");
        return signature.toString();
    }

    private static boolean isImported(final String annotation,
                                      final List<ImportDeclaration> imports) {
        // Needs an exact match of the import's full name, so an on-demand import such as
        // "org.junit.*" does not count.
        return imports.stream().anyMatch(i -> i.getName().getFullyQualifiedName().equals(annotation));
    }

    /**
     * Builds a predicate that is true only when first is the leading annotation and second is the
     * controllers or classes annotation. Each name is resolved once, here, against the rewritten
     * import list. An import added after the matcher is built does not change which spelling it
     * expects.
     */
    public static BiPredicate<String, String> importedPairMatcher(CompilationUnit compilation, ASTRewrite rewriter) {
        final ListRewrite imports = rewriter.getListRewrite(compilation, CompilationUnit.IMPORTS_PROPERTY);
        final List<ImportDeclaration> importNodes = imports.getRewrittenList();
        final String controller = resolveImportedName(mode.controllersAnnotation(), importNodes);
        final String theClass = resolveImportedName(mode.leadingAnnotation(), importNodes);
        final String theClasses = resolveImportedName(mode.classesAnnotation(), importNodes);
        return (first, second) -> {
            if ((first.equals(theClass) && second.equals(controller))
                ||
                (first.equals(theClass) && second.equals(theClasses))
            ) {
                return true;
            }
            return false;
        };
    }

    private static String resolveImportedName(
        ClassReference mode,
        final List<ImportDeclaration> importNodes) {
        // If the qualified name is imported, the simple name is expected, otherwise the qualified
        // one. For example, with the leading annotation imported, an annotation written by its
        // simple name matches.
        if (isImported(mode.getQualifiedClassName(), importNodes)) {
            return mode.getClassName();
        }
        return mode.getQualifiedClassName();
    }

    private static Optional<MemberValuePair> findMemberValue(
        String name,
        final List<MemberValuePair> values) {
        // Returns the first pair whose member name equals name, or empty when the annotation has
        // no such member.
        return values.stream()
            .filter(kv -> kv.getName()
                .getIdentifier()
                .equals(name))
            .findFirst();
    }

    public static AstEditor.AnnotationCombiner annotationPairComparator(
        CompilationUnit compilation, ASTRewrite rewriter) {
        // Merges values only when both annotations are controllers annotations or both are classes
        // annotations. A mixed controllers/classes pair, and any other pair, leaves both
        // annotations untouched.
        return (first, second) -> {
            if (hasAnnotationType(second, mode.controllersAnnotation()) &&
                hasAnnotationType(first, mode.controllersAnnotation())) {
                mergeAnnotationValues("controllers", first, second, compilation, rewriter);
            } else if (hasAnnotationType(second, mode.classesAnnotation()) &&
                       hasAnnotationType(first, mode.classesAnnotation())
            ) {
                mergeAnnotationValues("classes", first, second, compilation, rewriter);
            } else if (hasAnnotationType(second, mode.classesAnnotation()) &&
                       hasAnnotationType(first, mode.controllersAnnotation())
            ) {
            } else if (hasAnnotationType(second, mode.controllersAnnotation()) &&
                       hasAnnotationType(first, mode.classesAnnotation())
            ) {
            }
        };
    }

    private static boolean hasAnnotationType(
        final Annotation annotation,
        ClassReference type) {
        // Compares the name as written against both the simple and the qualified class name,
        // without looking at imports.
        String name = annotation.getTypeName().getFullyQualifiedName();
        if (name.equals(type.getClassName())) {
            return true;
        } else if (name.equals(type.getQualifiedClassName())) {
            return true;
        }
        return false;
    }

    private static void mergeAnnotationValues(
        final String name,
        final Annotation first,
        final Annotation second,
        CompilationUnit compilation,
        final ASTRewrite rewriter) {
        // first is the incoming annotation and second the target that receives its values. The
        // target must be a normal annotation with named members, otherwise a CombinerException is
        // thrown whose message is formatted with the member name and both annotations.
        if (second.isSingleMemberAnnotation() || second.isMarkerAnnotation()) {
            throw new CombinerException(MessageFormat.format(
                messages.getString("ast_combination_annotation_incompatible"),
                name,
                first,
                second));
        }
        // A marker or single-member incoming annotation sets no named member, so there is
        // nothing to merge.
        if (!first.isNormalAnnotation()) return;
        final NormalAnnotation f = (NormalAnnotation) first;
        Optional<MemberValuePair> fv = findMemberValue(name, f.values());
        // If the incoming annotation does not set this member, there is nothing to merge.
        if (!fv.isPresent()) return;
        // Reads the target's members through the rewriter, so pairs inserted by earlier merges are
        // already counted.
        ListRewrite values = rewriter.getListRewrite(second,
            NormalAnnotation.VALUES_PROPERTY);
        // A single value on either side, such as "classes = A.class", counts as an array of one.
        Optional<ArrayInitializer> sv = findMemberValue(
            name,
            (List<MemberValuePair>) values.getRewrittenList())
            .map(MemberValuePair::getValue)
            .map(value -> AstEditor.arrayOf(rewriter, value));
        // If the target already has the member, the arrays are merged element by element.
        // Otherwise the whole incoming pair is appended.
        if (sv.isPresent()) {
            // The incoming value is flattened into its list of expressions, whether it was written
            // as a single value or as an array.
            List<Expression> source = AstEditor.valuesOf(fv.get().getValue());
            ArrayInitializer target = sv.get();
            ListRewrite targetValues = rewriter.getListRewrite(
                target,
                ArrayInitializer.EXPRESSIONS_PROPERTY);
            List<Expression> expressions = targetValues.getRewrittenList();
            source.forEach(expr -> {
                // only add class literals that the target does not already list
                boolean toAdd = !expressions.stream().anyMatch(listed -> {
                    if (expr instanceof TypeLiteral &&
                        listed instanceof TypeLiteral) {
                        TypeLiteral t1 = (TypeLiteral) expr;
                        TypeLiteral t2 = (TypeLiteral) listed;
                        if (t1.getType().isSimpleType() &&
                            t2.getType().isSimpleType()
                        ) {
                            return ((SimpleType) t1.getType()).getName()
                                .getFullyQualifiedName()
                                .equals(((SimpleType) t2.getType()).getName()
                                    .getFullyQualifiedName()
                                );
                        }
                        return false;
                    }
                    return false;
                });
                if (toAdd) {
                    // The node is copied into the compilation unit's AST, because a JDT rewrite
                    // can only insert nodes owned by the AST being rewritten.
                    targetValues.insertLast(AstEditor.copyNode(compilation.getAST(),
                        expr),
                        null);
                }
            });
        } else {
            // The target has no such member, so a copy of the whole incoming pair, such as
            // "classes = {A.class}", is appended.
            MemberValuePair member = fv.get();
            values.insertLast(AstEditor.copyNode(compilation.getAST(), member),
                null);
        }
    }

    /**
     * Merges a test class into a specified test source file, removing implicit
     * imports that are no longer used and merging the members of the class.
     * @param compilationUnit the source file to merge this test class into
     * @param c the specific test class to be merged
     * @param rewriter the AST rewriter used to build the changelists
     * @param methodChain passed on when merging the members
     * @param framework the test framework, passed on when merging the members
     * @param mockitoSession whether the generated mock set-up and teardown run a Mockito session
     * @param implicitImports the list of implicit imports for this test class
     * @param fields the fields to be merged into the test class
     * */
    public static void mergeTestClass(
        CompilationUnit compilationUnit,
        TypeDeclaration c,
        ASTRewrite rewriter,
        MethodSet<MethodDeclaration> methodChain,
        TestFramework framework,
        boolean mockitoSession,
        List<Name> implicitImports,
        List<FieldDeclaration> fields
    ) {
        // Qualified implicit import names are skipped. For each simple name, the import is kept if
        // any method body in the class, as rewritten so far, uses the identifier.
        for (Name name : implicitImports) {
            if (name.isSimpleName()) {
                SimpleName sn = (SimpleName) name;
                ListRewrite members = rewriter.getListRewrite(c,
                    TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
                List<BodyDeclaration> declarations = members.getRewrittenList();
                boolean isImportedElsewhere = declarations
                    .stream()
                    .filter(MethodDeclaration.class::isInstance)
                    .map(MethodDeclaration.class::cast)
                    .anyMatch(m -> {
                        // Reads each body's statements through the rewriter, so statements from
                        // methods merged earlier are checked too.
                        ListRewrite statements = rewriter.getListRewrite(m.getBody(),
                            Block.STATEMENTS_PROPERTY);
                        List<ASTNode> rewrittenList = statements.getRewrittenList();
                        return rewrittenList.stream()
                            .anyMatch(ast -> IdentifierUsage.isUsedIn(sn.getIdentifier(),
                                ast));
                    });
                if (!isImportedElsewhere) {
                    ListRewrite importRewriter = rewriter.getListRewrite(
                        compilationUnit, CompilationUnit.IMPORTS_PROPERTY);
                    List<ASTNode> rewrittenList = importRewriter.getRewrittenList();
                    // Matches an import by its last segment, so "org.mockito.Mock" matches "Mock".
                    // At most one matching import is removed per name.
                    Optional<ASTNode> node = rewrittenList.stream()
                        .filter(n -> ((QualifiedName)((ImportDeclaration) n).getName()).getName().getIdentifier().equals(sn.getIdentifier()))
                        .findAny();
                    node.ifPresent(n -> importRewriter.remove((ImportDeclaration)n, null));
                }
            }
        }

        // Runs after the import clean-up and receives the fields, method chain, framework and
        // Mockito session flag unchanged.
        AstEditor.addTestNgHooks(rewriter, c, fields, methodChain, framework, mockitoSession);
    }

    /**
     * Merges a test method into a specified class and returns the signature
     * of the resulting method, together with the added method declaration if one
     * was added. No method is added if the method overrode an existing set-up method.
     */
    public static Pair<String, Optional<MethodDeclaration>> mergeMethod(
        CompilationUnit compilationUnit, TypeDeclaration c, ASTRewrite rewriter,
        MethodDeclaration method, MethodSet methodChain,
        boolean overrideSetUp, Set<ImportDeclaration> qualifiedNames
    ) {
        // The existing methods come from the rewritten body, so methods merged earlier in the same
        // rewrite are included.
        List<BodyDeclaration> bodyDeclarations = rewriter.getListRewrite(c,
            TypeDeclaration.BODY_DECLARATIONS_PROPERTY).getRewrittenList();
        List<MethodDeclaration> methodDeclarations = bodyDeclarations.stream()
            .filter(subject -> subject instanceof MethodDeclaration)
            .map(subject -> (MethodDeclaration) subject)
            .collect(Collectors.toList());
        // Qualified references in the incoming method are replaced before it is compared with, or
        // inserted among, the existing methods.
        AstEditor.replaceQualifiedReferences(qualifiedNames, rewriter, method);
        Optional<MethodDeclaration> addedMethod = Optional.empty();
        // The incoming method is folded in only when overrideSetUp is set, the method has only
        // assertions, and an existing method with the same name also has only assertions. In that
        // case its statements are copied into the existing method, that method's signature is
        // returned and no declaration is added. In every other case execution falls through to
        // insertion.
        if (overrideSetUp) {
            Optional<MethodDeclaration> setup = Optional.empty();
            if (AstEditor.hasOnlyAssertions(method)) {
                setup = methodDeclarations.stream()
                    .filter(existing -> existing.getName().getIdentifier()
                        .equals(method.getName().getIdentifier()))
                    .filter(AstEditor::hasOnlyAssertions)
                    .findFirst();
                if (setup.isPresent()) {
                    AstEditor.copyStatements(rewriter, method, setup.get());
                }
            }
            addedMethod = setup;
        }
        if (addedMethod.isPresent()) {
            return Pair.of(methodSignature(compilationUnit.getPackage(), c, addedMethod.get()),
                Optional.empty());
        }
        // The signature below is computed from method after this call, so it reflects any renaming
        // the call makes against the existing declarations.
        AstEditor.uniquifyMethodName(null, null, method, methodDeclarations);
        // The declaration returned by insertMethod is what the caller gets as the added method,
        // paired with the incoming method's signature.
        MethodDeclaration declaration = AstEditor.insertMethod(rewriter,
            null,
            c,
            methodDeclarations,
            method,
            null,
            true,
            methodChain);
        return Pair.of(methodSignature(compilationUnit.getPackage(), c, method),
            Optional.of(declaration));
    }

    private static Object qualifiedAnnotationName(Object o) {
        return ((MarkerAnnotation)o).getTypeName().getFullyQualifiedName();
    }
}
