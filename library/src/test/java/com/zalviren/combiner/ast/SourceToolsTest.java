/*
 * Exercises source-level helpers of the ast package: listing a type's methods from source files,
 * resolving the method binding at a line, renaming a type, formatting, strict parsing, merging
 * imports and qualifier-aware name lookup. CALC is the shared fixture, and writeCalc puts it under
 * p/Calc.java below a given root. The binding test relies on the position of CALC's lines. The
 * local rewrite helper applies an ASTRewrite's edits to a jface Document holding the original
 * source and returns the changed text, so assertions compare plain strings.
 */
package com.zalviren.combiner.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.IMethodBinding;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceToolsTest {
    /**
     * Lines are joined without a trailing newline; the sixth declares add(String, int[]) and the
     * seventh holds its return, the position the binding test asks for.
     */
    static final String CALC = String.join("\n",
        "package p;",
        "public class Calc {",
        "  private int base;",
        "  public int sub(int a) { return base - a; }",
        "  public Calc() {}",
        "  public int add(String s, int[] more) {",
        "    return base;",
        "  }",
        "}");

    static Path writeCalc(Path root) throws Exception {
        Path file = root.resolve("p/Calc.java");
        Files.createDirectories(file.getParent());
        Files.write(file, CALC.getBytes());
        return file;
    }

    /**
     * rewriteAST computes text edits against the document and apply writes them into it, so get
     * returns the rewritten source.
     */
    private static String rewrite(CompilationUnit unit, String source, ASTRewrite rewrite) throws Exception {
        Document document = new Document(source);
        rewrite.rewriteAST(document, null).apply(document);
        return document.get();
    }

    @Test
    void methodListerListsMethodsInDeclarationOrder(@TempDir Path root) throws Exception {
        writeCalc(root);
        // The map's second path does not exist, yet methods are still found, so listing works from
        // the Java sources under root.
        MethodLister lister = new MethodLister(Collections.singletonMap(root, root.resolve("missing")));

        assertEquals(Arrays.asList("sub", "<init>", "add"), lister.listMethods("p.Calc"));
        assertThrows(NoSuchElementException.class, () -> lister.listMethods("p.Other"));
        // An empty name fails with IllegalArgumentException, a different error from the
        // NoSuchElementException raised for a well-formed but unknown name.
        assertThrows(IllegalArgumentException.class, () -> lister.listMethods(""));

        // A nested type is found by either name.
        Files.write(root.resolve("p/Box.java"), Arrays.asList("package p;",
            "public class Box { static class Lid { void open() {} } }"));
        assertEquals(Collections.singletonList("open"), lister.listMethods("p.Box.Lid"));
        assertEquals(Collections.singletonList("open"), lister.listMethods("p.Box$Lid"));
    }

    @Test
    void methodBindingsFindsMethodAtPosition(@TempDir Path root) throws Exception {
        Path file = writeCalc(root);
        // The classpath names a missing folder before root; resolution still succeeds, so a
        // missing entry does not stop it.
        Classpath classpath = new Classpath(Arrays.asList(root.resolve("missing"), root));

        // The position is a line: 7 holds "return base;", 3 the field.
        IMethodBinding binding = MethodBindings.resolveMethodAt(file, 7, classpath);
        // The key is the method name plus its JVM descriptor: a String and an int array as
        // parameters, returning int.
        assertEquals("add:(Ljava/lang/String;[I)I", MethodBindings.methodKey(binding));
        // The field's line lies inside no method, so no binding comes back.
        assertNull(MethodBindings.resolveMethodAt(file, 3, classpath));
    }

    @Test
    void renameMainTypeRenamesTheDeclaration() throws Exception {
        String renamed = AstEditor.renameMainType(CALC, "Calc", "Calculator");
        assertTrue(renamed.contains("public class Calculator {"), renamed);
        // A type name absent from the source makes the rename fail with BadLocationException
        // rather than return the source unchanged.
        assertThrows(BadLocationException.class, () -> AstEditor.renameMainType(CALC, "Missing", "X"));
        // The first type is an enum, so the rename locates the class by its name, and everything
        // else in the string stays as written.
        assertEquals("enum Mode { ON } class D {}", AstEditor.renameMainType("enum Mode { ON } class C {}", "C", "D"));
    }

    @Test
    void codeFormattingLaysOutClass() throws Exception {
        String messy = "package p; class A{int x;void f(){if(x>0){x--;}}}";
        Document document = new Document(messy);
        // The edit covers the whole string, from offset 0 to its length, with "\n" as line
        // separator; the expected text shows two-space indentation and spaces around the operator.
        new CodeFormatting().format(0, messy, 0, messy.length(), 0, "\n").apply(document);
        assertEquals("package p;\nclass A {\n  int x;\n  void f() {\n    if (x > 0) {\n      x--;\n"
            + "    }\n  }\n}\n", document.get());
    }

    @Test
    void sourceParserRefusesErrorsListingProblems() {
        SourceParser parser = new SourceParser();
        CompilationUnit unit = parser.parse(ASTParser.K_COMPILATION_UNIT, CALC, CompilationUnit.class);
        assertEquals("Calc", ((TypeDeclaration) unit.types().get(0)).getName().getIdentifier());

        BaseException e = assertThrows(BaseException.class,
            () -> parser.parse(ASTParser.K_COMPILATION_UNIT, "class A { void f() { int } }", CompilationUnit.class));
        assertTrue(e.getMessage().contains("ERROR: Syntax error"), e.getMessage());
        // Valid source still fails when the requested class does not match what the kind produces,
        // here a TypeDeclaration asked of a compilation unit.
        assertThrows(BaseException.class,
            () -> parser.parse(ASTParser.K_COMPILATION_UNIT, CALC, TypeDeclaration.class));
    }

    @Test
    void collectConflictingImportsSkipsSamePackageAndDuplicates() throws Exception {
        String source = "package p;\nimport java.util.List;\nimport z.Last;\nclass A {}\n";
        CompilationUnit unit = new SourceParser().parse(ASTParser.K_COMPILATION_UNIT, source, CompilationUnit.class);
        AST ast = unit.getAST();
        // Five candidates, each taking a different path: p.Same is in the unit's own package,
        // java.util.List is already imported, java.awt.List shares the simple name List with it,
        // and a.First and java.util.Map are new.
        List<ImportDeclaration> imports = Arrays.stream(new String[] {"p.Same", "java.util.List", "java.awt.List",
            "a.First", "java.util.Map"}).map(name -> {
                ImportDeclaration declaration = ast.newImportDeclaration();
                declaration.setName(ast.newName(name));
                return declaration;
            }).collect(Collectors.toList());
        ASTRewrite rewrite = ASTRewrite.create(ast);

        // Only the clashing java.awt.List is returned; the same-package and duplicate imports are
        // dropped without being reported.
        List<ImportDeclaration> conflicts = AstEditor.collectConflictingImports(rewrite, unit, imports, null);

        assertEquals(Collections.singletonList("java.awt.List"), conflicts.stream()
            .map(i -> i.getName().getFullyQualifiedName()).collect(Collectors.toList()));
        // The new imports land in alphabetical order among the existing ones: a.First ahead of
        // java.util.List, and java.util.Map between it and z.Last.
        assertEquals("package p;\nimport a.First;\nimport java.util.List;\nimport java.util.Map;\nimport z.Last;\n"
            + "class A {}\n", rewrite(unit, source, rewrite));
    }

    @Test
    void nameToolsMatchQualifiersOnly() throws Exception {
        assertEquals("a.b.C", QualifiedNames.qualify("a.b", "C"));
        // An empty package, like a null one, gives back the bare simple name.
        assertEquals("C", QualifiedNames.qualify("", "C"));

        // The source mixes a parameterized type, a type annotation inside a qualified name, and
        // calls whose receivers are List and util, so type names can be told apart from identifier
        // use.
        String source = "class A { java.util.List<Outer.Inner> items; java.util.@Ann Map.Entry entry;"
            + " void f() { List.of(); util.size(); } }";
        CompilationUnit unit = new SourceParser().parse(ASTParser.K_COMPILATION_UNIT, source, CompilationUnit.class);
        TypeDeclaration type = (TypeDeclaration) unit.types().get(0);
        FieldDeclaration field = type.getFields()[0];
        MethodDeclaration method = type.getMethods()[0];

        // The name of the raw type of List<Outer.Inner> carries no type arguments.
        assertEquals("java.util.List", TypeNameCollector.nameOf(((ParameterizedType) field.getType()).getType()));
        // The @Ann annotation inside the qualified name is left out of the collected name.
        assertEquals("java.util.Map.Entry", TypeNameCollector.nameOf(type.getFields()[1].getType()));
        assertTrue(IdentifierUsage.isUsedIn("java", field));
        // In the field, util is only a middle segment of java.util.List and does not count; in the
        // method it is the leading receiver of util.size() and does.
        assertFalse(IdentifierUsage.isUsedIn("util", field));
        assertTrue(IdentifierUsage.isUsedIn("util", method));

        ASTRewrite rewrite = ASTRewrite.create(unit.getAST());
        // The visitor runs on the method node alone, so only names inside that method can be
        // replaced.
        method.accept(new NameReplacer(rewrite, unit.getAST().newSimpleName("List"),
            unit.getAST().newName("java.awt.List")));
        // Only the simple name List is replaced, and util.size() keeps its receiver.
        assertTrue(rewrite(unit, source, rewrite).contains("java.awt.List.of(); util.size();"));
    }
}
