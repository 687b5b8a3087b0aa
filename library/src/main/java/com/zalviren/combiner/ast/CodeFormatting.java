package com.zalviren.combiner.ast;

import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.ToolFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.CodeFormatter;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;

import java.util.Map;

/** Utility class for formatting code using {@link CodeFormatter}. */
public final class CodeFormatting {

    /**
     * Starts from JDT defaults; only the keys set in the constructor are overridden.
     */
    private final Map<String, String> options = JavaCore.getDefaultOptions();
    private final CodeFormatter formatter;

    /** Create a new {@link CodeFormatter} with specific options. */
    public CodeFormatting() {
        // Two-space indentation using spaces, one blank line before methods and fields, and lines
        // split at 120 columns.
        options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.char", "space");
        options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.size", "2");
        options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.blank_lines_before_method", "1");
        options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.blank_lines_before_field", "1");
        // Alignment for chained method calls; the value is packed by createAlignmentValue from the
        // force-split flag, the wrapping style and the indentation style.
        options.put(
                "com.zalviren.shaded.org.eclipse.jdt.core.formatter.alignment_for_selector_in_method_invocation",
                DefaultCodeFormatterConstants.createAlignmentValue(
                        false,
                        DefaultCodeFormatterConstants.WRAP_NEXT_PER_LINE,
                        DefaultCodeFormatterConstants.INDENT_DEFAULT));
        options.put(
                "com.zalviren.shaded.org.eclipse.jdt.core.formatter.insert_new_line_at_end_of_file_if_missing",
                "insert");
        options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.lineSplit", "120");
        options.put(
                "com.zalviren.shaded.org.eclipse.jdt.core.formatter.never_indent_block_comments_on_first_column",
                "false");
        // Javadoc is reformatted, including its HTML, while line comments are left exactly as
        // written.
        options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.comment.format_javadoc_comments", "true");
        options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.comment.format_line_comments", "false");
        options.put(
                "com.zalviren.shaded.org.eclipse.jdt.core.formatter.comment.new_lines_at_javadoc_boundaries",
                "true");
        options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.comment.format_html", "true");
        // Empty blocks stay on one line, and lambda bodies do so only with a single item.
        options.put(
                "com.zalviren.shaded.org.eclipse.jdt.core.formatter.keep_code_block_on_one_line",
                "one_line_if_empty");
        options.put(
                "com.zalviren.shaded.org.eclipse.jdt.core.formatter.keep_lambda_body_block_on_one_line",
                "one_line_if_single_item");
        // The options map is read here, so changing it after construction has no effect on this
        // formatter.
        formatter = ToolFactory.createCodeFormatter(options, ToolFactory.M_FORMAT_NEW);
    }

    /**
     * Format a source string as a whole compilation unit, including comments, from offset 0.
     *
     * @param kind not used
     * @param source the source to format
     * @param indentationLevel not used
     * @param length the length of the source to format
     * @param offset not used
     * @param lineSeparator the line separator to use
     * @return A representation of the transformed source
     */
    public TextEdit format(
            final int kind,
            final String source,
            final int indentationLevel,
            final int length,
            final int offset,
            final String lineSeparator) {
        return formatter.format(
                CodeFormatter.K_COMPILATION_UNIT | CodeFormatter.F_INCLUDE_COMMENTS,
                source,
                0,
                length,
                0,
                lineSeparator);
    }
}
