package com.zalviren.combiner.ast;

import com.zalviren.combiner.ast.ProblemException.Severity;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.compiler.IProblem;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;

import java.util.Map;

@SuppressWarnings("PMD.UseLocaleWithCaseConversions")
public final class SourceParser {

  private final Map<String, String> options = JavaCore.getOptions();

  private final ASTParser parser = ASTParser.newParser(AST.JLS12);

  public SourceParser() {
    // Sets source and compliance level to 1.8 on the options map, which each parse hands to the
    // parser.
    JavaCore.setComplianceOptions("1.8", options);
  }

  /**
   * Always parses as a compilation unit whatever kind is passed, so rootClass decides acceptance.
   * Any error-level problem, or a root of another class, throws with all problems collected.
   */
  public final <T extends ASTNode> T parse( //
      final int kind, //
      final String source, //
      final Class<T> rootClass) //
  { //
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    parser.setSource(source.toCharArray());
    parser.setCompilerOptions(options);
    final ASTNode node = parser.createAST(null);
    // Only a compilation unit carries a problem list; any other node is returned without checks.
    if (node instanceof CompilationUnit) {
      final CompilationUnit unit = (CompilationUnit) node;
      final ProblemException problems = new ProblemException();
      boolean error = false;
      for (final IProblem problem : unit.getProblems()) {
        if (problem.isError()) {
          error = true;
        }
        // Every problem is recorded, not just errors, so the exception holds the warnings too.
        problems.addProblem(problem.isError() ? Severity.ERROR
            : problem.isInfo() ? Severity.INFO : Severity.WARNING,
            problem.getMessage());
      }
      if (error || !rootClass.isInstance(node)) {
        throw new IllegalArgumentException(problems);
      }
    }
    return (T) node;
  }
}
