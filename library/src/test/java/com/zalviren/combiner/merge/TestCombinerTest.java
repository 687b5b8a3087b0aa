/*
 * Tests TestCombiner, which merges a generated test class into an existing one and returns the
 * result either as a line patch through a Transformer or as source through a TestMerger. EXISTING
 * holds testDeposit and testBalance; GENERATED brings testWithdraw and testAudit plus a static
 * import. orderingFrom writes the source of the class under test so that new tests can follow its
 * method order. Other tests pass an empty root map, which leaves that source unknown. Transformers
 * also report, through getLines, the keys of the methods they added or joined.
 */
package com.zalviren.combiner.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.difflib.patch.Patch;
import com.zalviren.combiner.ordering.MethodOrdering;
import com.zalviren.combiner.testcase.SourceTestCaseFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestCombinerTest {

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
      "",
      "  @Test",
      "  public void testBalance() {",
      "    new Account().balance();",
      "  }",
      "}",
      "");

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
      "",
      "  @Test",
      "  public void testAudit() {",
      "    new Account().audit();",
      "  }",
      "}",
      "");

  /**
   * Splitting with "\\R" and limit -1 keeps the empty string after the trailing newline, so the
   * joined result keeps the newline too.
   */
  private static String apply(final Patch<String> patch, final String original) throws Exception {
    return String.join("\n", patch.applyTo(Arrays.asList(original.split("\\R", -1))));
  }

  /**
   * Account declares deposit, withdraw, balance and audit in that order, which is the order the
   * merged tests are expected to follow.
   */
  private static MethodOrdering orderingFrom(final Path root) throws Exception {
    final Path source = root.resolve("com/example/Account.java");
    Files.createDirectories(source.getParent());
    // The class folder is left missing, as in a project not compiled yet.
    Files.write(source, Arrays.asList("package com.example;",
        "public class Account {",
        "  public void deposit(int n) {}",
        "  public int withdraw(int n) { return n; }",
        "  public int balance() { return 0; }",
        "  public void audit() {}",
        "}"));
    // The map pairs the folder holding Account.java with a classes folder that is never created.
    return new MethodOrdering(() -> Collections.singletonMap(root, root.resolve("classes")));
  }

  @Test
  void mergesGeneratedTestsInSourceOrder(@TempDir final Path root) throws Exception {
    final TestCombiner combiner = new TestCombiner(orderingFrom(root));
    final Transformer transformer = combiner
        .createTransformer("com.example.Account", new SourceTestCaseFactory(GENERATED));

    final String merged = apply(transformer.transform(EXISTING), EXISTING);

    // The same merge through newCombination and mergeTestCase must produce exactly the text the
    // patch produced.
    final TestMerger merger = combiner.newCombination(EXISTING);
    merger.mergeTestCase(new SourceTestCaseFactory(GENERATED), "com.example.Account");
    assertEquals(merger.getSource(), merged);
    // Only the two added methods are reported, in generated order; existing tests are not.
    assertEquals(Arrays.asList("com.example.AccountTest.testWithdraw:()V",
        "com.example.AccountTest.testAudit:()V"), transformer.getLines());
    assertTrue(merged.contains("import static org.junit.Assert.assertEquals;"), merged);
    // withdraw lies between deposit and balance in Account, so testWithdraw lands between
    // testDeposit and testBalance, and testAudit, matching the last method, goes last.
    assertOrder(merged, "testDeposit", "testWithdraw", "testBalance", "testAudit");

    // A generated class that brings nothing new leaves the test class as it is.
    assertTrue(combiner.createTransformer("com.example.Account",
        new SourceTestCaseFactory("package com.example;\npublic class AccountTest {}\n")).transform(EXISTING)
        .getDeltas().isEmpty());
  }

  /**
   * Checks that each name's first occurrence comes before the next name's first occurrence.
   */
  private static void assertOrder(final String source, final String... names) {
    for (int i = 1; i < names.length; i++) {
      assertTrue(source.indexOf(names[i - 1]) < source.indexOf(names[i]), source);
    }
  }

  @Test
  void fallsBackToNameOrderWhenSourceIsUnknown(@TempDir final Path root) throws Exception {
    // Unknown has no source under the root, so no method order of it can be used.
    final Transformer transformer = new TestCombiner(orderingFrom(root))
        .createTransformer("com.example.Unknown", new SourceTestCaseFactory(GENERATED));

    final String merged = apply(transformer.transform(EXISTING), EXISTING);

    // The existing tests keep their relative order; testAudit sorts by name ahead of testDeposit
    // and goes first, and testWithdraw sorts after both and goes last.
    assertOrder(merged, "testAudit", "testDeposit", "testBalance", "testWithdraw");
  }

  @Test
  void refusesTestOfAnotherPackage() {
    // The class under test and the generated class are in com.other, while EXISTING is in
    // com.example.
    final Transformer transformer = new TestCombiner(new MethodOrdering(Collections::emptyMap))
        .createTransformer("com.other.Account",
            new SourceTestCaseFactory(GENERATED.replace("package com.example;", "package com.other;")));

    final CombinerException e = assertThrows(CombinerException.class, () -> transformer.transform(EXISTING));
    // The message is exactly this sentence, with nothing appended.
    assertEquals("Cannot merge a test class of another package", e.getMessage());
  }

  @Test
  void mergesAnnotationsFieldsAndConflictingImports() throws Exception {
    // The existing class already has @SpringBootTest, a @ContextConfiguration listing A.class, and
    // a method using java.util.List.
    final String existing = String.join("\n",
        "package com.example;",
        "",
        "import java.util.List;",
        "import org.springframework.boot.test.context.SpringBootTest;",
        "import org.springframework.test.context.ContextConfiguration;",
        "",
        "@SpringBootTest",
        "@ContextConfiguration(classes = {A.class})",
        "public class AccountTest {",
        "  public void testDeposit() {",
        "    List<String> log = null;",
        "  }",
        "}",
        "");
    // The generated class adds @RunWith, @WebMvcTest and a @ContextConfiguration listing B and A,
    // imports java.awt.List, and declares a field and a method using that List.
    final String generated = String.join("\n",
        "package com.example;",
        "",
        "import java.awt.List;",
        "import org.junit.runner.RunWith;",
        "import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;",
        "import org.springframework.test.context.ContextConfiguration;",
        "",
        "@RunWith(Runner.class)",
        "@WebMvcTest(controllers = {C.class})",
        "@ContextConfiguration(classes = {B.class, A.class})",
        "public class AccountTest {",
        "  private Account account;",
        "",
        "  public void testShapes() {",
        "    List shapes = null;",
        "  }",
        "}",
        "");
    final Transformer transformer = new TestCombiner(new MethodOrdering(Collections::emptyMap))
        .createTransformer("com.example.Account", new SourceTestCaseFactory(generated));

    final String merged = apply(transformer.transform(existing), existing);

    // @RunWith, new to the target, goes ahead of the existing annotations; the two classes lists
    // merge into one sorted list holding A.class once; the field opens the class body.
    assertTrue(merged.contains("@RunWith(Runner.class)\n@SpringBootTest\n"
        + "@ContextConfiguration(classes = {A.class, B.class})\npublic class AccountTest {\n"
        + "  private Account account;"), merged);
    // SpringBootTest takes the place of WebMvcTest, whose import is then unused.
    assertFalse(merged.contains("WebMvcTest"), merged);
    // The clashing java.awt.List is written fully qualified at its use instead of being imported,
    // while the existing use keeps java.util.List.
    assertTrue(merged.contains("java.awt.List shapes = null;"), merged);
    assertTrue(merged.contains("List<String> log = null;"), merged);
    assertFalse(merged.contains("import java.awt.List;"), merged);

    // A single class literal counts as an array of one; an annotation without values adds none.
    final String single = existing.replace("{A.class}", "A.class");
    // A single B.class merged into a single A.class yields a sorted two-element array.
    assertTrue(apply(new TestCombiner(new MethodOrdering(Collections::emptyMap)).createTransformer("com.example.Account",
        new SourceTestCaseFactory(generated.replace("{B.class, A.class}", "B.class"))).transform(single), single)
        .contains("@ContextConfiguration(classes = {A.class, B.class})"));
    // An incoming @ContextConfiguration with no values keeps the existing list as it was.
    assertTrue(apply(new TestCombiner(new MethodOrdering(Collections::emptyMap)).createTransformer("com.example.Account",
        new SourceTestCaseFactory(generated.replace("(classes = {B.class, A.class})", ""))).transform(existing), existing)
        .contains("@ContextConfiguration(classes = {A.class})"));
  }

  @Test
  void joinsAssertionOnlyTestsOfTheSameName() throws Exception {
    // The existing testBalance is reduced to a single assertEquals.
    final String existing = EXISTING.replace("new Account().balance();", "assertEquals(0, 0);");
    // The generated testBalance has only assertions plus an empty statement; the generated
    // testDeposit comes from renaming testAudit, so its body calls audit().
    final String generated = GENERATED.replace("testWithdraw", "testBalance")
        .replace("testAudit", "testDeposit")
        .replace("assertEquals(0, new Account().withdraw(0));", "assertEquals(2, 2); ; assertEquals(3, 3);");
    final Transformer transformer = new TestCombiner(new MethodOrdering(Collections::emptyMap))
        .createTransformer("com.example.Account", new SourceTestCaseFactory(generated));

    final String merged = apply(transformer.transform(existing), existing);

    // The generated assertions are appended below the existing one, and the empty statement is
    // dropped.
    assertTrue(merged.contains("assertEquals(0, 0);\n    assertEquals(2, 2);\n    assertEquals(3, 3);\n  }"), merged);
    // Both testDeposit bodies call Account methods; the generated one is not joined but added
    // under the free name testDeposit2.
    assertTrue(merged.contains("public void testDeposit2() {\n    new Account().audit();"), merged);
    // The joined method is reported as well as the new one.
    assertEquals(Arrays.asList("com.example.AccountTest.testBalance:()V",
        "com.example.AccountTest.testDeposit2:()V"), transformer.getLines());
  }

  @Test
  void appendsTestClassWhenTargetHasNone() throws Exception {
    // The target has a helper class and an enum but no AccountTest.
    final String existing = "package com.example;\n\nclass Helper {\n}\n\nenum Mode { ON }\n";
    final Transformer transformer = new TestCombiner(new MethodOrdering(Collections::emptyMap))
        .createTransformer("com.example.Account", new SourceTestCaseFactory(GENERATED));

    final String merged = apply(transformer.transform(existing), existing);

    // The whole generated class is appended after the existing types.
    assertTrue(merged.indexOf("class Helper") < merged.indexOf("public class AccountTest"), merged);
    assertTrue(merged.contains("public void testAudit()"), merged);
    // No method keys are reported when the class is appended whole.
    assertEquals(Collections.emptyList(), transformer.getLines());
  }
}
