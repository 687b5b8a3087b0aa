package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTVisitor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NameQualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;

import java.util.ArrayList;
import java.util.List;

/** Utility class to extract a type name, including fully qualified name. */
public final class TypeNameCollector extends ASTVisitor {

    private final List<String> names = new ArrayList<>();

    /**
     * Records the qualifier and then the name, and nothing below them.
     */
    @Override
    public boolean visit(final NameQualifiedType node) {
        names.add(node.getQualifier().getFullyQualifiedName());
        names.add(node.getName().getIdentifier());
        return false;
    }

    /**
     * The qualifier is visited first, so its names are added before the final simple name.
     */
    @Override
    public boolean visit(final QualifiedType node) {
        node.getQualifier().accept(this);
        names.add(node.getName().getIdentifier());
        return false;
    }

    /**
     * Only the raw type is visited, so type arguments add nothing to the name.
     */
    @Override
    public boolean visit(final ParameterizedType node) {
        node.getType().accept(this);
        return false;
    }

    @Override
    public boolean visit(final SimpleType node) {
        names.add(node.getName().getFullyQualifiedName());
        return false;
    }

    /**
     * Extract type name, qualifed if possible.
     *
     * @param type the type
     * @return the name of the type
     */
    public static String nameOf(final Type type) {
        TypeNameCollector collector = new TypeNameCollector();
        type.accept(collector);
        // Parts are joined in visit order; a type with no simple or qualified parts, such as a
        // primitive, yields an empty string.
        return String.join(".", collector.names);
    }
}
