/*
 * Runs two merge paths over the same existing JUnit 4 test class and prints what each gives. The
 * first is a ChangeSet whose commands add a static import and a test method, turned into a patch
 * by a ChangeSetDiffer. The second is a TestCombiner transformer fed by a test case parsed from
 * GENERATED. Both yield a diff patch against EXISTING's lines, which print applies and then lists.
 * One MethodOrdering is shared by both paths.
 */
package com.zalviren.combiner.example;

import com.zalviren.combiner.changeset.ChangeSet;
import com.zalviren.combiner.command.CodeGenerationCommand;
import com.zalviren.combiner.merge.Transformer;
import com.zalviren.combiner.merge.TestCombiner;
import com.zalviren.combiner.ordering.MethodOrdering;
import com.zalviren.combiner.testcase.SourceTestCaseFactory;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.framework.TestFramework;
import com.github.difflib.patch.Patch;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

/**
 * Merges generated tests into an existing test class, once through a change set and once through
 * the test combiner, and prints each merged class and its patch.
 */
public final class MergeExample {
    /**
     * Ends with an empty element so the text ends in a newline; print splits with limit -1 so that
     * the resulting empty last line is kept.
     */
    private static final String EXISTING = String.join("\n",
        "package com.example;",
        "",
        "import org.junit.Test;",
        "",
        "public class AccountTest {",
        "  @Test",
        "  public void testDeposit() {",
        "    new Account().deposit(1);",
        "  }",
        "}",
        "");

    /**
     * Same package and class name as EXISTING, with a different test method and an extra static
     * import.
     */
    private static final String GENERATED = String.join("\n",
        "package com.example;",
        "",
        "import org.junit.Test;",
        "import static org.junit.Assert.assertEquals;",
        "",
        "public class AccountTest {",
        "  @Test",
        "  public void testWithdraw() {",
        "    assertEquals(0, new Account().withdraw(0));",
        "  }",
        "}",
        "");

    public static void main(String[] args) throws Exception {
        // No source roots are known here, so new methods are placed by name.
        MethodOrdering ordering = new MethodOrdering(Collections::emptyMap);

        ChangeSet changeSet = new ChangeSet("com.example.AccountTest", "com.example.Account",
            Arrays.asList(
                CodeGenerationCommand.staticImportCommand("org.junit.Assert.assertEquals"),
                CodeGenerationCommand.testMethodCommand(
                    "@Test public void testBalance() { assertEquals(0, new Account().balance()); }")),
            false, Optional.empty());
        // ChangeSetDiffer is an inner class, so it is created through changeSet.new and works on
        // this change set; the configuration names JUnit 4 and enables no features.
        ChangeSet.ChangeSetDiffer differ =
            changeSet.new ChangeSetDiffer(ordering, new Configuration(TestFramework.JUnit4));
        print("Change set", differ.computePatch(EXISTING));

        Transformer transformer = new TestCombiner(ordering)
            .createTransformer("com.example.Account", new SourceTestCaseFactory(GENERATED));
        print("Test combiner", transformer.transform(EXISTING));
    }

    private static void print(String title, Patch<String> patch) throws Exception {
        System.out.println("== " + title + ": merged source");
        // applyTo throws when a delta does not match these lines, which is why print declares
        // Exception.
        System.out.println(String.join("\n", patch.applyTo(Arrays.asList(EXISTING.split("\n", -1)))));
        System.out.println("== " + title + ": patch");
        patch.getDeltas().forEach(System.out::println);
    }
}
