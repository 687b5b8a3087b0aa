package com.zalviren.combiner.ast;

import com.zalviren.combiner.jacocoutils.Generated;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.ToolFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.CodeFormatter;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IDocument;
import com.zalviren.shaded.org.eclipse.jface.text.IRegion;
import com.zalviren.shaded.org.eclipse.jface.text.Region;
import com.zalviren.shaded.org.eclipse.text.edits.MalformedTreeException;
import com.zalviren.shaded.org.eclipse.text.edits.MultiTextEdit;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;
import com.github.difflib.DiffUtils;
import com.github.difflib.algorithm.DiffException;
import com.github.difflib.patch.Patch;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class to apply formatting rules to ASTRewrites.
 */
public class RewriteFormatter {
  private final Map<String, String> options = JavaCore.getDefaultOptions();
  private final CodeFormatter formatter;

  public RewriteFormatter() {
    options.put(
        "com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.char", "space");
    options.put(
        "com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.size", "2");
    formatter = ToolFactory.createCodeFormatter(options, ToolFactory.M_FORMAT_EXISTING);
  }

  @Generated
  private static void applyEdit(IDocument document, TextEdit edit) {
    try {
      edit.apply(document);
    } catch (MalformedTreeException|BadLocationException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static Stream<IRegion> toRegions(TextEdit edit) {
    if (edit instanceof MultiTextEdit) {
      return Arrays.stream(edit.getChildren()).flatMap(RewriteFormatter::toRegions);
    } else {
      return Stream.of(new Region(edit.getOffset(), edit.getLength()));
    }
  }

  /**
   * Apply ASTRewrite to document and formats the result.
   *
   * @param rewrite ASTRewrite to process and format.
   * @param code String of Java program the ASTRewrite should apply to.
   * @return String with code after ASTRewrite has been applied and formatted.
   */
  public final String formatRewrite(ASTRewrite rewrite, String code) {
    IDocument document = new Document(code);
    TextEdit edit = rewrite.rewriteAST(document, options);
    applyEdit(document, edit);

    // Evaluate the formatting based on a range of regions
    IRegion[] regions = toRegions(edit).toArray(IRegion[]::new);
    if (regions.length == 0) {
      return code;
    }
    edit = formatter.format(CodeFormatter.K_UNKNOWN, document.get(), regions, 0,
        System.lineSeparator());

    applyEdit(document, edit);

    // Using a Document in the block above ensures consistency between writes.
    // Document lacks a "canClose", so shouldn't be closed.
    // However, we can't return the output string without operating on the
    // document.
    String formatted = document.get();
    if (code.isEmpty() && !formatted.endsWith("\n")) {
      formatted += "\n";
    }
    return formatted;
  }

  @Generated
  private static Patch<String> computeDiff(List<String> original, List<String> revised) {
    try {
      return DiffUtils.diff(original, revised);
    } catch (DiffException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Applies ASTRewrite to String, formats the resulting code, and calculates the diff.
   * @param rewrite ASTRewrite to process and format.
   * @param code String of Java program the ASTRewrite should apply to.
   * @return Patch<String> difference between original unformatted code and the code after ASTRewrite
   * has been applied.
   */
  public final Patch<String> diffRewrite(ASTRewrite rewrite, String code) {
    // Split the code after applying the rewrite.
    List<List<String>> split = Stream.of(code, formatRewrite(rewrite, code))
        .map(c -> Arrays.asList(c.split("\\R", -1)))
        .collect(Collectors.toList());
    // Calculate the difference between these two sets of split code.
    return computeDiff(split.get(0), split.get(1));
  }
}
