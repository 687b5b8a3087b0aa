package com.zalviren.combiner.ast;

import com.zalviren.cover.commons.collect.MoreCollectors;
import com.zalviren.cover.commons.framework.TestFramework;
import com.zalviren.cover.commons.reflect.ClassReference;
import com.zalviren.combiner.ordering.DefaultPredecessorFinder;
import com.zalviren.combiner.ordering.MethodSet;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Assignment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EmptyStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IExtendedModifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Statement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IDocument;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;
import com.zalviren.shaded.org.eclipse.text.edits.TextEditGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility class for editing Java to produce our combined output.
 */
public final class AstEditor {

    /**
     * Mockito is referenced by simple name in the generated code, so the test file has to import
     * it for the output to compile.
     */
    private static ClassReference mockitoRef = new ClassReference("org.mockito", "Mockito");
    private static ClassReference mockitoAnnotationsRef = new ClassReference("org.mockito", "MockitoAnnotations");
    /**
     * The generated session setup refers to its STRICT_STUBS constant by simple name.
     */
    private static ClassReference strictnessRef = new ClassReference("org.mockito.quality", "Strictness");

    /**
     * Static members only, so no instances are ever made.
     */
    private AstEditor() {}

    /**
     * Called by mergeAnnotations when an added annotation has the same fully qualified type name
     * as one already on the target. The added one is not copied over.
     */
    public interface AnnotationCombiner {

        /**
         * Allows callers to adjust any state based on merging of the two
         * annotations.
         */
        void combine(Annotation added, Annotation existing);
    }

    /**
     * The node is copied into the given AST, so it can be inserted into a tree owned by that AST.
     * The cast is unchecked, and relies on copySubtree returning the same node class it was given.
     */
    public static <T extends ASTNode> T copyNode(AST ast, T node) {
        return (T) ASTNode.copySubtree(ast, node);
    }

    /**
     * The array that an annotation member's value stands for. A single value written without
     * braces, such as {@code A.class}, is put in a new array that takes its place in the rewrite.
     */
    public static ArrayInitializer arrayOf(ASTRewrite rewrite, Expression value) {
        if (value instanceof ArrayInitializer) {
            return (ArrayInitializer) value;
        }
        ArrayInitializer array = value.getAST().newArrayInitializer();
        array.expressions().add(copyNode(value.getAST(), value));
        rewrite.replace(value, array, null);
        return array;
    }

    /** The values that an annotation member lists: an array's elements, or a single value. */
    public static List<Expression> valuesOf(Expression value) {
        return value instanceof ArrayInitializer
                ? ((ArrayInitializer) value).expressions()
                : Collections.singletonList(value);
    }

    /**
     * Gets the simple text of a name, however it is represented in the AST.
     */
    private static String identifierOf(Name name) {
        // Anything that is not a SimpleName is assumed to be a QualifiedName. Any other Name
        // subtype would throw ClassCastException here.
        if (name instanceof SimpleName) {
            return ((SimpleName) name).getIdentifier();
        } else {
            return ((QualifiedName) name).getName().getIdentifier();
        }
    }

    /**
     * Inserts {@code fieldDeclaration} into the list rewrite, keeping
     * {@code negotiable} in step with the new ordering.
     *
     * The node is placed, in order of preference:
     * <ol>
     *     <li>after the predecessor found within {@code negotiable}</li>
     *     <li>before the first entry of {@code negotiable}</li>
     *     <li>after {@code fallbackEarlier} if {@code negotiable} is empty</li>
     *     <li>at the front, if there is no {@code fallbackEarlier} either</li>
     * </ol>
     *
     * @param <T> type of node to insert
     * @param  postMerge  finds the predecessor of the node
     * @param  listRewrite  to insert within
     * @param  editGroup  to record change as
     * @param  node  recorded in {@code negotiable}
     * @param  inserted  inserted into the rewrite
     * @param  negotiable  nodes already ordered, updated with {@code node}
     * @param  fallbackEarlier  to insert after if {@code negotiable} is empty
     * @param  extractor  key used to compare ordering of nodes
     */
    private static <T extends ASTNode> void insertOrdered(
            MethodSet<T> postMerge,
            ListRewrite listRewrite,
            @Nullable TextEditGroup editGroup,
            T node, T inserted,
            List<T> negotiable,
            @Nullable ASTNode fallbackEarlier,
            Function<T, String> extractor) {
        // The predecessor must be an element of negotiable, since its index is looked up there. If
        // it is missing, indexOf returns -1 and the node is added at index 0 instead of after it.
        Optional<T> predecessor = postMerge.findPredecessor(
                node, negotiable, extractor);
        if (predecessor.isPresent()) {
            T previous = predecessor.get();
            int index = negotiable.indexOf(previous);
            // negotiable is updated alongside the rewrite, so later calls on the same list see
            // where this node was placed.
            negotiable.add(index +1, node);
            listRewrite.insertAfter(inserted, previous, editGroup);
        } else if (negotiable.isEmpty()) {
            if (fallbackEarlier == null) {
                listRewrite.insertFirst(inserted, editGroup);
            } else {
                listRewrite.insertAfter(inserted, fallbackEarlier, editGroup);
            }
            // With no fallback, the node goes first in the real list. With a fallback it goes
            // after that node. Either way it becomes the first entry of negotiable, which only
            // tracks ordered nodes.
            negotiable.add(0, node);
        } else {
            // No predecessor was found, so the node is placed ahead of every ordered node and not
            // at the end. This keeps it inside the ordered run.
            listRewrite.insertBefore(
                    inserted, negotiable.get(0), editGroup);
            negotiable.add(0, node);
        }
    }

    /**
     * Calculates and applies imports to the provided {@link ASTRewrite}.
     *
     * Imports from the compilation unit's own package are skipped, as are
     * imports that are already present.
     *
     * @param  rewrite  to apply edits to
     * @param  cu  to be rewritten
     * @param  imports  for tests to augment input for output
     * @param  g  within which to make change, not auto-closed
     * @return list of imports that have conflicting simple names
     */
    public static List<ImportDeclaration> collectConflictingImports(
            ASTRewrite rewrite,
            CompilationUnit cu,
            List<ImportDeclaration> imports,
            @Nullable TextEditGroup g) {
        // The rewritten list is read, so imports inserted earlier in the same rewrite are counted
        // for conflicts and duplicates. Reading cu.imports() would miss them.
        List<ImportDeclaration> all = rewrite.getListRewrite(
                cu,
                CompilationUnit.IMPORTS_PROPERTY).getRewrittenList();
        // Static and non-static imports are checked for clashes separately. For example, import
        // static a.X.foo and import b.foo do not conflict.
        List<ImportDeclaration> singulars =
                all.stream()
                .filter(d -> !d.isStatic())
                .collect(Collectors.toList());
        // This list and singulars are taken once, before the loop. Imports inserted later in the
        // loop are added to them through insertOrdered's negotiable list, not by rereading the
        // rewrite.
        List<ImportDeclaration> statics =
                all.stream()
                .filter(ImportDeclaration::isStatic)
                .collect(Collectors.toList());
        PackageDeclaration pkg = cu.getPackage();
        ListRewrite importsRewriter = rewrite.getListRewrite(
                cu,
                CompilationUnit.IMPORTS_PROPERTY);
        List<ImportDeclaration> conflicts = new ArrayList<>();
        for (ImportDeclaration nextImport : imports) {
            // Only the import's qualifier is compared with the package. For example, in package p,
            // import p.Foo is dropped because Foo is already visible. A static import p.Foo.bar
            // has qualifier p.Foo, so it is kept.
            if (pkg != null
                    && nextImport.getName()
                        instanceof QualifiedName
                    && ((QualifiedName) nextImport.getName())
                        .getQualifier().toString().equals(pkg.getName().toString())) {
                continue;
            }
            // A clash means the same simple name but a different full name. For example, a.List
            // against b.List is a conflict. An identical a.List is not.
            Predicate<ImportDeclaration> conflict = (i) -> {
                Name n1 = i.getName();
                Name n2 = nextImport.getName();
                return identifierOf(n1).equals(identifierOf(n2))
                        && !n1.getFullyQualifiedName().equals(n2.getFullyQualifiedName());
            };
            List<ImportDeclaration> subset = nextImport.isStatic() ? statics : singulars;
            // Conflicting imports are returned rather than added. The caller can then refer to
            // those types by qualified name, as replaceQualifiedReferences does.
            if (subset.stream().anyMatch(conflict)) {
                conflicts.add(nextImport);
                continue;
            }
            // An exact duplicate, with the same name and the same static flag, is skipped so the
            // same import is never added twice. subset holds every import of the same static
            // flag, including those inserted earlier in this loop.
            Predicate<ImportDeclaration> forRemoval = (nextExisting) ->
                    nextExisting.getName().toString().equals(nextImport.getName().toString())
                    && nextExisting.isStatic() == nextImport.isStatic();
            if (subset.stream().anyMatch(forRemoval)) {
                continue;
            }
            Function<ImportDeclaration, String> keyer =
                    i -> i.getName().getFullyQualifiedName();
            // The import node itself is inserted, so it must be able to join this compilation
            // unit's AST. Passing subset as negotiable keeps that list current for the next
            // iteration's conflict and duplicate checks.
            insertOrdered(
                    new DefaultPredecessorFinder<>(), importsRewriter, g, nextImport, nextImport, subset, null, keyer);
        }
        return conflicts;
    }

    /**
     * Finds a {@link TypeDeclaration} within the rewritten types of a
     * compilation unit.
     *
     * @param  cu  within which to look for type in AST
     * @param  nextRewrite  overlay maintaining edits
     * @param  predicate  for identifying the wanted type
     * @return discovered type, or {@code null} if none matches
     */
    public static TypeDeclaration findType(
            CompilationUnit cu,
            ASTRewrite nextRewrite,
            Predicate<TypeDeclaration> predicate) {
        // The rewritten type list is searched, so types added by this rewrite can be found.
        // findAny means that when several types match, which one comes back is not fixed.
        List<? extends ASTNode> find = nextRewrite.getListRewrite(
                cu,
                CompilationUnit.TYPES_PROPERTY).getRewrittenList();
        return find.stream()
                .filter(TypeDeclaration.class::isInstance)
                .map(TypeDeclaration.class::cast)
                .filter(predicate)
                .findAny()
                .orElse(null);
    }

    /**
     * Renames a method if its name is already used by one of
     * {@code methods}, appending a counter starting at 2.
     *
     * When a method rename occurs, other logic can be used to  broadcast
     * that change out to where that method is referenced.
     *
     * @param  rewrite  to defer edit to; if {@code null} the method is changed directly
     * @param  group  to record change as
     * @param  surrogate  holding a method placed in class
     * @param  methods  within class we must be unique against
     */
    public static void uniquifyMethodName(
            @Nullable ASTRewrite rewrite,
            @Nullable TextEditGroup group,
            MethodDeclaration surrogate,
            List<MethodDeclaration> methods) {

        // look for an acceptable method name
        Predicate<String> lookup =
                nextName -> methods
                .stream()
                .map(MethodDeclaration::getName)
                .map(SimpleName::getIdentifier)
                .anyMatch(nextName::equals);
        // The counter starts at 2 and is tried as a suffix. For example, if foo and foo2 are
        // already taken, the name becomes foo3.
        SimpleName name = surrogate.getName();
        String base = name.getIdentifier();
        String nextName = base;
        int counter = 2;
        while (lookup.test(nextName)) {
            nextName = base + counter;
            counter += 1;
        }

        // mutate our surrogate method to have safe name
        // broadcasting change will need to be done elsewhere
        if (!nextName.equals(base)) {
            AST ast = surrogate.getAST();
            SimpleName modifiedName = ast.newSimpleName(nextName);
            // With a rewrite, the rename is recorded as a deferred edit and the node keeps its old
            // name until the rewrite is applied. Without one, the node is changed in place.
            if (rewrite != null) {
                rewrite.replace(name, modifiedName, group);
            } else {
                surrogate.setName(modifiedName);
            }
        }
    }

    /**
     * Inserts {@link MethodDeclaration} into a {@link TypeDeclaration}
     * within a {@link ASTRewrite}, placing it such that it becomes part of
     * the output document once the rewrite has been applied to the AST.
     * Without an ordered predecessor, it is placed after the last field.
     *
     * @param  rewrite  to defer edit to
     * @param  group  to record change as
     * @param  definition  to insert into class body
     * @param  methods  within class, so facilitate location
     * @param  source  method to place in class
     * @param  name  not used when inserting
     * @param  isClassInSource  not used when inserting
     * @param  postMerge  finds the method to insert after
     * @return the inserted method
     */
    public static MethodDeclaration insertMethod(
            ASTRewrite rewrite,
            @Nullable TextEditGroup group,
            TypeDeclaration definition,
            List<MethodDeclaration> methods,
            MethodDeclaration source,
            @Nullable String name,
            boolean isClassInSource,
            MethodSet<MethodDeclaration> postMerge) {
        // source itself, not a copy, is what gets inserted. It must therefore belong to the
        // rewrite's AST and must not already have a parent.
        ListRewrite listRewrite =
                rewrite.getListRewrite(definition,
                        TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
        // The last field in the rewritten body is the fallback anchor. If the class has no methods
        // to order against, new methods go after the fields. If there are no fields either, they
        // go first.
        List fields = (List) listRewrite.getRewrittenList().stream()
                .filter(FieldDeclaration.class::isInstance)
                .collect(Collectors.toList());
        insertOrdered(
                postMerge,
                listRewrite,
                group,
                source,
                source,
                methods,
                (fields.isEmpty() ? null : (ASTNode) fields.get(fields.size() - 1)),
                (method) -> method.getName().getIdentifier());
        return source;
    }

    /**
     * qualified is expected to hold ImportDeclarations with QualifiedName names, as returned by
     * collectConflictingImports. Any other element fails the cast.
     */
    public static void replaceQualifiedReferences(
            Collection qualified,
            ASTRewrite rewrite,
            MethodDeclaration mutable) {
        for (ImportDeclaration nextQualified : (Collection<ImportDeclaration>) qualified) {
            QualifiedName qualifiedName = (QualifiedName) nextQualified.getName();
            SimpleName simpleName = qualifiedName.getName();
            // Inside the method, each use of the simple name is rewritten to the fully qualified
            // name, because the clashing import was never added.
            mutable.accept(new NameReplacer(rewrite, simpleName, qualifiedName));
        }
    }

    /**
     * Checks against the rewritten body declarations, so fields already inserted by this rewrite
     * count as present.
     */
    private static boolean hasField(
            TypeDeclaration definition,
            ASTRewrite rewrite,
            String nextVar) {
        return ((List<?>) rewrite.getListRewrite(definition, TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
                .getRewrittenList()).stream()
                .filter((nextBody) -> nextBody instanceof FieldDeclaration)
                .map((nextBody) -> (FieldDeclaration) nextBody)
                .flatMap((nextField) -> ((List<VariableDeclarationFragment>) nextField.fragments()).stream())
                .map(VariableDeclaration::getName).map(SimpleName::getIdentifier)
                .anyMatch((nextFieldName) -> nextVar.equals(nextFieldName));
    }

    /**
     * Returns copies of the fragments for fields whose annotation name matches type exactly. The
     * class's own fields come first. Fields from declarations follow, but only when the class has
     * no field of that name yet.
     */
    private static List<VariableDeclarationFragment> collectFields(
            TypeDeclaration definition,
            Collection<FieldDeclaration> declarations,
            ASTRewrite rewrite,
            String type) {
        List<?> bodyDeclarations = rewrite.getListRewrite(
                definition,
                TypeDeclaration.BODY_DECLARATIONS_PROPERTY).getRewrittenList();
        // The caller uses these results only for their names. Copying them into the target AST
        // means the originals are never moved.
        List<VariableDeclarationFragment> resolved = new LinkedList<>();
        resolved.addAll(bodyDeclarations.stream()
                .filter((nextBody) -> nextBody instanceof FieldDeclaration)
                .map((nextBody) -> (FieldDeclaration) nextBody)
                .filter((nextField) -> hasMarkerAnnotation(nextField, type))
                .flatMap((nextField) -> ((List<VariableDeclarationFragment>) nextField.fragments()).stream())
                .map((nextFragment) -> ((VariableDeclarationFragment) ASTNode
                        .copySubtree(definition.getAST(), nextFragment)))
                .collect(Collectors.toList()));
        resolved.addAll(declarations.stream()
                .filter((nextField) -> hasMarkerAnnotation(nextField, type))
                .flatMap((nextField) -> ((List<VariableDeclarationFragment>) nextField.fragments()).stream())
                .filter((nextFragment) -> !hasField(
                        definition,
                        rewrite,
                        nextFragment.getName().toString()))
                .map((nextFragment) -> ((VariableDeclarationFragment) ASTNode
                        .copySubtree(definition.getAST(), nextFragment)))
                .collect(Collectors.toList()));
        return resolved;
    }

    @VisibleForTesting
    private static boolean hasMarkerAnnotation(FieldDeclaration field, String type) {
        return ((List<?>) field.modifiers()).stream()
                .filter(modifier -> modifier instanceof MarkerAnnotation)
                .map(modifier -> (MarkerAnnotation) modifier)
                .map(MarkerAnnotation::getTypeName).map(Name::getFullyQualifiedName)
                .filter(name -> name.equals(type))
                .findFirst()
                .isPresent();
    }

    public static FieldDeclaration insertField(
            ASTRewrite rewrite, TypeDeclaration td,
            FieldDeclaration field,
            @Nullable FieldDeclaration after) {
        // Fragments whose name already exists as a field in the class are dropped. If every
        // fragment is dropped, nothing is inserted.
        List<VariableDeclarationFragment> collect = ((List<VariableDeclarationFragment>) field.fragments()).stream()
                .filter((nextFragment) -> !hasField(
                        td,
                        rewrite,
                        nextFragment.getName().toString()))
                .map((fragment) -> ((VariableDeclarationFragment) ASTNode.copySubtree(td.getAST(), fragment)))
                .collect(Collectors.toList());
        if (!collect.isEmpty()) {
            AST ast = td.getAST();
            // The whole declaration is copied so its modifiers and type carry over. Its fragments
            // are then swapped for only the new ones. For example, in int a, b; where a already
            // exists, the result is int b;
            FieldDeclaration copy = (FieldDeclaration) ASTNode.copySubtree(ast, field);
            copy.fragments().clear();
            copy.fragments().addAll(collect);
            ListRewrite lw = rewrite.getListRewrite(td, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
            if (after == null) {
                lw.insertFirst(copy, null);
            } else {
                lw.insertAfter(copy, after, null);
            }
            // The newly inserted field is returned. Passing it back as after on the next call
            // keeps a series of fields in their original order.
            after = copy;
        }
        // When nothing was inserted, after comes back unchanged, so it can still serve as the
        // anchor for the next call.
        return after;
    }

    public static void addTestNgHooks(
            ASTRewrite rewrite,
            TypeDeclaration definition,
            List<FieldDeclaration> fields,
            MethodSet postMerge,
            TestFramework framework,
            boolean mockitoSession) {
        // The @Mock and @InjectMocks fields are collected before the framework check. They are
        // gathered, and copied, even when the method then returns without using them.
        List<VariableDeclarationFragment> mockFragments = collectFields(
                definition,
                fields,
                rewrite,
                "Mock");
        List<VariableDeclarationFragment> injectFragments = collectFields(
                definition,
                fields,
                rewrite,
                "InjectMocks");
        if (!framework.equals(TestFramework.TestNG)) {
            return;
        }
        // Both lifecycle annotations are required. If either one is missing, neither the setup
        // method nor the teardown method is generated.
        if (framework.getBeforeMethodAnnotation().isPresent()
                && framework.getAfterMethodAnnotation().isPresent()) {
            AST ast = definition.getAST();
            ClassReference annotationClass =
                    framework.getBeforeMethodAnnotation().get();
            if (!mockFragments.isEmpty() || !injectFragments.isEmpty()) {
                SimpleName methodName = ast.newSimpleName("testNGMockSetup");
                MethodDeclaration init = newLifecycleMethod(
                        ast,
                        annotationClass,
                        methodName);
                Block body = ast.newBlock();
                init.setBody(body);
                // The session chain built here is
                // Mockito.mockitoSession().initMocks(this).strictness(Strictness.STRICT_STUBS).startMocking().
                // Its result is assigned to this.mockitoSession, and the code does not declare
                // that field.
                if (mockitoSession) {
                    MethodInvocation initSession = ast.newMethodInvocation();
                    initSession.setExpression(ast.newSimpleName(mockitoRef.getClassName()));
                    initSession.setName(ast.newSimpleName("mockitoSession"));

                    MethodInvocation configureSession = ast.newMethodInvocation();
                    configureSession.setExpression(initSession);
                    configureSession.setName(ast.newSimpleName("initMocks"));
                    configureSession.arguments().add(ast.newThisExpression());

                    MethodInvocation strict = ast.newMethodInvocation();
                    strict.setExpression(configureSession);
                    strict.setName(ast.newSimpleName("strictness"));
                    FieldAccess strictArgument = newFieldAccess(
                            ast,
                            ast.newSimpleName(strictnessRef.getClassName()),
                            "STRICT_STUBS");
                    strict.arguments().add(strictArgument);

                    MethodInvocation startMocking = ast.newMethodInvocation();
                    startMocking.setExpression(strict);
                    startMocking.setName(ast.newSimpleName("startMocking"));

                    Assignment initializeSession = ast.newAssignment();
                    initializeSession.setLeftHandSide(
                            newFieldAccess(ast, ast.newThisExpression(),"mockitoSession"));
                    initializeSession.setRightHandSide(startMocking);
                    body.statements().add(ast.newExpressionStatement(initializeSession));
                } else {
                    // Without a Mockito session, setup is only
                    // MockitoAnnotations.initMocks(this), and teardown resets each mock.
                    MethodInvocation initMocks = ast.newMethodInvocation();
                    initMocks.setExpression(ast.newName(mockitoAnnotationsRef.getClassName()));
                    initMocks.setName(ast.newSimpleName("initMocks"));
                    initMocks.arguments().add(ast.newThisExpression());
                    body.statements().add(ast.newExpressionStatement(initMocks));
                }
                Optional<MethodDeclaration> existingMock = findMethodByName(
                        rewrite,
                        definition,
                        methodName);
                // An existing testNGMockSetup is replaced rather than renamed, so repeated runs
                // leave exactly one setup method.
                if (existingMock.isPresent()) {
                    rewrite.replace(existingMock.get(), init, null);
                } else {
                    insertMethod(
                            rewrite,
                            null,
                            definition,
                            ((List<?>) rewrite.getListRewrite(definition,
                                    TypeDeclaration.BODY_DECLARATIONS_PROPERTY).getRewrittenList()).stream()
                                    .filter((declaration) -> declaration instanceof MethodDeclaration)
                                    .map((declaration) -> (MethodDeclaration) declaration)
                                    .collect(Collectors.toList()),
                            init, null,
                            true,
                            postMerge);
                }
            }
            ClassReference afterAnnotationClass =
                    framework.getAfterMethodAnnotation().get();
            // Teardown, like setup, is generated when there are mocks or injected fields.
            if(!mockFragments.isEmpty() || !injectFragments.isEmpty()) {
                SimpleName teardownName = ast.newSimpleName("testNGMockTeardown");
                MethodDeclaration teardown = newLifecycleMethod(
                        ast,
                        afterAnnotationClass,
                        teardownName);
                Block teardownBody = ast.newBlock();
                teardown.setBody(teardownBody);
                if (mockitoSession) {
                    FieldAccess access = newFieldAccess(
                            ast,
                            ast.newThisExpression(),
                            "mockitoSession");
                    MethodInvocation finishMocking = ast.newMethodInvocation();
                    finishMocking.setExpression(access);
                    finishMocking.setName(ast.newSimpleName("finishMocking"));
                    teardownBody.statements().add(ast.newExpressionStatement(finishMocking));
                } else {
                    // One Mockito.reset(this.x) call is added per @Mock field, in the order the
                    // fields were collected.
                    for (VariableDeclarationFragment nextFragment : mockFragments) {
                        MethodInvocation reset = ast.newMethodInvocation();
                        reset.setExpression(ast.newSimpleName(mockitoRef.getClassName()));
                        reset.setName(ast.newSimpleName("reset"));
                        FieldAccess access = newFieldAccess(
                                ast,
                                ast.newThisExpression(),
                                nextFragment.getName().getIdentifier());
                        reset.arguments().add(access);
                        teardownBody.statements().add(
                                ast.newExpressionStatement(reset));
                    }
                }
                // Every @InjectMocks field is set back to null in teardown, in both modes, so each
                // test gets a fresh instance.
                for (VariableDeclarationFragment nextFragment : injectFragments) {
                    Assignment initialize = ast.newAssignment();
                    initialize.setLeftHandSide(
                            newFieldAccess(
                                    ast,
                                    ast.newThisExpression(),
                                    nextFragment.getName().getIdentifier()));
                    initialize.setRightHandSide(ast.newNullLiteral());
                    teardownBody.statements().add(ast.newExpressionStatement(initialize));
                }
                Optional<MethodDeclaration> existingTeardown = findMethodByName(
                        rewrite,
                        definition,
                        teardownName);
                // As with setup, an existing teardown with this name is overwritten in place.
                if (existingTeardown.isPresent()) {
                    rewrite.replace(existingTeardown.get(), teardown, null);
                } else {
                    insertMethod(
                            rewrite,
                            null,
                            definition,
                            ((List<?>) rewrite.getListRewrite(definition,
                                    TypeDeclaration.BODY_DECLARATIONS_PROPERTY).getRewrittenList()).stream()
                                    .filter((declaration) -> declaration instanceof MethodDeclaration)
                                    .map((declaration) -> (MethodDeclaration) declaration)
                                    .collect(Collectors.toList()),
                            teardown,
                            null,
                            true,
                            postMerge);
                }
            }
        }
    }

    @VisibleForTesting
    private static MethodDeclaration newLifecycleMethod(
            AST ast,
            ClassReference annotationClass,
            SimpleName methodName) {
        // Only the annotation and name are set, so the method has default void return, no
        // parameters and no visibility modifier. The caller adds the body.
        MethodDeclaration method = ast.newMethodDeclaration();
        MarkerAnnotation markerAnnotation = ast.newMarkerAnnotation();
        // The annotation is written by simple class name, so the output needs a matching import to
        // compile.
        markerAnnotation.setTypeName(ast.newName(annotationClass.getClassName()));
        method.modifiers().add(markerAnnotation);
        method.setName(methodName);
        return method;
    }

    private static FieldAccess newFieldAccess(AST ast, Expression expression, String name) {
        FieldAccess access = ast.newFieldAccess();
        access.setExpression(expression);
        access.setName(ast.newSimpleName(name));
        return access;
    }

    /**
     * The first match is returned, so overloads sharing the name are not told apart.
     */
    private static Optional<MethodDeclaration> findMethodByName(
            ASTRewrite rewrite,
            TypeDeclaration target,
            SimpleName optName) {
        return ((List<?>) rewrite.getListRewrite(target, TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
                .getRewrittenList()).stream()
                .filter((b) -> b instanceof MethodDeclaration)
                .map((b) -> (MethodDeclaration) b)
                .filter((method) -> method.getName().getIdentifier().equals(optName.getIdentifier()))
                .findFirst();
    }

    private static Stream<Annotation> streamAnnotations(
            List<IExtendedModifier> newDeclaration) {
        // Modifier keywords are left out, so only annotations remain, in declaration order.
        return newDeclaration.stream()
                .filter(IExtendedModifier::isAnnotation)
                .map(Annotation.class::cast);
    }

    public static Stream<Annotation> getAnnotations(TypeDeclaration target) {
        return streamAnnotations(target.modifiers());
    }

    public static List<Name> mergeAnnotations(
            ASTRewrite rewrite,
            TypeDeclaration target,
            Stream<Annotation> added,
            BiPredicate<String, String> matching,
            AnnotationCombiner logic) {
        // Collects the type names of annotations that were removed because a copied one took their
        // place. It also collects names of added annotations that were skipped because a matching
        // one already exists.
        List<Name> ownNames = new ArrayList<>();
        ListRewrite modifiersRewriter =
                rewrite.getListRewrite(target, TypeDeclaration.MODIFIERS2_PROPERTY);
        List<IExtendedModifier> existingModifiers =
                modifiersRewriter.getRewrittenList();

        // copied annotations are inserted one after another, starting at the front
        ASTNode onLeft = null;
        // Existing annotations are keyed by fully qualified name as written. A simple name and its
        // qualified form therefore do not count as equal here, unless matching treats them so.
        Map<String, Annotation> available =
                streamAnnotations(existingModifiers)
                .collect(
                        MoreCollectors.toMap(
                                m -> m.getTypeName().getFullyQualifiedName(),
                                m -> m));
        AST ast = target.getAST();
        List<Annotation> annotations = added.collect(Collectors.toList());
        for (Annotation nextAnnotation : annotations) {
            Annotation existing = available.get(
                    nextAnnotation.getTypeName().getFullyQualifiedName());
            // An exact name match goes to logic. Otherwise matching decides: a loose match keeps
            // the existing annotation, and no match at all copies the new one in.
            if (existing == null) {
                // copy over only if no existing annotation matches,
                // then remove the annotations matching the copied one
                if (streamAnnotations(existingModifiers)
                        .map(Annotation::getTypeName)
                        .map(Name::getFullyQualifiedName)
                        .noneMatch((name) -> matching.test(
                                name, nextAnnotation.getTypeName()
                                        .getFullyQualifiedName()))) {
                    ASTNode copy = ASTNode.copySubtree(ast, nextAnnotation);
                    if (onLeft == null) {
                        modifiersRewriter.insertFirst(copy, null);
                    } else {
                        modifiersRewriter.insertAfter(copy, onLeft, null);
                    }
                    // Each copy is placed after the previous copy, so added annotations keep their
                    // input order at the front of the modifiers.
                    onLeft = copy;
                    String addedName = nextAnnotation.getTypeName().getFullyQualifiedName();
                    List<IExtendedModifier> modifiedExisting =
                            modifiersRewriter.getRewrittenList();
                    // The list is reread after the insert, so the new copy is included. If
                    // matching treats a name as matching itself, the copy just inserted is removed
                    // again.
                    for (IExtendedModifier nextModifier : modifiedExisting) {
                        if (nextModifier instanceof Annotation
                                && matching.test(
                                addedName,
                                ((Annotation) nextModifier).getTypeName().getFullyQualifiedName())) {
                            ownNames.add(((Annotation) nextModifier).getTypeName());
                            modifiersRewriter.remove(((Annotation) nextModifier), null);
                        }
                    }
                } else {
                    ownNames.add(nextAnnotation.getTypeName());
                }
            } else if (logic != null) {
                logic.combine(nextAnnotation, existing);
            }
        }
        return ownNames;
    }

    /**
     * A method with an empty body counts as all assertions. getBody must be non-null, so abstract
     * methods are not allowed.
     */
    public static boolean hasOnlyAssertions(MethodDeclaration method) {
        List<Statement> c = method.getBody().statements();
        return c.stream()
                .allMatch((s) -> s instanceof EmptyStatement
                        || s instanceof ExpressionStatement
                        && ((ExpressionStatement) s).getExpression() instanceof MethodInvocation
                        && ((MethodInvocation) ((ExpressionStatement) s).getExpression()).getName().getIdentifier().startsWith(
                        "assert"));
    }

    /**
     * Statements are inserted as they are, not copied, so they must belong to the rewrite's AST.
     * Empty statements are dropped.
     */
    public static void copyStatements(
            ASTRewrite rewrite,
            MethodDeclaration source,
            MethodDeclaration target) {
        ListRewrite lw = rewrite.getListRewrite(target.getBody(), Block.STATEMENTS_PROPERTY);
        ((List<Statement>) source.getBody().statements()).stream()
                .filter((s) -> !(s instanceof EmptyStatement))
                .forEach((s) -> {
                    // The anchor is read from the rewritten list, so each statement goes after
                    // the one inserted before it.
                    List statements = lw.getRewrittenList();
                    if (statements.isEmpty()) {
                        lw.insertFirst(s, null);
                    } else {
                        lw.insertAfter(
                                s,
                                (ASTNode) statements.get(statements.size() - 1),
                                null);
                    }
                });
    }

    /**
     * Renames a type declared at the top level of the source.
     *
     * @param  source  document
     * @param  toRename  name of type within source
     * @param  rename  to rename main class to
     * @return post-refactoring source
     * @throws BadLocationException if the type is not found or the edit cannot be applied
     */
    public static String renameMainType(String source, String toRename, String rename)
            throws BadLocationException {
        // The source is parsed fresh, and the rename is applied as a text edit. All formatting
        // outside the type's name is kept.
        CompilationUnit root = new SourceParser().parse(ASTParser.K_COMPILATION_UNIT, source, CompilationUnit.class);
        List<AbstractTypeDeclaration> types = root.types();
        Optional<AbstractTypeDeclaration> first =
                types.stream()
                        .filter((d) -> d.getName().getIdentifier().equals(toRename))
                        .findAny();
        // BadLocationException is reused here to signal that the type was not found, not only a
        // bad document offset.
        if (!first.isPresent()) {
            throw new BadLocationException("Main type '" + toRename + "' not found in " + source);
        }
        SimpleName name = first.get().getName();
        ASTRewrite rewrite = ASTRewrite.create(root.getAST());
        // Only the declaration's own name changes. Constructors and other references to the old
        // name in the source stay as they are.
        rewrite.set(name, SimpleName.IDENTIFIER_PROPERTY, rename, null);
        IDocument document = new Document(source);
        TextEdit edit = rewrite.rewriteAST(document, JavaCore.getDefaultOptions());
        edit.apply(document);
        return document.get();
    }
}
