/*
 * Tests how test methods are linked to the methods of p.Account they call, and how they are
 * ordered. Snippets parsed as an AccountTest class supply the test methods. matchName maps each
 * test method to a name in NAMES. A MethodOrdering built over a temporary source root picks each
 * test's predecessor.
 */
package com.zalviren.combiner.ordering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.combiner.ast.SourceParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MethodOrderingTest {

  /**
   * The candidate names; the test calling the constructor is expected to map to "<init>".
   */
  private static final List<String> NAMES = Arrays.asList("<init>", "get", "getValue", "withdraw");

  private static List<MethodDeclaration> methods(final String body) {
    // The body is wrapped in one class, so the type at index 0 holds every snippet's methods in
    // source order.
    final CompilationUnit unit = new SourceParser().parse(ASTParser.K_COMPILATION_UNIT,
        "class AccountTest { " + body + " }", CompilationUnit.class);
    return Arrays.asList(((TypeDeclaration) unit.types().get(0)).getMethods());
  }

  @Test
  void matchNamePrefersLongestCallAndNamedConstructorTests() {
    final List<MethodDeclaration> tests = methods(
        "void testGetValueTwice() { a.get(); a.getValue(); }"
            + " void testConstructor() { new p.Account(); }"
            + " void testCreate() { new Account(); }");
    assertEquals(Optional.of("getValue"), MethodNameMatcher.matchName("p.Account", NAMES, tests.get(0)));
    assertEquals(Optional.of("<init>"), MethodNameMatcher.matchName("p.Account", NAMES, tests.get(1)));
    // The unqualified new Account() is expected to yield no match, unlike the qualified call
    // above.
    assertEquals(Optional.empty(), MethodNameMatcher.matchName("p.Account", NAMES, tests.get(2)));
  }

  @Test
  void testsOfOneMethodAreOrderedByName(@TempDir final Path root) throws Exception {
    Files.createDirectories(root.resolve("p"));
    Files.write(root.resolve("p/Account.java"),
        "package p; public class Account { public int getValue() { return 0; } public void withdraw() {} }"
            .getBytes());
    // The supplier gives a one-entry map with root as both key and value; p/Account.java was
    // written under root.
    final MethodSet<MethodDeclaration> ordering =
        new MethodOrdering(() -> Collections.singletonMap(root, root)).forMethod("p.Account");
    final List<MethodDeclaration> tests = methods("void testGetValue() { a.getValue(); }"
        + " void testWithdraw() { a.withdraw(); } void testWithdrawTwice() { a.withdraw(); }"
        + " void testWithdrawAll() { a.withdraw(); }");

    // Among testGetValue, testWithdraw and testWithdrawTwice, testWithdrawAll's predecessor is
    // expected to be testWithdraw.
    assertEquals(Optional.of(tests.get(1)),
        ordering.findPredecessor(tests.get(3), tests.subList(0, 3), m -> m.getName().getIdentifier()));
    assertEquals(Optional.of(tests.get(0)),
        ordering.findPredecessor(tests.get(1), tests.subList(0, 1), m -> m.getName().getIdentifier()));
  }
}
