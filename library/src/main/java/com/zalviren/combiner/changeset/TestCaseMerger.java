/*
 * Merges change sets of code generation commands into one test class source. addChangeSet and
 * removeChangeSet only queue sets and mark the result stale. getSource and getClassName then call
 * rewriteSource, which starts a fresh ASTRewrite and document from the initially parsed source and
 * replays every pending set through applyCommand. It then merges the collected class annotations
 * and fields via TestClassRewriter and applies the resulting text edit. Imports, fields and class
 * annotations gathered while commands run are shared state that each replay clears afterwards.
 * drainAddedMethods hands out test method names added since the previous drain, and later replays
 * filter those names out.
 */
package com.zalviren.combiner.changeset;

import com.zalviren.combiner.ast.AstEditor;
import com.zalviren.combiner.ast.SourceParser;
import com.zalviren.combiner.ast.TypeNameCollector;
import com.zalviren.combiner.ordering.MethodSet;
import com.zalviren.combiner.command.BasicCodeGenerationLocation;
import com.zalviren.combiner.command.CodeGenerationCommand;
import com.zalviren.cover.commons.adt.ListUtils;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Comment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IExtendedModifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Javadoc;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Statement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TryStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IDocument;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class TestCaseMerger {
  /**
   * Passed to TestClassRewriter both when merging each test method and when merging the whole
   * class.
   */
  private final MethodSet<MethodDeclaration> methodSource;
  private final Configuration configuration;
  private final SourceParser parser;
  /**
   * Every rewriteSource builds its document from this text, so each replay starts from the
   * original source rather than from the previous result.
   */
  private String source;
  /**
   * Parsed once. Rewrites record changes against it, and reads such as getMainType and
   * getPackageName go through the current rewrite.
   */
  private final CompilationUnit unit;
  private final AST ast;
  /**
   * Replaced on every rewriteSource so edits from an earlier replay are not applied twice.
   */
  private ASTRewrite rewrite;

  /**
   * Imports gathered by IMPORT and STATIC_IMPORT commands, handed to mergeMethod for later
   * TEST_METHOD commands in the same replay.
   */
  private Set<ImportDeclaration> imports = new LinkedHashSet<>();
  // Fields are kept in insertion order; each new field goes after the last inserted one
  private List<FieldDeclaration> fields = new ArrayList<>();
  /**
   * Annotations gathered by CLASS_ANNOTATION commands, merged onto the main type once all change
   * sets have been replayed.
   */
  private List<Annotation> classAnnotations = new ArrayList<>();

  private IDocument document;
  /**
   * Starts true with the initial source as the document, so getSource before any change set is
   * added returns that source.
   */
  private boolean upToDate = true;
  /**
   * Replayed in list order. Adding the same set twice makes it replay twice.
   */
  private List<ChangeSet> pendingChangeSets = new LinkedList<>();
  /**
   * Rebuilt on each replay. When two sets yield the same method name, the later set's entry wins.
   */
  private Map<String, ChangeSet> changeSetsByMethod = new LinkedHashMap<>();

  // Names of test methods added since the last drain
  private List<String> addedMethods = new ArrayList<>();
  // Names already drained, which a later replay of their change sets does not add again
  private Set<String> drainedMethods = new LinkedHashSet<>();

  /**
   * The initial source is parsed once here. Change sets only ever add to this unit through a
   * rewrite.
   */
  public TestCaseMerger(
      MethodSet<MethodDeclaration> methodSource, Configuration configuration, String source) {
    this.methodSource = methodSource;
    this.configuration = configuration;
    this.parser = new SourceParser();
    this.source = source;
    this.document = new Document(source);
    this.unit = parser.parse(ASTParser.K_COMPILATION_UNIT, source, CompilationUnit.class);
    this.ast = unit.getAST();
    this.rewrite = ASTRewrite.create(this.ast);
  }

  /**
   * Starts from an empty source, so the unit has no types and a CLASS command has to supply the
   * test class.
   */
  public TestCaseMerger(
      MethodSet<MethodDeclaration> methodSource, Configuration configuration) {
    this(methodSource, configuration, "");
  }

  /**
   * Nothing is applied here; the set only takes effect at the next getSource or getClassName.
   */
  public final void addChangeSet(ChangeSet changeSet) {
    this.upToDate = false;
    this.pendingChangeSets.add(changeSet);
  }

  /**
   * Removes every equal entry, not just the first. The result is marked stale only when something
   * was actually removed.
   */
  public final boolean removeChangeSet(ChangeSet changeSet) {
    boolean removed = this.pendingChangeSets.removeIf(changeSet::equals);
    if (removed) {
      this.upToDate = false;
    }
    return removed;
  }

  /**
   * Applies the set's commands in order. Only TEST_METHOD commands that get merged return a name,
   * so the names are exactly the test methods this set contributes.
   */
  private void collectMethodNames(ChangeSet changeSet) {
    List<String> names =
        changeSet
            .changes
            .stream()
            .map(this::applyCommand)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    assert !names.isEmpty()
        : "Change set must contain at least one test method";
    this.addedMethods.addAll(names);
    names.forEach(name -> this.changeSetsByMethod.put(name, changeSet));
  }

  /**
   * Applies one command to the current rewrite or to the shared collections. Returns the merged
   * test method's name for TEST_METHOD, and null for every other kind or for a skipped TestNG mock
   * method.
   */
  private String applyCommand(CodeGenerationCommand command) {
    assert command.location instanceof BasicCodeGenerationLocation :
        "Unexpected location type " + command.location.getClass();

    switch ((BasicCodeGenerationLocation) command.location) {
      case CLASS:
        String newTypes = command.content;
        // The check is against the originally parsed unit, so the class content is only used when
        // the starting source declared no types; otherwise CLASS is ignored.
        if (unit.types().isEmpty()) {
          // Nodes from another AST have to be copied into this unit's AST before a rewrite can
          // insert them.
          CompilationUnit typesUnit =
              AstEditor.copyNode(ast, parser.parse(ASTParser.K_COMPILATION_UNIT, newTypes,
                  CompilationUnit.class));

          // Copy imports
          ListRewrite importsRewrite = rewrite.getListRewrite(unit,
              CompilationUnit.IMPORTS_PROPERTY);
          for (ImportDeclaration importDeclaration
              : (List<ImportDeclaration>) typesUnit.imports()) {
            importsRewrite.insertLast(importDeclaration, null);
          }

          // Set the package where necessary
          PackageDeclaration newPackage = typesUnit.getPackage();
          // The package is only replaced when the class content declares one.
          if (newPackage != null) {
            rewrite.set(unit, CompilationUnit.PACKAGE_PROPERTY, newPackage, null);
          }

          // Copy top-level types
          ListRewrite typesRewrite =
              rewrite.getListRewrite(unit, CompilationUnit.TYPES_PROPERTY);
          assert typesUnit.types().size() == 1 :
              "Test compilation units must contain exactly one type declaration";
          assert typesUnit.types().get(0) instanceof TypeDeclaration :
              "Test compilation unit type declarations must be classes";
          typesRewrite.insertLast((AbstractTypeDeclaration) typesUnit.types().get(0), null);
        }
        break;
      case IMPORT:
        // The content is a dotted name, and only the declarations returned by
        // collectConflictingImports enter the shared import set.
        String newImport = command.content;
        ImportDeclaration importDeclaration =
            ast.newImportDeclaration();
        importDeclaration.setName(ast
            .newName(newImport));
        imports.addAll(AstEditor.collectConflictingImports(rewrite, unit,
            Collections.singletonList(importDeclaration), null));
        break;
      case STATIC_IMPORT:
        String newStaticImport = command.content;
        ImportDeclaration staticImportDeclaration =
            ast.newImportDeclaration();
        // E.g. "org.junit.Assert.*" becomes the name org.junit.Assert with on-demand set, while
        // "org.junit.Assert.assertEquals" keeps its name and is not on-demand.
        staticImportDeclaration.setName(
            ast.newName(newStaticImport.replace(".*", ""))); // Name can't include wildcard
        staticImportDeclaration.setStatic(true);
        staticImportDeclaration.setOnDemand(newStaticImport.endsWith(".*"));
        imports.addAll(AstEditor.collectConflictingImports(rewrite, unit,
            Collections.singletonList(staticImportDeclaration), null));
        break;
      case CLASS_ANNOTATION:
        String newAnnotation = command.content;
        // A bare annotation can't be parsed alone, so it is prefixed to a dummy class, e.g.
        // "@RunWith(X.class) class Dummy {}". Only the annotation modifiers of that class are
        // kept.
        CompilationUnit annotationUnit =
            parser.parse(ASTParser.K_COMPILATION_UNIT, newAnnotation + " class Dummy {}",
                CompilationUnit.class);
        TypeDeclaration annotatedDummy =
            (TypeDeclaration) AstEditor.copyNode(ast, annotationUnit).types().get(0);
        for (IExtendedModifier modifier : (List<IExtendedModifier>) annotatedDummy.modifiers()) {
          if (modifier.isAnnotation()) {
            classAnnotations.add((Annotation) modifier);
          }
        }
        break;
      case SUPERCLASS:
        String newSuperclass = command.content;
        // Sets the superclass if none exists yet and accepts a repeat of the same name. A
        // different name ends the merge with a CombinerException.
        TypeDeclaration mainType = getMainType();
        // Check whether there is no superclass yet
        if (mainType.getSuperclassType() == null) {
          rewrite.set(mainType, TypeDeclaration.SUPERCLASS_TYPE_PROPERTY,
              ast.newSimpleType(ast.newName(newSuperclass)), null);
        } else if (!TypeNameCollector.nameOf(mainType.getSuperclassType()).equals(newSuperclass)) {
          throw new CombinerException("Trying to merge classes with incompatible superclasses");
        }
        break;
      case FIELD:
        // Parse the new field into a temporary class declaration
        String newField = command.content;
        // The field text is parsed as class body declarations, then copied into this unit's AST
        // before insertion.
        TypeDeclaration fieldDummy =
            parser.parse(ASTParser.K_CLASS_BODY_DECLARATIONS, newField, TypeDeclaration.class);
        fieldDummy = AstEditor.copyNode(ast, fieldDummy);
        FieldDeclaration[] fieldDeclarations = fieldDummy.getFields();
        assert fieldDeclarations.length == 1 : "Expected class with exactly one field";

        // Insert the new field
        FieldDeclaration insertedField =
            AstEditor.insertField(rewrite, getMainType(), fieldDeclarations[0],
                fields.isEmpty() ? null : fields.get(fields.size() - 1));
        if (insertedField != null) {
          fields.add(insertedField);
        }

        break;
      case TEST_METHOD:
        String newTestMethod = command.content;
        // The method is wrapped in a dummy class so it parses as a compilation unit. All positions
        // and line numbers below index into methodDummySource.
        String methodDummySource = String.format("class Dummy { %s }", newTestMethod);
        CompilationUnit methodDummyUnit =
            parser.parse(ASTParser.K_COMPILATION_UNIT, methodDummySource, CompilationUnit.class);
        TypeDeclaration methodDummy = (TypeDeclaration) methodDummyUnit.types().get(0);
        assert methodDummy.getMethods().length == 1
            : "Expected type containing exactly one method";
        MethodDeclaration testMethodDeclaration = methodDummy.getMethods()[0];

        // Skip a TestNG mock method if the class already has one
        if (testMethodDeclaration.getName().getIdentifier().startsWith("testNGMock") &&
            ((List<?>) rewrite.getListRewrite(getMainType(), TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
            .getRewrittenList()).stream().filter(MethodDeclaration.class::isInstance)
            .map(MethodDeclaration.class::cast).map(MethodDeclaration::getName)
            .map(SimpleName::getIdentifier).anyMatch(name -> name.startsWith("testNGMock"))) {
          return null;
        }

        // mergeMethod gets a copy of the parsed method in this unit's AST. Its result pairs the
        // name to report with, optionally, the declaration whose body receives the original layout
        // and Javadoc.
        Pair<String, Optional<MethodDeclaration>> mergeResult =
            TestClassRewriter
                .mergeMethod(unit, getMainType(), rewrite,
                    AstEditor.copyNode(unit.getAST(), testMethodDeclaration), methodSource,
                    configuration.isEnabled(Feature.JOIN_SIMPLE_TESTS), imports);

        // Collect formatting information in a simple data type
        source:
        if (mergeResult.second.isPresent()) {
          List<LayoutItem> lines = new ArrayList<>();
          Block dummyBlock = (Block) rewrite.get(testMethodDeclaration, MethodDeclaration.BODY_PROPERTY);
          if (dummyBlock.statements().isEmpty()) {
            // No statements to carry over
            break source;
          }
          // Handle try .. catch (.. finally ..)
          boolean needsTry = dummyBlock.statements().get(0) instanceof TryStatement;
          Block innerBlock = needsTry
              ? ((TryStatement) dummyBlock.statements().get(0)).getBody()
              : dummyBlock;
          // startLine and endLine are the lines of the inner block's opening and closing braces.
          // getLineNumber returns -1 for a position outside the unit.
          int startLine = methodDummyUnit.getLineNumber(innerBlock.getStartPosition());
          int endLine = methodDummyUnit.getLineNumber(innerBlock.getStartPosition() + innerBlock.getLength());
          if (startLine == -1) {
            // Can't verify relative position of comments, so we must skip them altogether
            break source;
          }

          // Store the layout of the inserted method
          int last = startLine;
          for (Statement statement : (List<Statement>) innerBlock.statements()) {
            int min = methodDummyUnit.getLineNumber(statement.getStartPosition());
            int max = methodDummyUnit.getLineNumber(statement.getStartPosition() + statement.getLength());
            lines.addAll(ListUtils.repeat(LineKind.EMPTY, min - last - 1));
            lines.add(LineKind.STATEMENT);
            lines.addAll(ListUtils.repeat(LineKind.STATEMENT_CONTINUATION, max - min));
            last = max;
          }
          lines.addAll(ListUtils.repeat(LineKind.EMPTY, endLine - last - 1));
          Javadoc javadoc = null;
          // If several doc comments are present, the last one seen is kept.
          for (Comment comment : (List<Comment>) methodDummyUnit.getCommentList()) {
            int start = comment.getStartPosition();
            if (comment.isDocComment()) {
              javadoc = (Javadoc) comment;
            }
            int l = methodDummyUnit.getLineNumber(start);
            // Comments outside the lines between the inner block's braces are dropped; inside, the
            // comment replaces the layout item at its line.
            if (l > startLine && l < endLine) {
                // The extended length includes the comment's full text, and the index l -
                // startLine - 1 matches the line-to-item mapping built above.
                lines.set(l - startLine - 1, new CommentEntry(methodDummySource
                    .substring(start,
                        start + methodDummyUnit.getExtendedLength(comment))));
            }
          }

          // Find the right insertion point
          Block targetBlock = mergeResult.second.get().getBody();
          if (needsTry) {
            // Find the existing try statement
            TryStatement tryStatement = (TryStatement) targetBlock.statements().get(0);
            targetBlock = tryStatement.getBody();
          }

          // Insert method body according to the layout
          ListRewrite bodyRewrite = rewrite.getListRewrite(targetBlock, Block.STATEMENTS_PROPERTY);
          // A copy of the current statements, taken before any placeholders are inserted, so the
          // iterator walks only the existing statements. Each STATEMENT item is matched to one of
          // them in order.
          Iterator<ASTNode> statementsIterator =
              new ArrayList<ASTNode>(bodyRewrite.getRewrittenList()).iterator();
          // A leading newline placeholder serves as the first anchor, so blank lines or comments
          // before the first statement have something to follow.
          ASTNode previousStatement = rewrite.createStringPlaceholder("\n", ASTNode.TEXT_ELEMENT);
          bodyRewrite.insertFirst(previousStatement, null);
          boolean afterStatement = false;
          // Blank and comment items are inserted after the current anchor. STATEMENT moves the
          // anchor to the next existing statement, and STATEMENT_CONTINUATION does nothing. E.g.
          // STATEMENT followed by a comment inserts a newline after that statement, then the
          // comment after the newline.
          for (LayoutItem statement : lines) {
            Optional<ASTNode> nodeToInsert = statement.getNode(rewrite);
            if (nodeToInsert.isPresent()) {
              if (afterStatement) {
                // The previous line was a statement, so insert a line break
                ASTNode newLine = rewrite.createStringPlaceholder("\n", ASTNode.TEXT_ELEMENT);
                bodyRewrite.insertAfter(newLine, previousStatement, null);
                previousStatement = newLine;
              }
              // Insert the comment or blank line
              bodyRewrite.insertAfter(nodeToInsert.get(), previousStatement, null);
              previousStatement = nodeToInsert.get();
              afterStatement = false;
              continue;
            } else if (statement.shouldAdvance()) {
              // Move on to the next existing statement
              assert statementsIterator.hasNext()
                  : "The statements in the insertion command and the inserted method should match up";
              previousStatement = statementsIterator.next();
              afterStatement = true;
            }
          }

          // Insert Javadoc
          if (javadoc != null) {
            // The text is cut from methodDummySource using the extended range and set as a string
            // placeholder, so it is kept as written.
            String javadocText = methodDummySource.substring(methodDummyUnit
                    .getExtendedStartPosition(javadoc),
                methodDummyUnit.getExtendedStartPosition(javadoc) +
                    methodDummyUnit.getExtendedLength(javadoc));
            rewrite.set(mergeResult.second.get(), MethodDeclaration.JAVADOC_PROPERTY,
              rewrite.createStringPlaceholder(javadocText, ASTNode.JAVADOC),
              null);
          }
        }

        return mergeResult.first;
    }
    // Every kind except TEST_METHOD ends here.
    return null;
  }

  private TypeDeclaration getMainType() {
    // The predicate accepts every type, so this is whatever type findType picks first given the
    // rewrite.
    return AstEditor.findType(unit, rewrite, (type) -> true);
  }

  /**
   * Swapping in a new list keeps the returned list from seeing later additions. Recording the
   * names lets later replays leave them out.
   */
  public final List<String> drainAddedMethods() {
    List<String> drained = addedMethods;
    addedMethods = new ArrayList<>();
    drainedMethods.addAll(drained);
    return drained;
  }

  /**
   * Rebuilds the merged source from scratch. A fresh document and rewrite come first, so the
   * replay starts from the initial source; the shared collections are then cleared after use so a
   * later replay does not add them twice. If applying the edit fails, upToDate stays false and the
   * error surfaces as a RuntimeException.
   */
  private void rewriteSource() {
    this.document = new Document(this.source);
    this.rewrite = ASTRewrite.create(this.ast);

    changeSetsByMethod.clear();
    addedMethods.clear();

    // Replay re-runs every pending set, so addedMethods refills with all their names before
    // drained ones are removed. E.g. after draining set A and adding set B, only B's names remain.
    this.pendingChangeSets.forEach(this::collectMethodNames);
    addedMethods.removeAll(drainedMethods);

    // Annotations must be merged here, after all commands ran, because the list is cleared right
    // after.
    List<Name> rewrittenClassAnnotations =
        AstEditor.mergeAnnotations(rewrite, getMainType(), classAnnotations.stream(),
            TestClassRewriter.importedPairMatcher(unit, rewrite),
            TestClassRewriter.annotationPairComparator(unit, rewrite));
    classAnnotations.clear();

    // Fields are handed over before the list is cleared, since mergeTestClass is their last use.
    TestClassRewriter
        .mergeTestClass(
            unit, getMainType(), rewrite, methodSource,
            configuration.getTestFramework(),
            configuration.isEnabled(Feature.MOCKITO_SESSION),
            rewrittenClassAnnotations,
            fields);
    fields.clear();

    this.imports.clear();
    this.classAnnotations.clear();

    // The rewrite's output is laid out using JavaCore's default options.
    Hashtable<String, String> options = JavaCore.getOptions();
    TextEdit edit = rewrite.rewriteAST(document, options);
    try {
      edit.apply(document);
      this.upToDate = true;
    } catch (BadLocationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Replays pending change sets only when something changed since the last rewrite.
   */
  public final String getSource() {
    if (!this.upToDate) {
      this.rewriteSource();
    }
    return document.get();
  }

  /**
   * Replays first, so the name reflects a class supplied by a CLASS command.
   */
  public final String getClassName() {
    if (!this.upToDate) {
      this.rewriteSource();
    }
    return getMainType().getName().toString();
  }

  /**
   * Reads through the current rewrite, so a package set by a CLASS command is visible. It does not
   * replay pending change sets first.
   */
  public final String getPackageName() {
    if (unit == null) {
      return "";
    }
    PackageDeclaration packageDeclaration =
        (PackageDeclaration)rewrite.get(unit, CompilationUnit.PACKAGE_PROPERTY);
    if (packageDeclaration != null) {
      return packageDeclaration.getName().getFullyQualifiedName();
    }
    return "";
  }

  /**
   * Returns the constructor argument, which every replay starts from.
   */
  public final String getInitialSource() {
    return source;
  }

  /**
   * Layout items for plain lines. EMPTY inserts a newline placeholder, STATEMENT moves to the next
   * existing statement, and STATEMENT_CONTINUATION does neither, since the statement's own text
   * covers that line.
   */
  private enum LineKind implements LayoutItem {
    EMPTY {
      @Override
      public final Optional<ASTNode> getNode(ASTRewrite rewrite) {
        return Optional.of(rewrite.createStringPlaceholder("\n", ASTNode.LINE_COMMENT));
      }

      @Override
      public final boolean shouldAdvance() {
        return false;
      }

      @Override
      public final String toString() {
        return "empty";
      }
    },
    STATEMENT {
      @Override
      public final Optional<ASTNode> getNode(ASTRewrite rewrite) {
        return Optional.empty();
      }

      @Override
      public final boolean shouldAdvance() {
        return true;
      }

      @Override
      public final String toString() {
        return "statement";
      }
    },
    STATEMENT_CONTINUATION {
      @Override
      public final Optional<ASTNode> getNode(ASTRewrite rewrite) {
        return Optional.empty();
      }

      @Override
      public final boolean shouldAdvance() {
        return false;
      }

      @Override
      public final String toString() {
        return "statement-cont";
      }
    }

  }

  /**
   * A present node is inserted after the current anchor. shouldAdvance moves the anchor to the
   * next existing statement instead.
   */
  private interface LayoutItem {
    Optional<ASTNode> getNode(ASTRewrite rewrite);
    boolean shouldAdvance();
  }

  /**
   * Holds a comment's original text. Its placeholder adds a trailing newline so following lines
   * start fresh.
   */
  private static final class CommentEntry implements LayoutItem {
    private final String text;

    CommentEntry(String text) {
      this.text = text;
    }

    @Override
    public final Optional<ASTNode> getNode(ASTRewrite rewrite) {
      return Optional.of(rewrite.createStringPlaceholder(this.text + '\n', ASTNode.LINE_COMMENT));
    }

    @Override
    public final boolean shouldAdvance() {
      return false;
    }

    @Override
    public final String toString() {
      // Newlines, tabs and carriage returns are escaped so an entry prints on one line.
      return String.format("comment:\"%s\"", this.text
          .replace("\n", "\\n")
          .replace("\t", "\\t")
          .replace("\r", "\\r"));
    }
  }
}
