/*
 * Holds a test class name, a class-under-test name, a list of code generation commands, a skeleton
 * flag and an optional reason, and turns them into a diff against existing test source. The inner
 * ChangeSetDiffer is bound to its enclosing set. It feeds that set into a TestCaseMerger built
 * from the method store's entry for the class under test. It then checks that the merged package
 * matches, formats the merged text and diffs it against the merger's initial source. Equality and
 * hashing look only at the test class name and the changes.
 */
package com.zalviren.combiner.changeset;

import com.zalviren.combiner.ast.CodeFormatting;
import com.zalviren.combiner.command.CodeGenerationCommand;
import com.zalviren.combiner.i18n.BundleFactory;
import com.zalviren.combiner.ordering.MethodStore;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IDocument;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.CodeFormatter;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;
import com.github.difflib.DiffUtils;
import com.github.difflib.algorithm.DiffException;
import com.github.difflib.patch.Patch;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A change set specifying transformations for merging a test case with a particular test class.
 */
public final class ChangeSet {
    /** The test class name to which this change set applies. */
    public final String testClassName;
    /** The class under test name this set describes behaviour for. */
    public final String classUnderTestName;
    /** The transformations for the specified class. */
    public final List<CodeGenerationCommand> changes;
    /** Whether the test case is a skeleton. */
    public final boolean skeleton;
    /** Information about why a test case may be a skeleton. */
    public final Optional<BaseMessage> incompletenessReason;

    /** Creates the change set. */
    public ChangeSet(
        final String testClassName,
        final String classUnderTestName,
        final List<CodeGenerationCommand> changes, final boolean skeleton,
        final Optional<BaseMessage> incompletenessReason) {
        this.testClassName = testClassName;
        this.classUnderTestName = classUnderTestName;
        this.changes = changes;
        this.skeleton = skeleton;
        this.incompletenessReason = incompletenessReason;
    }

    /**
     * Produces a patch, diff-like representation of a merge operation between
     * a potentially-dirty test file and this `ChangeSet`.
     */
    public final class ChangeSetDiffer implements PatchProvider {
        private final MethodStore<MethodDeclaration> methodStore;
        private final Configuration configuration;
        private List<String> changedMethods;
        private ChangeSet changeSet;

        public ChangeSetDiffer(MethodStore<MethodDeclaration> methodStore,
                               Configuration configuration) {
            // ChangeSetDiffer is an inner class, so it can only be created through an existing
            // ChangeSet, and this captures that enclosing instance.
            this.changeSet = ChangeSet.this;
            this.methodStore = methodStore;
            this.configuration = configuration;
            // Until a computePatch call gets past formatting, getChangedMethods returns this empty
            // list.
            changedMethods = Collections.emptyList();
        }

        @Override
        public Patch<String> computePatch(final String original) {
            final TestCaseMerger merger = new TestCaseMerger(methodStore.forMethod(changeSet.classUnderTestName),
                configuration, original);
            merger.addChangeSet(changeSet);
            String merged;
            try {
                merged = merger.getSource();
                // The test class must share the package of the class under test.
                final String name = changeSet.classUnderTestName;
                // The package is everything before the last dot, so "com.acme.Foo" gives
                // "com.acme". A name with no dot means the default package, the empty string.
                final String cutPackage = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : "";
                // A mismatch throws before formatting, so changedMethods keeps its previous value.
                if (!cutPackage.equals(merger.getPackageName())) {
                    throw new PackageMismatchException(BundleFactory.getBundle()
                        .getString("ast_combination_different_packages"), cutPackage, merger.getPackageName());
                }
                final IDocument doc = new Document(merged);
                // Formats the whole merged text as a compilation unit, comments included, from
                // offset 0 over its full length, at indentation level 0 with "\n" line endings.
                // The edit is then applied to doc.
                TextEdit edit = new CodeFormatting().format(
                    CodeFormatter.K_COMPILATION_UNIT | CodeFormatter.F_INCLUDE_COMMENTS,
                    merged,
                    0,
                    merged.length(),
                    0,
                    "\n"
                );
                edit.apply(doc);
                // Every "* <li>" in the formatted text gets two extra spaces before "<li>".
                merged = doc.get().replace("* <li>", "*   <li>");
                // Added methods are recorded only once merging, the package check and formatting
                // have all succeeded.
                changedMethods = merger.drainAddedMethods();
                // The patch runs from the merger's initial source to the formatted text, not from
                // the original argument itself.
                return DiffUtils.diff(merger.getInitialSource(), merged, null);
            } catch (DiffException e) {
                // Both checked exceptions are rethrown as AssertionError, so computePatch declares
                // no checked exceptions to callers.
                throw new AssertionError("diffing strings failed", e);
            } catch (BadLocationException e) {
                throw new AssertionError("Formatting failed", e);
            }
        }

        @Override
        public List<String> getChangedMethods() {
            return changedMethods;
        }
    }

    @Override
    public String toString() {
        return "ChangeSet{" +
               "testClassName='" + testClassName + '\'' +
               ", classUnderTestName='" + classUnderTestName + '\'' +
               ", change=" + changes +
               ", isSkeleton=" + skeleton +
               ", incompletenessReason=" + incompletenessReason +
               '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ChangeSet changeSet = (ChangeSet) o;
        // classUnderTestName, skeleton and incompletenessReason are ignored, so two sets differing
        // only in these are equal. hashCode uses the same two fields to stay consistent.
        return Objects.equals(testClassName, changeSet.testClassName) && Objects.equals(
            this.changes,
            changeSet.changes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(testClassName, changes);
    }
}
