package com.zalviren.combiner.ast;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.jvmdependant.JDTUtils;
import com.zalviren.cover.message.internalexception.CombinedJavaParsingMessage;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.compiler.IProblem;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;

import java.util.List;
import java.util.Map;

/** Utility class for parsing java code using {@link ASTParser}. */
public final class SourceParser {

    /**
     * Uses the current global JavaCore options as a base, then raises compliance to the newest
     * known version.
     */
    private final Map<String, String> options = JavaCore.getOptions();
    private final ASTParser parser;

    /** Create a new {@link ASTParser} with compliance options for the latest Java version. */
    public SourceParser() {
        parser = ASTParser.newParser(JDTUtils.getLatestSupportedJavaLanguageSpecificationVersion());
        List<String> allVersions = JavaCore.getAllVersions();
        // The last entry of getAllVersions is taken as the newest version.
        JavaCore.setComplianceOptions(allVersions.get(allVersions.size() - 1), options);
    }

    /**
     * Parse a source string.
     *
     * @param kind the kind of code snippet described by the given string
     * @param code the source to parse
     * @param type the expected return type
     * @return an {@link ASTNode} of type T if this parsing was successful
     * @param <T> the type to which the parsing should produce
     */
    @SuppressWarnings("unchecked")
    public <T extends ASTNode> T parse(final int kind, final String code, final Class<T> type) {
        // Kind, source and options are reset on every call because createAST clears the parser's
        // state after each parse.
        parser.setKind(kind);
        parser.setSource(code.toCharArray());
        parser.setCompilerOptions(options);
        ASTNode node = parser.createAST(null);
        // Problems are only checked for compilation units; other kinds are returned unchecked and
        // cast to T.
        if (node instanceof CompilationUnit) {
            CompilationUnit unit = (CompilationUnit) node;
            CombinedJavaParsingMessage message = new CombinedJavaParsingMessage();
            boolean error = false;
            for (IProblem problem : unit.getProblems()) {
                if (problem.isError()) {
                    error = true;
                }
                // Every problem is recorded, so the exception message lists warnings and infos
                // alongside errors.
                message.withProblem(
                        problem.isError()
                                ? CombinedJavaParsingMessage.Severity.ERROR
                                : problem.isInfo()
                                        ? CombinedJavaParsingMessage.Severity.INFO
                                        : CombinedJavaParsingMessage.Severity.WARNING,
                        problem.getMessage());
            }
            // Fails on any error, or when the unit is not of the requested type.
            if (error || !type.isInstance(node)) {
                throw new BaseException(message);
            }
        }
        return (T) node;
    }
}
