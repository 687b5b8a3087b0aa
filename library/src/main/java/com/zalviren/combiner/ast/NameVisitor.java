/*
 * Base visitor that, for qualified names and qualified types, walks only the qualifier and returns
 * false to skip the default children.
 */
package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NameQualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;

public class NameVisitor extends ASTVisitor {

  @Override
  public boolean visit(final QualifiedName node) {
    // Visit the qualifier recursively...
    visitName(node.getQualifier());
    return false;
  }

  @Override
  public boolean visit(final NameQualifiedType node) {
    node.getQualifier().accept(this);
    return false;
  }

  @Override
  public boolean visit(final QualifiedType node) {
    node.getQualifier().accept(this);
    return false;
  }

  /**
   * Recurses to the leftmost simple name and calls visit on it directly, so a subclass override
   * runs. For a.b.c only a reaches visit.
   */
  private void visitName(final Name name) {
    if (name.isQualifiedName()) {
      visitName(((QualifiedName) name).getQualifier());
    } else {
      visit((SimpleName) name);
    }
  }
}
