/*
 * Static helpers that merge declarations from one Java syntax tree into another through a JDT
 * ASTRewrite, plus unrelated plugin utilities. The merge helpers (imports, methods, fields,
 * annotations, statements) queue edits on the rewrite and read each list back through
 * getRewrittenList, so nodes queued earlier in the same rewrite count as present and later inserts
 * are anchored after them. Sorted insertion of imports and methods goes through insertSorted,
 * which asks a MethodSet for a predecessor and keeps a caller-owned list in step with the queued
 * edits. The remaining methods cover event building, HTML link text, cancellation, name casing,
 * JSON formatting, fetching an update list, limit arithmetic, browser and mail launching, plugin
 * paths and documentation addresses. Apart from the two instance fields set by the constructor,
 * every method is static.
 */
package com.zalviren.combiner.ast;

import com.zalviren.assertion.instrumentation.LocalVariableRecord;
import com.zalviren.cover.analytics.event.EventProperties;
import com.zalviren.cover.api.ApiContext;
import com.zalviren.cover.naming.ReferenceNames;
import com.zalviren.cover.cancellation.CancelAspect;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.updates.UpdateInfo;
import com.zalviren.cover.limits.LimitSettings;
import com.zalviren.cover.targets.MethodTarget;
import com.zalviren.combiner.ordering.DefaultPredecessorFinder;
import com.zalviren.combiner.ordering.MethodSet;
import com.zalviren.intellij.plugin.context.PluginContextImpl;
import com.zalviren.intellij.plugin.context.ProjectResolver;
import com.zalviren.intellij.plugin.directories.IndexDirectoryProvider;
import com.zalviren.intellij.plugin.i18n.Messages;
import com.zalviren.intellij.plugin.ui.NotificationPresenter;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.EmptyStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IExtendedModifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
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
import com.zalviren.shaded.org.eclipse.text.edits.TextEditGroup;
import com.zalviren.tir.model.types.TypeNode;
import com.zalviren.tir.utils.TypeUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;

import io.sentry.event.Event;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.aspectj.lang.Aspects;

public class CombinerUtil {
    /**
     * Casts to QualifiedName, so a plain SimpleName throws ClassCastException; for an import name
     * such as java.util.List it returns List.
     */
    private static String simpleNameOf(Name name) {
        return ((QualifiedName) name).getName().getIdentifier();
    }

    /**
     * Asks `ordering` for the element of `currentList` that `toInsert` should follow (compared
     * through `keyFn`), queues `precedes` after it in the rewrite, and records `toInsert` at the
     * matching index of `currentList`. The caller's list is updated so that later calls with the
     * same list see this insertion even though the rewrite has not been applied. In every call in
     * this class `toInsert` and `precedes` are the same node.
     */
    private static <T extends ASTNode> void insertSorted(
            MethodSet<T>     ordering,
            ListRewrite      listRewrite,
            TextEditGroup    editGroup,
            T                toInsert,
            T                precedes,
            List<T>          currentList,
            Function<T, String> keyFn
            ) {
        Optional<T> predecessor = ordering.findPredecessor(toInsert, currentList, keyFn);
        if (predecessor.isPresent()) {
            T previous = predecessor.get();
            // Placed right after the predecessor, so repeated inserts with the same predecessor
            // end up in reverse order of insertion within `currentList`.
            currentList.add(currentList.indexOf(previous) + 1, toInsert);
            listRewrite.insertAfter(precedes, previous, editGroup);
        } else {
            if (currentList.isEmpty()) {
                listRewrite.insertFirst(precedes, editGroup);
            } else {
                // The current head is read before the add below; adding first would make the new
                // node its own anchor.
                listRewrite.insertBefore(precedes, currentList.get(0), editGroup);
            }
            currentList.add(0, toInsert);
        }
    }

    /**
     * Queues each import from `sourceImports` into `root` in sorted position and returns the ones
     * that would clash with an existing import of the same simple name. Imports from the package
     * of `root` and exact duplicates are dropped silently. The static and non-static lists are
     * kept separately, and each insert goes into the matching list, so a duplicate later in
     * `sourceImports` is also skipped.
     */
    public static List<ImportDeclaration> addImportsAndGetConflicts(
            ASTRewrite rewrite,
            CompilationUnit root,
            List<ImportDeclaration> sourceImports,
            TextEditGroup editGroup
            ) {
            final ListRewrite rootImports = rewrite.getListRewrite(root, CompilationUnit.IMPORTS_PROPERTY);

        // Split the existing imports into normal and static ones
        List<ImportDeclaration> existingImports = rootImports.getRewrittenList();
        // getRewrittenList includes imports already queued on this rewrite, so repeated calls on
        // one rewrite see each other's inserts.
        List<ImportDeclaration> normalImports = existingImports.stream()
            .filter(i -> !i.isStatic())
            .collect(Collectors.toList());
        List<ImportDeclaration> statics = 
            existingImports.stream()
                .filter(i -> i.isStatic())
                .collect(Collectors.toList());

        PackageDeclaration pack = root.getPackage();

        List<ImportDeclaration> conflictingImports = new ArrayList<>();

        // Example: with existing import java.util.List, a source import java.awt.List is returned
        // as a conflict, while another java.util.List is skipped as a duplicate.
        for (ImportDeclaration toConsiderInserting: sourceImports) {
            // Ignore unnecessary imports from the same package
            if (pack != null &&
                ((QualifiedName)toConsiderInserting.getName()).getQualifier().toString().equals(pack.getName().toString())) continue;

            // Does an existing import of the same kind use the same simple name for a different type?
            if ((toConsiderInserting.isStatic() ? statics : normalImports).stream().anyMatch(i -> {
                Name iName   = i.getName();
                Name tciName = toConsiderInserting.getName();
                // Same simple name but a different full name counts as a conflict; the
                // identical-name case falls through to the duplicate check below.
                return simpleNameOf(iName).equals(simpleNameOf(tciName)) &&
                    !iName.getFullyQualifiedName().equals(tciName.getFullyQualifiedName());
            })) {
              conflictingImports.add(toConsiderInserting);
              continue;
            }

            // Is an exactly identical import already present in this file, or inserted by this loop?
            if ((toConsiderInserting.isStatic() ? statics : normalImports).stream().anyMatch(
                    i -> i.getName().toString().equals(toConsiderInserting.getName().toString()) &&
                         i.isStatic() == toConsiderInserting.isStatic())) {
                continue;
            }

            // Sorted by full name among imports of the same kind; with no predecessor and an empty
            // list of that kind, the import is queued at the very head of the import list.
            insertSorted(
                    new DefaultPredecessorFinder(),
                    rootImports,
                    null,
                    toConsiderInserting,
                    toConsiderInserting,
                    toConsiderInserting.isStatic() ? statics : normalImports,
                    i -> i.getName().getFullyQualifiedName());
        }
        return conflictingImports;
    }
    /** 
    * Checks if the supplied name is used by any method in `allMethods`.
    * If it is, a number is appended until a unique name has been found.
    */
    public static void uniquifyMethodName(
            ASTRewrite rewrite,
            TextEditGroup editGroup,
            MethodDeclaration member,
            List<MethodDeclaration> allMethods) {
        // Each test streams over all of `allMethods`, so the cost grows with the number of
        // candidates tried times the number of methods.
        Predicate<String> isTaken =
            name -> allMethods.stream()
                                .map(MethodDeclaration::getName)
                                .map(SimpleName::getIdentifier)
                                .anyMatch(name::equals);
        SimpleName name = member.getName();
        String baseName = name.getIdentifier();
        String uniqueName = baseName;
        // Suffixes start at 2: if "test" and "test2" are both taken, the loop settles on "test3".
        int i = 2;
        while (isTaken.test(uniqueName)) {
            uniqueName = baseName + i;
            ++i;
        }
        if (!uniqueName.equals(baseName)) {
            AST ast = member.getAST();
            // The name is changed directly on the node rather than recorded through the rewrite.
            member.setName(ast.newSimpleName(uniqueName));
        }
    }

    /** 
     * Removes the Javadoc of `newMethod` and inserts it into `member` via `rewrite`, at the
     * position chosen by `sortedMethods` among `currentMethods`.
     */
    public static void insertMethodSorted(
            ASTRewrite rewrite,
            TextEditGroup editGroup,
            TypeDeclaration member,
            List<MethodDeclaration> currentMethods,
            MethodDeclaration newMethod,
            String newName,
            boolean immediatelyAfter,
            MethodSet<MethodDeclaration> sortedMethods) {
        // The Javadoc is cleared on the node itself before it is queued, so the inserted method
        // carries none.
        newMethod.setJavadoc(null);
        // Methods are ordered by simple identifier, and `currentMethods` is updated in place by
        // insertSorted so that later calls see this method.
        insertSorted(
            sortedMethods,
            rewrite.getListRewrite(member, TypeDeclaration.BODY_DECLARATIONS_PROPERTY),
            null,
            newMethod,
            newMethod,
            currentMethods,
            m -> m.getName().getIdentifier());
     }

    /**
     * Visits `node` with a {@link NameReplacer} for each import, pairing the
     * simple name of the import with its qualified name.
     *
     * @param imports all import declarations in this file
     * @param rewrite AST rewriting context to track changes
     * @param node AST tree in which to descend and recognize references
     */
    public static void renameImportReferences(
            List<ImportDeclaration> imports,
            ASTRewrite rewrite,
            ASTNode node) {
        // Each import gets its own full traversal of `node`, so the work is the number of imports
        // times the size of the tree.
        for (ImportDeclaration ib: imports) {
            // A `SimpleName` to replace uses of an identifier with.
            SimpleName effectiveName = ((QualifiedName) ib.getName()).getName();
            Name qualifiedName = ib.getName();
            node.accept(new NameReplacer(rewrite, effectiveName, qualifiedName));
        }
    }

    /**
     * Copies the fields of `newSource` whose names are not yet declared in
     * `target` into `target`, placing them at the start of its body.
     */
    public static void copyMissingFields(
            ASTRewrite astRewrite,
            TypeDeclaration target,
            TypeDeclaration newSource
            ) {
        // Tracks the last declaration queued by this call so copied fields keep the source order:
        // the first goes to the head of the body and each later one right after the previous one.
        FieldDeclaration lastField = null;
        for (FieldDeclaration currentField: newSource.getFields()) {
            // Clone relevant fields
            List<VariableDeclarationFragment> relevantFragments =
                    ((List<VariableDeclarationFragment>) currentField.fragments()).stream()

                    // Avoid copying fields that exist
                    .filter(
                            frag -> {
                                String fieldName = frag.getName().toString();
                                // Checked against the rewritten body, which includes fields queued
                                // earlier in this loop, so a name declared twice in `newSource` is
                                // copied only once.
                                return
                                    ((List<ASTNode>) astRewrite.getListRewrite(target, TypeDeclaration.BODY_DECLARATIONS_PROPERTY).getRewrittenList()).stream()
                                        .filter(field -> field instanceof FieldDeclaration)
                                        .map(field -> (FieldDeclaration) field)
                                        .flatMap(field -> ((List<VariableDeclarationFragment>) field.fragments()).stream())
                                        .map(VariableDeclaration::getName)
                                        .map(SimpleName::getIdentifier)
                                        .noneMatch(fieldName::equals);
                            })

                    // Copy remaining fields
                    .map(frag -> (VariableDeclarationFragment) ASTNode.copySubtree(target.getAST(), frag))
                    .collect(Collectors.toList());

            // Reconstruct the field declaration itself
            if (!relevantFragments.isEmpty()) {
                // The copy keeps the modifiers and type of the source declaration, and its
                // fragments are swapped for the filtered copies. Example: source `int a, b;` with
                // `a` already in `target` yields `int b;`.
                FieldDeclaration newField = (FieldDeclaration) ASTNode.copySubtree(target.getAST(), currentField);
                newField.fragments().clear();
                newField.fragments().addAll(relevantFragments);

                // Insert it into `target`
                ListRewrite bodyRewrite = astRewrite.getListRewrite(target, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
                if (lastField == null) // If this is the first field...
                    bodyRewrite.insertFirst(newField, null); // Insert at head
                else // ... otherwise ...
                    bodyRewrite.insertAfter(newField, lastField, null); // Insert after last field
                lastField = newField;
            }
        }

    }

    public interface AnnotationCombiner {
        void combine(Annotation from, Annotation to);
    }

    /**
     * Keeps only the annotation entries of a modifier list and casts them.
     */
    private static Stream<Annotation> annotationsOf(List<IExtendedModifier> modifiers) {
        return modifiers.stream()
            .filter(IExtendedModifier::isAnnotation)
            .map(Annotation.class::cast);
    }


    /**
     * Removes from `rewrite` every annotation whose type name matches the type
     * name of `annotation` according to `excludedAnnotations`, and returns the
     * removed type names.
     */
    private static List<Name> removeMatchingAnnotations(
            ListRewrite rewrite,
            Annotation annotation,
            BiPredicate<String, String> excludedAnnotations
            ) {
        // The predicate is called as (name of `annotation`, name already present), the reverse of
        // the order used in the exclusion check of mergeAnnotations.
        List<Name> removedNames = new ArrayList<>();
        String name = annotation.getTypeName().getFullyQualifiedName();

        for (IExtendedModifier modifier: (List<IExtendedModifier>) rewrite.getRewrittenList()) {
            if (modifier instanceof Annotation) {
                Annotation modifierAnnotation = (Annotation) modifier;
                Name existingName = modifierAnnotation.getTypeName();
                if (excludedAnnotations.test(name, existingName.getFullyQualifiedName())) {
                    removedNames.add(existingName);
                    // Removal is only queued; the returned names tell the caller which target
                    // annotations were dropped.
                    rewrite.remove(modifierAnnotation, null);
                }
            }
        }

        return removedNames;
    }

    /**
     * Copies the annotations of `source` that `target` lacks into `target`.
     * A source annotation that an existing target annotation matches according
     * to `excludedAnnotations` is not copied and its type name is returned;
     * when one is copied, the target annotations it matches are removed and
     * their type names returned. Annotations present on both are passed to
     * `zipper`, if one is given.
     */
    public static List<Name> mergeAnnotations(
            ASTRewrite rewrite,
            TypeDeclaration target,
            TypeDeclaration source,
            BiPredicate<String, String> excludedAnnotations,
            AnnotationCombiner zipper
            ) {
        // Collects the type names of source annotations that were not copied and of target
        // annotations removed in favour of a copy.
        List<Name> mergedAwayNames = new ArrayList<>();

        ListRewrite listRewrite     = rewrite.getListRewrite(target, TypeDeclaration.MODIFIERS2_PROPERTY);
        List<IExtendedModifier> targetModifiers = listRewrite.getRewrittenList();


        // Keyed by full type name and built once, so copies added in the loop are not in this map;
        // two target annotations with the same type name make toMap throw IllegalStateException.
        Map<String, Annotation> targetAnnotations =
            annotationsOf(targetModifiers)
                .collect(Collectors.toMap(name -> name.getTypeName().getFullyQualifiedName(), a -> a));

        ASTNode previousCopy = null;
        AST ast = target.getAST();
        // Source annotations are matched to target ones by exact full type name; only unmatched
        // ones reach the exclusion test.
        Stream<Annotation> sourceAnnotations = annotationsOf(source.modifiers());
        for (Annotation sourceAnnotation : sourceAnnotations.collect(Collectors.toList())) {
            // if the target has an annotation of the same type
            Annotation targetAnnotation = targetAnnotations.get(sourceAnnotation.getTypeName().getFullyQualifiedName());
            if (targetAnnotation == null) {
                String sourceName = sourceAnnotation.getTypeName().getFullyQualifiedName();
                // copy it only if no existing target annotation excludes it
                if (annotationsOf(targetModifiers)
                        .map(Annotation::getTypeName)
                        .map(Name::getFullyQualifiedName)
                        .noneMatch(existingName -> excludedAnnotations.test(existingName, sourceName))) {
                    // Copies are queued at the head of the modifier list in source order, ahead of
                    // the existing target modifiers.
                    ASTNode copy = ASTNode.copySubtree(ast, sourceAnnotation);
                    // if it's the very first annotation, special case
                    if (previousCopy == null) {
                        // ... insert at the start
                        listRewrite.insertFirst(copy, null);
                    } else {
                        // ... otherwise insert after the previous annotation
                        listRewrite.insertAfter(copy, previousCopy, null);
                    }
                    previousCopy = copy;
                    // After a copy, target annotations that the copied one matches through
                    // `excludedAnnotations` are queued for removal.
                    mergedAwayNames.addAll(removeMatchingAnnotations(listRewrite, sourceAnnotation, excludedAnnotations));
                } else {
                    mergedAwayNames.add(sourceAnnotation.getTypeName());
                }
            } else {
                // Without a `zipper`, annotations found on both sides are left as they are.
                if (zipper != null) {
                    zipper.combine(sourceAnnotation, targetAnnotation);
                }
            }
        }

        return mergedAwayNames;
    }

    /**
     * Returns true when every statement is an empty statement or a call whose method name starts
     * with "assert", e.g. `assertEquals(a, b);`. An empty body yields true because allMatch holds
     * on an empty stream; a method without a body fails on getBody().
     */
    public static boolean containsOnlyAssertions(MethodDeclaration member) {
        List<Statement> statements = member.getBody().statements();
        return statements.stream()
            .allMatch(
                statement ->
                    statement instanceof EmptyStatement ||
                    statement instanceof ExpressionStatement &&
                    ((ExpressionStatement) statement).getExpression() instanceof MethodInvocation &&
                    ((MethodInvocation) ((ExpressionStatement) statement).getExpression()).getName().getIdentifier().startsWith("assert"));
    }

    /**
     * Adds all non-empty statements from `member` to the end of `newMember`.
     * Writing through the `rewrite` interface.
     */
    public static void appendNonEmptyStatements(
            ASTRewrite rewrite,
            MethodDeclaration member,
            MethodDeclaration newMember
            ) {
        // Statements of `member` are queued into the body of `newMember` after whatever that body
        // already holds, in their original order.
        ListRewrite newBody = rewrite.getListRewrite(newMember.getBody(), Block.STATEMENTS_PROPERTY);
        List<Statement> newStatements = member.getBody().statements();
        Consumer<ASTNode> insertHead =
            node -> {
                // The anchor is the last statement of `newMember`'s body as rewritten, including
                // statements queued through the rewrite, so the order is kept.
                List<Statement> currentStatements = newBody.getRewrittenList();
                if (currentStatements.isEmpty())
                  newBody.insertFirst(node, null);
                else
                  newBody.insertAfter(node, currentStatements.get(currentStatements.size() - 1), null);
            };

        // Empty statements (lone semicolons) are not carried over.
        newStatements.stream()
               .filter(node -> !(node instanceof EmptyStatement))
               .forEach(insertHead);
    }

    public List<Throwable> throwables;

    public LocalVariableRecord localVariableRecord;

    /**
     * Stores the given list and record references as they are.
     */
    public CombinerUtil(List<Throwable> throwables, LocalVariableRecord localVariableRecord) {
        this.throwables = throwables;
        this.localVariableRecord = localVariableRecord;
    }

    /**
     * `properties` is read as key, value pairs: ("a", "1", "b", "2") gives a → 1 and b → 2; an odd
     * count throws IllegalArgumentException. The snapshot is stamped with the current time.
     */
    public static Snapshot createEvent(int tag, String label, String... properties) {
        if (properties.length % 2 != 0) throw new IllegalArgumentException();
        Map<String, String> propertyMap = EventProperties.newPropertyMap();
        for (int i = 0; i < properties.length; i += 2) {
            propertyMap.put(properties[i], properties[i + 1]);
        }
        return new Snapshot(tag, label, propertyMap, Instant.now());
    }

    /**
     * Builds an HTML anchor whose target is a custom reference prefix followed by the escaped full
     * name and whose text is the escaped short name, so markup characters in either cannot break
     * the anchor.
     */
    public static String methodLink(String name) {
        String escaped = StringEscapeUtils.escapeHtml4(name);
        String shortName = ReferenceNames.shortMethodName(name);
        String shortNameEscaped = StringEscapeUtils.escapeHtml4(shortName);
        return MessageFormat.format("<a href=\"{0}\">{1}</a>", "diffblue-method-reference:" + escaped, shortNameEscaped);
    }

    /**
     * Same construction as methodLink, using the short class name as the visible text.
     */
    public static String classLink(String name) {
        String escaped = StringEscapeUtils.escapeHtml4(name);
        String shortName = ReferenceNames.shortClassName(name);
        String shortNameEscaped = StringEscapeUtils.escapeHtml4(shortName);
        return MessageFormat.format("<a href=\"{0}\">{1}</a>", "diffblue-class-reference:" + escaped, shortNameEscaped);
    }

    /**
     * A Cancellable is cancelled directly and then, like every other non-null argument, passed to
     * the cancellation aspect; null arguments are skipped.
     */
    public static void cancelAll(Object... potentials) {
        for (Object potential : potentials) {
            if (potential instanceof Cancellable) {
                ((Cancellable) potential).cancel();
            }
            if (potential != null) {
                Aspects.aspectOf(CancelAspect.class).cancel(potential);
            }
        }
    }

    /**
     * Requires a non-empty string; an empty one throws StringIndexOutOfBoundsException.
     */
    public static String lowerFirst(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Requires a non-empty string, as lowerFirst does.
     */
    public static String upperFirst(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Lowers a leading run of capitals but leaves the last capital before the first lowercase
     * letter, which starts the next word. Examples: "URLConnection" finds 'o' at index 4 and gives
     * "url" + "Connection"; "Foo" gives "foo"; "foo" is returned unchanged; "URL" has no lowercase
     * letter and becomes "url".
     */
    public static String decapitalizeAcronym(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (Character.isLowerCase(name.charAt(i))) {
                if (i == 0) {
                    return name;
                }
                if (i == 1) {
                    return lowerFirst(name);
                }
                return name.substring(0, i - 1).toLowerCase() + name.substring(i - 1);
            }
        }
        return name.toLowerCase();
    }

    /**
     * Only a JSON object is accepted at the top level; an array or primitive makes getAsJsonObject
     * throw IllegalStateException, and malformed text makes the parser throw.
     */
    public static String prettyJson(String input) {
        GsonBuilder builder = new GsonBuilder().setPrettyPrinting();
        Gson gson = builder.create();
        JsonElement parsed = JsonParser.parseString(input);
        return gson.toJson(parsed.getAsJsonObject());
    }

    /**
     * Removes entries whose expiration lies before now; entries without an expiration are kept.
     * Removal goes through the iterator so the list can be changed while it is being walked.
     */
    private static void removeExpired(List<UpdateInfo> infos) {
        Date now = new Date();
        Iterator<UpdateInfo> it = infos.iterator();
        while (it.hasNext()) {
            UpdateInfo next = it.next();
            if (next.Expiration != null && next.Expiration.before(now)) {
                it.remove();
            }
        }
    }

    /**
     * The address comes from a system property with a built-in default; a malformed value throws
     * MalformedURLException before any fetch.
     */
    public static void fetchUpdates(List<UpdateInfo> whitelistUpdates) throws MalformedURLException {
        // The system property points a run at another copy of the list, e.g. a file on this machine.
        fetchUpdatesFrom(new URL(System.getProperty("com.zalviren.cover.updates.url",
                "https://release.updates.example/cover-client-updates.json")), whitelistUpdates);
    }

    /**
     * Drops expired entries from `whitelistUpdates`, reads an array of entries from `url`, removes
     * those already present (by equals) and those expired, and appends the rest. Caching is
     * disabled so each call reads the current list, and any failure is rethrown unchecked through
     * rethrow.
     */
    private static void fetchUpdatesFrom(URL url, List<UpdateInfo> whitelistUpdates) {
        try {
            removeExpired(whitelistUpdates);
            ObjectMapper mapper = new ObjectMapper();
            UpdateInfo[] infos;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            connection.connect();
            try (InputStream stream = connection.getInputStream()) {
                infos = mapper.readValue(stream, UpdateInfo[].class);
            }
            List<UpdateInfo> fetched = new ArrayList<>();
            Collections.addAll(fetched, infos);
            fetched.removeAll(whitelistUpdates);
            removeExpired(fetched);
            whitelistUpdates.addAll(fetched);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static int randomBucket(String name, int count, int bucketOffset, int maxJitter, boolean shuffle) {
        // A new Random per call, so results differ between calls with the same arguments.
        Random random = new Random();
        /* Bucket from the name's hash plus random jitter, modulo a random bound. */
        int bucketNumber = Math.abs((name.hashCode() + random.nextInt(Math.max(1, maxJitter))) % (1 + random.nextInt(count + 1)));
        return adjustLimit(bucketNumber - bucketOffset);
    }

    /**
     * Maps a raw limit to a return code: negative gives -2; zero gives -1 when the settings make
     * limits unlimited by default, else 0; a positive value gives -1 when the settings mark index
     * limit - 1 as unlimited, else the value itself. Example: limit 3 asks isUnlimitedAt(2).
     */
    public static int adjustLimit(int limit) {
        if (limit < 0) {
            return -2;
        } else if (limit == 0) {
            if (LimitSettings.getInstance().isUnlimitedByDefault()) {
                return -1;
            } else {
                return 0;
            }
        }
        if (LimitSettings.getInstance().isUnlimitedAt(limit - 1)) {
            return -1;
        }
        return limit;
    }

    /**
     * Either argument 0 gives 0; with equal signs the smaller value wins, with mixed signs the
     * positive one. Examples: (3, 5) → 3, (-3, -5) → -5, (-3, 5) → 5.
     */
    public static int smallestNonZero(int a, int b) {
        if (a == 0 || b == 0) return 0;
        if ((a > 0) == (b > 0)) {
            return Math.min(a, b);
        } else {
            return Math.max(a, b);
        }
    }

    /**
     * Only ASCII letters are rotated, each by 13 within its own case; every other character passes
     * through unchanged, so applying it twice restores the input.
     */
    public static String rot13(String string) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char character = string.charAt(i);
            if ((character >= 'a' && character <= 'm') || (character >= 'A' && character <= 'M')) {
                character += 13;
            } else if ((character >= 'n' && character <= 'z') || (character >= 'N' && character <= 'Z')) {
                character -= 13;
            }
            result.append(character);
        }
        return result.toString();
    }

    public static String rot13Utf8(byte[] bytes) {
        // Decodes the bytes as UTF-8 before rotating them.
        return rot13(new String(bytes, StandardCharsets.UTF_8));
    }

    public static int workerCount() {
        // Half the available processors, never below 1: 8 gives 4, 3 gives 1.
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    }

    /**
     * Opens `url` in the system browser. If that fails, a notification is
     * shown in `project`.
     */
    public static void openBrowser(String url, Project project) {
        // Only IOException and URISyntaxException lead to the notification; other exceptions from
        // the desktop call propagate to the caller.
        try {
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(new URI(url));
        } catch (IOException | URISyntaxException exception) {
            NotificationPresenter presenter = new NotificationPresenter(project);

            presenter.showNotification(
                    Messages.notification_cannot_open_browser_title,
                    Messages.notification_cannot_open_browser_message
                    );
        }
    }

    /** Replace the system line separator with "\n" */
    public static String normalizeNewlines(String string) {
            // On a system whose separator is "\r\n", every "\r\n" becomes "\n"; where the
            // separator is already "\n", the string comes back unchanged.
            final String separator = System.lineSeparator();
            return string.replace(separator, "\n");
        }


    /**
     * Creates an {@link ApiContext} for the project and module of `methodTarget`.
     */
    public static ApiContext createPluginContext(MethodTarget methodTarget) {
        // The project and module are both resolved from the target, and get() on the module result
        // must yield a value.
        ProjectResolver projectResolver = new ProjectResolver();
        Project project = projectResolver.resolveProject(methodTarget);
        com.intellij.openapi.module.Module ijModule = projectResolver.resolveModule(methodTarget).get();
        return new PluginContextImpl(project, ijModule);
    }

    public static void mailEvent(Event event) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The event is serialized to JSON, query-encoded and substituted as argument {0} of
            // the message pattern to form a mailto URI for the default mail client; any failure is
            // rethrown unchecked.
            final String json = mapper.writeValueAsString(event);
            final String encodedJson =
                    org.apache.commons.httpclient.util.URIUtil.encodeQuery(
                            json);
            final URI mailtoUri  =
                    URI.create(
                            MessageFormat.format(
                                    Messages.mailto_url_pattern,
                                    encodedJson));

            // Open the default mail client with the prepared mailto: URI
            Desktop desktop = Desktop.getDesktop();
            desktop.mail(mailtoUri);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception propagate without a throws clause, so
     * callers see the original throwable; the declared return type only lets call sites write
     * `throw rethrow(...)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The path is the project's index directory, then two fixed subdirectories, then the target's
     * Name.
     */
    public static java.nio.file.Path indexPluginPath(MethodTarget methodTarget) {
        ProjectResolver projectResolver = new ProjectResolver();
        Project project = projectResolver.resolveProject(methodTarget);
        PsiDirectory directory = new IndexDirectoryProvider(project).getDirectory();
        java.nio.file.Path p =
            java.nio.file.Paths.get(
                    directory.getVirtualFile().getPath());
        return p
              .resolve(".diffblue")
              .resolve("index-plugin")
              .resolve(methodTarget.Name);
    }

    /**
     * Returns the version of this IntelliJ plugin.
     */
    public static String pluginVersion() {
        // Looks the plugin up by its fixed identifier and returns its full version string, build
        // suffix included.
        IdeaPluginDescriptor coverPlugin = PluginManager.getPlugin(PluginId.getId("com.zalviren.intellij.cover.plugin"));
        return coverPlugin.getVersion();
    }

    /**
     * Returns the URL of the plugin's user manual.
     */
    public static String userManualUrl() {
        // The stripped plugin version fills {0} of the path pattern, and the result is joined to
        // the base with a slash.
        String PLUGIN_USER_MANUAL_ROOT = "cover/{0}/user-manual/";
        String DOCUMENTATION_BASE_URL = "https://docs.vendor.example";
        String pluginVersion = pluginDocVersion();
        String userManualPath = MessageFormat.format(PLUGIN_USER_MANUAL_ROOT, pluginVersion);
        return MessageFormat.format("{0}/{1}", DOCUMENTATION_BASE_URL, userManualPath);
    }

    /**
     * Returns the URL of the plugin's EULA.
     */
    public static String eulaUrl() {
        // The stripped plugin version fills {0} of the pattern.
        String EULA_URL_PATTERN = "https://docs.vendor.example/cover/{0}/user-manual/topics/legal/eula.html";
        String pluginVersion = pluginDocVersion();
        return MessageFormat.format(EULA_URL_PATTERN, pluginVersion);
    }

    /**
     * Returns the URL of the plugin's privacy notice.
     */
    public static String privacyNoticeUrl() {
        // Built the same way as eulaUrl, from a different fixed pattern.
        String PRIVACY_NOTICE_URL_PATTERN = "https://docs.vendor.example/cover/{0}/user-manual/topics/legal/privacy-notice.html";
        String pluginVersion = pluginDocVersion();
        return MessageFormat.format(PRIVACY_NOTICE_URL_PATTERN, pluginVersion);
    }

    private static String pluginDocVersion() {
        // Same identifier as pluginVersion, but looked up through PluginManagerCore, and the build
        // suffix is removed.
        IdeaPluginDescriptor coverPlugin = PluginManagerCore.getPlugin(PluginId.getId("com.zalviren.intellij.cover.plugin"));
        return stripBuildSuffix(coverPlugin.getVersion());
    }

    private static String stripBuildSuffix(String s) {
        // Keeps the text before the first hyphen: "1.2.3-45" gives "1.2.3", and a version without
        // a hyphen is returned whole.
        return s.split("-")[0];
    }

    /**
     * Get the time that has elapsed since `start`, a `System.nanoTime` value.
     * Result is a decimal number of seconds.
     */
    public static double elapsedSeconds(long start) {
        // Divides the nanosecond difference by 10^9; a start 1,500,000,000 ns ago gives 1.5.
        return ((double) System.nanoTime() - start) / 1_000_000_000.0;
    }

    /** Tests if `subType` is among the related types of `superType`. */
    public static boolean containsTypeNode(TypeNode superType, TypeNode subType) {
        // Membership is decided by contains on the collection returned by TypeUtils.relatedTypes,
        // so it depends on TypeNode equality.
        return TypeUtils.relatedTypes(superType).contains(subType);
    }
}
