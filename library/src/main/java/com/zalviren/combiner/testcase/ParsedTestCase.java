/*
 * Exposes three parts of a parsed Java source as JDT DOM nodes: its package declaration, its
 * import declarations and one type declaration.
 */
package com.zalviren.combiner.testcase;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.util.List;

public interface ParsedTestCase {
  PackageDeclaration getPackageDeclaration();

  List<ImportDeclaration> getImports();

  TypeDeclaration getTypeDeclaration();
}
