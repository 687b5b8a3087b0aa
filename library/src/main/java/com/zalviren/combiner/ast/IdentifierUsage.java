package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;

/** Visitor to search simple names usage in a tree. */
public final class IdentifierUsage extends QualifiedNameVisitor {

    /** An exception to stop visiting at the first match. */
    public static final class StopVisit extends RuntimeException {}

    /**
     * Test if a given identifier is used.
     *
     * @param name the identifier
     * @param node the {@link ASTNode} to visit
     * @return true if the identifier is used, otherwise false
     */
    public static boolean isUsedIn(final String name, final ASTNode node) {
        IdentifierUsage visitor = new IdentifierUsage(name);
        try {
            // Visiting is aborted by StopVisit at the first match, so found reflects whether any
            // match was seen.
            node.accept(visitor);
        } catch (StopVisit stopVisit) {
            // visiting stopped at the first match
        }
        return visitor.found;
    }

    private String identifier;
    private boolean found;

    /**
     * @param name the identifier to search for
     */
    private IdentifierUsage(final String name) {
        identifier = name;
    }

    @Override
    public boolean visit(final SimpleName simpleName) {
        if (simpleName.getIdentifier().equals(identifier)) {
            found = true;
            throw new StopVisit();
        }
        return true;
    }
}
