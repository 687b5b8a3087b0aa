/*
 * Limits which simple names reach visit(SimpleName) inside qualified names and qualified types, so
 * subclasses that override it see only the qualifier side and never the trailing member or type
 * name.
 */
package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NameQualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;

/** Visitor to delegate simple names visiting. */
public class QualifiedNameVisitor extends ASTVisitor {
    @Override
    public boolean visit(final QualifiedName node) {
        visitName(node.getQualifier());
        // Returning false keeps the default traversal from reaching the skipped segments.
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

    private void visitName(final Name name) {
        if (name.isQualifiedName()) {
            // For a.b.c the qualifier a.b recurses down to a, the only name passed to visit; b and
            // c are skipped.
            visitName(((QualifiedName) name).getQualifier());
        } else {
            this.visit((SimpleName) name);
        }
    }
}
