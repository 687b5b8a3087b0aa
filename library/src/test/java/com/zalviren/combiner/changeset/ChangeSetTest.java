/*
 * Tests ChangeSet, whose inner ChangeSetDiffer turns a list of code generation commands for one
 * test class into a line patch over that class's existing source. EXISTING is the shared target, a
 * JUnit 4 AccountTest in com.example that already imports java.util.List. ORDERING has no source
 * roots, so no source of the class under test is known. Each test builds a change set with
 * changeSet, creates a differ for a given framework and feature set, and applies the computed
 * patch with merge; differs also report the keys of the methods they added or changed. The last
 * tests cover TestCaseMerger adding and removing change sets, and a JSON round trip of a command.
 */
package com.zalviren.combiner.changeset;

import static com.zalviren.combiner.command.CodeGenerationCommand.classAnnotationCommand;
import static com.zalviren.combiner.command.CodeGenerationCommand.fieldCommand;
import static com.zalviren.combiner.command.CodeGenerationCommand.importCommand;
import static com.zalviren.combiner.command.CodeGenerationCommand.superclassCommand;
import static com.zalviren.combiner.command.CodeGenerationCommand.testMethodCommand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalviren.combiner.command.CodeGenerationCommand;
import com.zalviren.combiner.ordering.MethodOrdering;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.framework.TestFramework;
import com.github.difflib.patch.Patch;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ChangeSetTest {
    private static final String EXISTING = String.join("\n",
        "package com.example;",
        "",
        "import java.util.List;",
        "import org.junit.Test;",
        "",
        "public class AccountTest {",
        "  @Test",
        "  public void testDeposit() {",
        "    List<String> log = null;",
        "    new Account().deposit(1);",
        "  }",
        "}",
        "");

    /**
     * The supplier returns an empty map, giving the ordering no roots to search.
     */
    private static final MethodOrdering ORDERING = new MethodOrdering(Collections::emptyMap);

    /**
     * Every change set targets com.example.AccountTest; only the class under test and the commands
     * vary.
     */
    static ChangeSet changeSet(String classUnderTest, CodeGenerationCommand... commands) {
        return new ChangeSet("com.example.AccountTest", classUnderTest, Arrays.asList(commands), false,
            Optional.empty());
    }

    /**
     * The original is split on "\n" only; the differ's patch is applied to those lines and the
     * result joined back with "\n".
     */
    static String merge(ChangeSet.ChangeSetDiffer differ, String original) throws Exception {
        Patch<String> patch = differ.computePatch(original);
        return String.join("\n", patch.applyTo(Arrays.asList(original.split("\n"))));
    }

    @Test
    void mergesChangeSetIntoTestClass() throws Exception {
        // The commands are two imports (one of which clashes), a field, a class annotation and two
        // test methods, the second with comments and a blank line in its body.
        ChangeSet changeSet = changeSet("com.example.Account",
            importCommand("org.junit.Assert"),
            importCommand("java.awt.List"),
            fieldCommand("private Account account = new Account();"),
            classAnnotationCommand("@Ignore"),
            testMethodCommand("@Test public void testWithdraw() { List shapes = null; Assert.assertNotNull(account); }"),
            testMethodCommand("@Test public void testBalance() { // balance\n  account.balance();\n\n  // checked\n}"));
        ChangeSet.ChangeSetDiffer differ =
            changeSet.new ChangeSetDiffer(ORDERING, new Configuration(TestFramework.JUnit4));

        String merged = merge(differ, EXISTING);

        // Each key is the test class, the method name and its descriptor, listed in command order;
        // the untouched testDeposit is not included.
        assertEquals(Arrays.asList("com.example.AccountTest.testWithdraw:()V",
            "com.example.AccountTest.testBalance:()V"), differ.getChangedMethods());
        assertTrue(merged.contains("import org.junit.Assert;"), merged);
        // java.awt.List would clash with the existing java.util.List import, so it is not
        // imported, and its one use in the new method is written fully qualified instead.
        assertFalse(merged.contains("import java.awt.List;"), merged);
        assertTrue(merged.contains("java.awt.List shapes = null;"), merged);
        // The existing method's List still means java.util.List and is left alone.
        assertTrue(merged.contains("List<String> log = null;"), merged);
        assertTrue(merged.contains("private Account account = new Account();"), merged);
        // The class annotation goes on its own line directly above the class declaration.
        assertTrue(merged.contains("@Ignore\npublic class AccountTest"), merged);
        // The body of testBalance keeps its comments and blank line, reindented to four spaces.
        assertTrue(merged.contains("account.balance();\n\n    // checked"), merged);
        // No source of the class under test is known, so methods are ordered by name.
        assertTrue(merged.indexOf("testBalance") < merged.indexOf("testDeposit"), merged);
        assertTrue(merged.indexOf("testDeposit") < merged.indexOf("testWithdraw"), merged);
    }

    @Test
    void refusesTestClassOfAnotherPackage() {
        // The class under test lives in com.other while the target test class is in com.example.
        ChangeSet changeSet = changeSet("com.other.Account", testMethodCommand("@Test public void testX() {}"));
        PackageMismatchException e = assertThrows(PackageMismatchException.class,
            () -> changeSet.new ChangeSetDiffer(ORDERING, new Configuration(TestFramework.JUnit4))
                .computePatch(EXISTING));
        // The exception carries both packages, the class under test's first.
        assertEquals("com.other", e.getCutPackage());
        assertEquals("com.example", e.getTestClassPackage());
        assertTrue(e.getMessage().startsWith("Cannot merge a test class of another package"), e.getMessage());
    }

    @Test
    void setsMissingSuperclassAndRefusesAnother() throws Exception {
        CodeGenerationCommand test = testMethodCommand("@Test public void testX() {}");
        Configuration junit = new Configuration(TestFramework.JUnit4);
        // The target has no superclass, so the command's Base is added.
        String merged = merge(changeSet("com.example.Account", superclassCommand("Base"), test)
            .new ChangeSetDiffer(ORDERING, junit), EXISTING);
        assertTrue(merged.contains("public class AccountTest extends Base {"), merged);
        // A type argument is no part of the superclass's name.
        merge(changeSet("com.example.Account", superclassCommand("Base"), test)
            .new ChangeSetDiffer(ORDERING, junit), merged.replace("extends Base", "extends Base<String>"));

        // A superclass different from the one already declared is refused instead of overwritten.
        CombinerException e = assertThrows(CombinerException.class,
            () -> changeSet("com.example.Account", superclassCommand("Other"), test)
                .new ChangeSetDiffer(ORDERING, junit).computePatch(merged));
        assertEquals("Trying to merge classes with incompatible superclasses", e.getMessage());
    }

    @Test
    void mergesSpringAnnotations() throws Exception {
        // The target gains @WebMvcTest with one controller, plus the import for that annotation.
        String existing = EXISTING.replace("public class",
            "@WebMvcTest(controllers = {A.class})\npublic class").replace("import org.junit.Test;",
            "import org.junit.Test;\nimport org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;");
        CodeGenerationCommand test = testMethodCommand("@Test public void testX() {}");
        Configuration junit = new Configuration(TestFramework.JUnit4);

        // B.class and A.class merge with the existing A.class into one sorted list without a
        // duplicate.
        String joined = merge(changeSet("com.example.Account",
            classAnnotationCommand("@WebMvcTest(controllers = {B.class, A.class})"), test)
            .new ChangeSetDiffer(ORDERING, junit), existing);
        assertTrue(joined.contains("@WebMvcTest(controllers = {A.class, B.class})"), joined);
        // A single class literal without braces on the existing side merges the same way as a
        // one-element array.
        String single = merge(changeSet("com.example.Account",
            classAnnotationCommand("@WebMvcTest(controllers = B.class)"), test)
            .new ChangeSetDiffer(ORDERING, junit), existing.replace("{A.class}", "A.class"));
        assertTrue(single.contains("@WebMvcTest(controllers = {A.class, B.class})"), single);

        // The leading annotation takes the place of the controllers annotation, whose unused import goes.
        String replaced = merge(changeSet("com.example.Account",
            importCommand("org.springframework.boot.test.context.SpringBootTest"),
            classAnnotationCommand("@SpringBootTest"), test)
            .new ChangeSetDiffer(ORDERING, junit), existing);
        assertTrue(replaced.contains("@SpringBootTest\npublic class AccountTest"), replaced);
        assertFalse(replaced.contains("WebMvcTest"), replaced);

        // Here the existing @WebMvcTest has no controllers at all, and merging a controller list
        // into it is refused; the message renders the incoming annotation without spaces around
        // "=".
        CombinerException e = assertThrows(CombinerException.class,
            () -> changeSet("com.example.Account",
                classAnnotationCommand("@WebMvcTest(controllers = {B.class})"), test)
                .new ChangeSetDiffer(ORDERING, junit).computePatch(existing.replace("(controllers = {A.class})", "")));
        assertTrue(e.getMessage().startsWith("Cannot merge the controllers of @WebMvcTest(controllers={B.class})"),
            e.getMessage());
    }

    @Test
    void joinsSimpleTestsOnlyWhenEnabled() throws Exception {
        // The existing testDeposit is cut down to the single call assertTrue(true), and the
        // generated testDeposit holds only assertEquals and assertNotNull calls.
        String existing = EXISTING.replace("new Account().deposit(1);", "assertTrue(true);")
            .replace("    List<String> log = null;\n", "");
        ChangeSet changeSet = changeSet("com.example.Account",
            testMethodCommand("@Test public void testDeposit() { assertEquals(2, 1 + 1); assertNotNull(\"cart\"); }"));

        // With JOIN_SIMPLE_TESTS, the generated calls are appended to the existing method of the
        // same name, and that method is reported as changed.
        ChangeSet.ChangeSetDiffer joining = changeSet.new ChangeSetDiffer(ORDERING,
            new Configuration(TestFramework.JUnit4, Feature.JOIN_SIMPLE_TESTS));
        String joined = merge(joining, existing);
        assertTrue(joined.contains("assertTrue(true);\n    assertEquals(2, 1 + 1);\n    assertNotNull(\"cart\");"), joined);
        assertEquals(Collections.singletonList("com.example.AccountTest.testDeposit:()V"),
            joining.getChangedMethods());

        // Without the feature the names clash, so the generated method is added as testDeposit2
        // and that key is reported instead.
        ChangeSet.ChangeSetDiffer adding =
            changeSet.new ChangeSetDiffer(ORDERING, new Configuration(TestFramework.JUnit4));
        String added = merge(adding, existing);
        assertTrue(added.contains("public void testDeposit2() {\n    assertEquals(2, 1 + 1);"), added);
        assertEquals(Collections.singletonList("com.example.AccountTest.testDeposit2:()V"),
            adding.getChangedMethods());
    }

    @Test
    void writesTestNgMockHooks() throws Exception {
        // One @Mock field, one @InjectMocks field and a test that uses both.
        ChangeSet changeSet = changeSet("com.example.Account",
            fieldCommand("@Mock Account account;"),
            fieldCommand("@InjectMocks Bank bank;"),
            testMethodCommand("@Test public void testX() { bank.open(account); }"));

        // Under TestNG with MOCKITO_SESSION, a @BeforeMethod hook starts a strict-stubs Mockito
        // session, and an @AfterMethod hook finishes it and sets the injected field to null.
        String session = merge(changeSet.new ChangeSetDiffer(ORDERING,
            new Configuration(TestFramework.TestNG, Feature.MOCKITO_SESSION)), EXISTING);
        assertTrue(session.contains("@BeforeMethod\n  void testNGMockSetup() {\n    this.mockitoSession = Mockito"
            + ".mockitoSession().initMocks(this).strictness(Strictness.STRICT_STUBS).startMocking();"), session);
        assertTrue(session.contains("@AfterMethod\n  void testNGMockTeardown() {\n"
            + "    this.mockitoSession.finishMocking();\n    this.bank = null;"), session);

        // Without the feature, setup calls MockitoAnnotations.initMocks and teardown resets the
        // mock before clearing the injected field.
        String plain = merge(changeSet.new ChangeSetDiffer(ORDERING, new Configuration(TestFramework.TestNG)),
            EXISTING);
        assertTrue(plain.contains("void testNGMockSetup() {\n    MockitoAnnotations.initMocks(this);"), plain);
        assertTrue(plain.contains("void testNGMockTeardown() {\n    Mockito.reset(this.account);\n"
            + "    this.bank = null;"), plain);

        // JUnit 4 gets neither hook.
        String junit = merge(changeSet.new ChangeSetDiffer(ORDERING, new Configuration(TestFramework.JUnit4)),
            EXISTING);
        assertFalse(junit.contains("testNGMock"), junit);

        // Injected fields alone are set up too, since the teardown clears them.
        String injected = merge(changeSet("com.example.Account", fieldCommand("@InjectMocks Bank bank;"),
            testMethodCommand("@Test public void testX() { bank.open(); }")).new ChangeSetDiffer(ORDERING,
            new Configuration(TestFramework.TestNG, Feature.MOCKITO_SESSION)), EXISTING);
        assertTrue(injected.contains("void testNGMockSetup() {\n    this.mockitoSession = Mockito"), injected);
    }

    @Test
    void removeChangeSetUndoesItsAdd() {
        // The merger starts from EXISTING, orders methods for com.example.Account and keeps its
        // state across the calls below.
        TestCaseMerger merger = new TestCaseMerger(ORDERING.forMethod("com.example.Account"),
            new Configuration(TestFramework.JUnit4), EXISTING);
        ChangeSet first = changeSet("com.example.Account", testMethodCommand("@Test public void testFirst() {}"));
        ChangeSet second = changeSet("com.example.Account", testMethodCommand("@Test public void testSecond() {}"));
        merger.addChangeSet(first);
        // The source is rendered before each drain, and a drain returns only the methods added
        // since the previous one, so testFirst is not reported twice.
        merger.getSource();
        assertEquals(Collections.singletonList("com.example.AccountTest.testFirst:()V"), merger.drainAddedMethods());
        merger.addChangeSet(second);
        assertTrue(merger.getSource().contains("testFirst"));
        assertEquals(Collections.singletonList("com.example.AccountTest.testSecond:()V"), merger.drainAddedMethods());

        // Removal succeeds once; a second removal of the same change set reports false.
        assertTrue(merger.removeChangeSet(first));
        assertFalse(merger.removeChangeSet(first));
        // After the removal, the source is rebuilt without testFirst while testSecond, added
        // later, remains.
        String source = merger.getSource();
        assertFalse(source.contains("testFirst"), source);
        assertTrue(source.contains("testSecond"), source);
    }

    @Test
    void commandSurvivesJson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        CodeGenerationCommand command = importCommand("org.junit.Assert");
        // Serializing a command and reading it back yields an equal object.
        String json = mapper.writeValueAsString(command);
        assertEquals(command, mapper.readValue(json, CodeGenerationCommand.class));
    }
}
