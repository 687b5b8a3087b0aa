package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/** Replaces names. */
public final class NameReplacer extends QualifiedNameVisitor {

    private final ASTRewrite rewrite;
    private final Name replacement;
    private final SimpleName target;

    /**
     * Create a new {@link NameReplacer} to rewrite the tree and replace names.
     *
     * @param rewrite the rewriter
     * @param target the search name
     * @param replacement the name to replace with
     */
    public NameReplacer(
            final ASTRewrite rewrite, final SimpleName target, final Name replacement) {
        this.rewrite = rewrite;
        this.target = target;
        this.replacement = replacement;
    }

    @Override
    public boolean visit(final SimpleName node) {
        // Matches by identifier text only, not by binding, so every name spelled the same is
        // replaced.
        if (node.getIdentifier().equals(target.getIdentifier())) {
            Name newType = ((Name) ASTNode.copySubtree(node.getAST(), replacement));
            // A name inside a SimpleType is replaced by a copy of the whole type, so the
            // replacement may be a qualified name.
            if (node.getParent() instanceof SimpleType) {
                SimpleType type =
                        (SimpleType) ASTNode.copySubtree(node.getAST(), node.getParent());
                type.setName(newType);
                rewrite.replace(node.getParent(), type, null);
            } else {
                rewrite.replace(node, newType, null);
            }
        }
        // Children are not visited, since a matching node has already been replaced.
        return false;
    }
}
