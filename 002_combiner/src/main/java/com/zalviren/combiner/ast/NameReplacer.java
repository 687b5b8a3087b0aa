package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

/**
 * Rewrites every simple name whose identifier matches the target, including qualifiers of
 * qualified names reached through NameVisitor.
 */
public final class NameReplacer extends NameVisitor {

  private final ASTRewrite rewrite;

  private final SimpleName target;

  private final Name replacement;

  public NameReplacer( //
      final ASTRewrite rewrite, //
      final SimpleName target, //
      final Name replacement) //
  { //
    super();
    this.rewrite = rewrite;
    this.target = target;
    this.replacement = replacement;
  }

  @Override
  public final boolean visit(final SimpleName node) {
    if (node.getIdentifier().equals(target.getIdentifier())) {
      // Copied into the node's AST because a node owned by one AST cannot be inserted into
      // another.
      final Name replacement = (Name) ASTNode.copySubtree(node.getAST(),
          this.replacement);
      // For a type reference the whole SimpleType is replaced, since it only accepts a Name and a
      // qualified replacement must sit inside it.
      if (node.getParent() instanceof SimpleType) {
        final SimpleType copy = (SimpleType) ASTNode
            .copySubtree(node.getAST(), node.getParent());
        copy.setName(replacement);
        rewrite.replace(node.getParent(), copy, null);
      } else {
        rewrite.replace(node, replacement, null);
      }
    }
    // A SimpleName has no children to visit.
    return false;
  }

}
