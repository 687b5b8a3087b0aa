/*
 * Turns a stored source text into a ParsedTestCase for a target compilation unit: each getTestCase
 * call parses the text anew and copies its package, every import and its first type into the
 * target's AST. Copying is needed because JDT nodes belong to the AST that created them and cannot
 * be placed into another one.
 */
package com.zalviren.combiner.testcase;

import com.zalviren.combiner.ast.SourceParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Gives the test class written in a source text. Each call parses the text again and copies its
 * package, imports and first type into the AST of the unit it is merged into.
 */
public final class SourceTestCaseFactory implements TestCaseFactory {

  private final String source;

  /**
   * The text is only stored here; nothing is parsed or checked until a test case is asked for.
   */
  public SourceTestCaseFactory(final String source) {
    this.source = source;
  }

  @Override
  public final ParsedTestCase getTestCase(final CompilationUnit cu, final ASTRewrite rewrite) {
    final CompilationUnit parsed = new SourceParser().parse(ASTParser.K_COMPILATION_UNIT, source,
        CompilationUnit.class);
    final AST ast = cu.getAST();
    // Null when the text is in the default package.
    final PackageDeclaration packageDeclaration = parsed.getPackage() == null ? null
        : (PackageDeclaration) ASTNode.copySubtree(ast, parsed.getPackage());
    final List<ImportDeclaration> imports = ((List<?>) parsed.imports()).stream()
        .map(i -> (ImportDeclaration) ASTNode.copySubtree(ast, (ASTNode) i))
        .collect(Collectors.toList());
    // The text must declare at least one type, else get(0) throws, and the first must be a class
    // or interface for the cast to hold; any further types are left out.
    final TypeDeclaration type = (TypeDeclaration) ASTNode.copySubtree(ast,
        (ASTNode) parsed.types().get(0));
    // The copies are made once per call, so repeated calls give fresh nodes that share nothing.
    return new ParsedTestCase() {
      @Override
      public PackageDeclaration getPackageDeclaration() {
        return packageDeclaration;
      }

      @Override
      public List<ImportDeclaration> getImports() {
        return imports;
      }

      @Override
      public TypeDeclaration getTypeDeclaration() {
        return type;
      }
    };
  }
}
