/*
 * Checks helpers from the ast package against small Java sources, written to a temporary folder or
 * parsed from strings. One test lists the methods of a type found by its binary or canonical name.
 * One drives an ASTRewrite through RewriteFormatter and compares both its formatted text and its
 * line patch. One covers name qualification and identifier search. Each test builds its own
 * inputs, so the tests share no state.
 */
package com.zalviren.combiner.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.difflib.patch.Patch;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewriteToolsTest {

  @Test
  void methodNamesListsMethodsInDeclarationOrder(@TempDir final Path root) throws Exception {
    final Path file = root.resolve("p/Calc.java");
    Files.createDirectories(file.getParent());
    Files.write(file, Arrays.asList("package p;", "public class Calc {",
        "  int sub(int a) { return a; }", "  Calc() {}", "  int add(int a) { return a; }", "}"));
    final MethodNames names = new MethodNames(Collections.singletonMap(root, root));

    // The constructor appears as "<init>" in its place between sub and add, so the list follows
    // the source rather than sorting by name.
    assertEquals(Arrays.asList("sub", "<init>", "add"), names.getMethodNames("p.Calc"));
    assertThrows(NoSuchElementException.class, () -> names.getMethodNames("p.Other"));

    // A nested type is found by either name.
    Files.write(root.resolve("p/Box.java"), Arrays.asList("package p;",
        "public class Box { static class Lid { void open() {} } }"));
    // Box.java is written after the names object was built and after the first lookups, yet its
    // nested type is still found, here by the binary name with "$" and next by the dotted name.
    assertEquals(Collections.singletonList("open"), names.getMethodNames("p.Box$Lid"));
    assertEquals(Collections.singletonList("open"), names.getMethodNames("p.Box.Lid"));
  }

  @Test
  void rewriteFormatterFormatsOnlyWhatTheRewriteAdds() throws Exception {
    final String code = "class A {\n    int   kept;\n}\n";
    final CompilationUnit unit = new SourceParser().parse(ASTParser.K_COMPILATION_UNIT, code,
        CompilationUnit.class);
    final AST ast = unit.getAST();
    final MethodDeclaration method = ast.newMethodDeclaration();
    method.setName(ast.newSimpleName("added"));
    method.setBody(ast.newBlock());
    method.getBody().statements().add(ast.newReturnStatement());
    final ASTRewrite rewrite = ASTRewrite.create(ast);
    // With nothing recorded in the rewrite, the source comes back untouched, including the three
    // spaces in "int   kept".
    assertEquals(code, new RewriteFormatter().formatRewrite(rewrite, code));
    rewrite.getListRewrite((TypeDeclaration) unit.types().get(0), TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
        .insertLast(method, null);

    final String formatted = new RewriteFormatter().formatRewrite(rewrite, code);
    // The old field keeps its odd spacing while the inserted method is laid out at four spaces in
    // the class and six in its body, so the formatter touches only the added node.
    assertEquals("class A {\n    int   kept;\n\n    void added() {\n      return;\n    }\n}\n", formatted);

    final Patch<String> patch = new RewriteFormatter().diffRewrite(rewrite, code);
    // Splitting with "\\R" and limit -1 keeps the empty string after the last newline, so applying
    // the patch and joining with "\n" restores the trailing newline and can equal the formatted
    // text exactly.
    assertEquals(formatted, String.join("\n", patch.applyTo(Arrays.asList(code.split("\\R", -1)))));
  }

  @Test
  void nameToolsMatchQualifiersOnly() {
    assertEquals("a.b.C", Snapshot.qualify("a.b", "C"));
    // A null package yields the bare simple name with no leading dot.
    assertEquals("C", Snapshot.qualify(null, "C"));

    final CompilationUnit unit = new SourceParser().parse(ASTParser.K_COMPILATION_UNIT,
        "class A { java.util.List items; }", CompilationUnit.class);
    assertTrue(IdentifierFinder.contains("java", unit));
    // "util" sits in the middle of java.util.List and is not found, while the leading qualifier
    // "java" is.
    assertFalse(IdentifierFinder.contains("util", unit));
  }
}
