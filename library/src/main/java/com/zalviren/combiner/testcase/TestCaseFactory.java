/*
 * Builds a ParsedTestCase from a JDT compilation unit and an ASTRewrite passed with it.
 */
package com.zalviren.combiner.testcase;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

public interface TestCaseFactory {
  ParsedTestCase getTestCase(CompilationUnit cu, ASTRewrite rewrite);
}
