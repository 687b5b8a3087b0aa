/*
 * Checks CombinerUtil's static helpers by calling them with fixed inputs and comparing against
 * expected results. Two tests reach outside themselves: one points the updates source at a
 * temporary file through a system property, and one registers a project and modules with the IDE's
 * managers under a temporary folder.
 */
package com.zalviren.combiner.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.targets.MethodTarget;
import com.zalviren.cover.updates.UpdateInfo;
import com.zalviren.intellij.plugin.context.PluginContextImpl;
import com.zalviren.tir.model.types.TypeNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombinerUtilTest {

  /**
   * Sets the public fields directly; UpdateInfo compares by both name and expiration.
   */
  private static UpdateInfo update(final String name, final Date expiration) {
    final UpdateInfo info = new UpdateInfo();
    info.Name = name;
    info.Expiration = expiration;
    return info;
  }

  @Test
  void createEventBuildsSnapshotFromPairs() {
    // Arguments after the name are key-value pairs, kept in the order given.
    final Snapshot snapshot = CombinerUtil.createEvent(3, "merge", "a", "1", "b", "2");
    assertEquals(3, snapshot.revision);
    assertEquals("merge", snapshot.name);
    assertEquals("{a=1, b=2}", snapshot.properties.toString());
    // A key without a value is rejected.
    assertThrows(IllegalArgumentException.class, () -> CombinerUtil.createEvent(1, "merge", "a"));
  }

  @Test
  void linksEscapeAndShortenNames() {
    // Angle brackets are escaped in both the reference and the shown text, and the shown text
    // drops the package and the descriptor.
    final String method = CombinerUtil.methodLink("com.x.Foo.<init>:()V");
    assertTrue(method.endsWith("-method-reference:com.x.Foo.&lt;init&gt;:()V\">Foo.&lt;init&gt;</a>"), method);
    // A class link keeps the nested name with its $ and escapes the type arguments.
    final String type = CombinerUtil.classLink("com.x.Outer$Inner<T>");
    assertTrue(type.endsWith("-class-reference:com.x.Outer$Inner&lt;T&gt;\">Outer$Inner&lt;T&gt;</a>"), type);
  }

  @Test
  void cancelAllCancelsEachAndSkipsNulls() {
    final AtomicInteger cancels = new AtomicInteger();
    final Cancellable work = cancels::incrementAndGet;
    final FutureTask<Void> future = new FutureTask<>(() -> null);

    // The null in the middle must be skipped without an exception.
    CombinerUtil.cancelAll(work, null, future);

    assertEquals(2, cancels.get());
    // The FutureTask never ran, so cancelling it succeeds.
    assertTrue(future.isCancelled());
  }

  @Test
  void fetchUpdatesAddsNewEntriesAndPrunesExpired(@TempDir final Path dir) throws Exception {
    final Path json = dir.resolve("updates.json");
    // Three entries: one with no expiration, one with the same name and expiration as the known
    // entry in the list, and one named stale whose expiration is a date string.
    Files.write(json, ("[{\"Name\":\"new\",\"Expiration\":null},"
        + "{\"Name\":\"known\",\"Expiration\":32503680000000},"
        + "{\"Name\":\"stale\",\"Expiration\":\"2000-01-01\"}]").getBytes());
    // A mutable list, because fetchUpdates changes it in place; the entry named gone expires at
    // epoch 0.
    final List<UpdateInfo> updates = new ArrayList<>(Arrays.asList(
        update("known", new Date(32503680000000L)),
        update("gone", new Date(0))));
    // Points the fetch at the local file; the finally block clears the property even when fetching
    // throws, so later tests do not see it.
    System.setProperty("com.zalviren.cover.updates.url", json.toUri().toString());
    try {
      CombinerUtil.fetchUpdates(updates);
    } finally {
      System.clearProperty("com.zalviren.cover.updates.url");
    }
    // Expected outcome: gone is pruned, known stays once, new is appended after it, and stale is
    // not added.
    assertEquals(Arrays.asList("known", "new"), updates.stream().map(u -> u.Name).collect(Collectors.toList()));
  }

  @Test
  void limitsFollowSettings() {
    assertEquals(-2, CombinerUtil.adjustLimit(-5));
    // The shipped settings lift no limit.
    assertEquals(0, CombinerUtil.adjustLimit(0));
    assertEquals(7, CombinerUtil.adjustLimit(7));
    // With no buckets every name falls in bucket 0, which the offset moves.
    assertEquals(0, CombinerUtil.randomBucket("name", 0, 0, 5, false));
    assertEquals(-2, CombinerUtil.randomBucket("name", 0, 1, 5, false));
    // This name's hash plus the jitter 0 is Integer.MIN_VALUE; the bucket still lies in [0, 2].
    for (int i = 0; i < 50; i++) {
      // Repeated so that the range is checked over many calls, not just one.
      final int bucket = CombinerUtil.randomBucket("polygenelubricants", 2, 0, 1, false);
      assertTrue(bucket >= 0 && bucket <= 2, Integer.toString(bucket));
    }
  }

  @Test
  void urlsCarryDescriptorVersion() {
    // The URLs carry the version without its -SNAPSHOT qualifier, so 1.0.0-SNAPSHOT gives 1.0.0.
    assertEquals("1.0.0-SNAPSHOT", CombinerUtil.pluginVersion());
    assertEquals("https://docs.vendor.example/cover/1.0.0/user-manual/", CombinerUtil.userManualUrl());
    assertTrue(CombinerUtil.eulaUrl().endsWith("/cover/1.0.0/user-manual/topics/legal/eula.html"));
    assertTrue(CombinerUtil.privacyNoticeUrl().endsWith("/cover/1.0.0/user-manual/topics/legal/privacy-notice.html"));
  }

  @Test
  void pluginContextResolvesThroughOpenProject(@TempDir final Path base) throws Exception {
    // The project's base path is the temporary folder, so every file under that folder resolves to
    // this project.
    final Project project = () -> base.toString();
    ProjectManager.getInstance().openProject(project);
    // The module file sits in app, so app's folder holds the target source declared next.
    final Module module = ModuleManager.getInstance(project).newModule(base.resolve("app/app.iml").toString(), "JAVA");
    final MethodTarget target = new MethodTarget("com.x.A.f:()V", base.resolve("app/src/com/x/A.java"));

    final PluginContextImpl context = (PluginContextImpl) CombinerUtil.createPluginContext(target);
    assertSame(project, context.project);
    assertSame(module, context.module);

    final Path index = CombinerUtil.indexPluginPath(target);
    // The index path lies under the project base and ends in index-plugin followed by the target's
    // name.
    assertTrue(index.startsWith(base) && index.endsWith(Paths.get("index-plugin", target.Name)), index.toString());

    // The innermost module that holds the file is taken.
    final Module child =
        ModuleManager.getInstance(project).newModule(base.resolve("app/child/child.iml").toString(), "JAVA");
    // Both app and app/child hold this file; child's folder has more path segments, so it is the
    // one chosen.
    assertSame(child, ((PluginContextImpl) CombinerUtil.createPluginContext(
        new MethodTarget("com.x.C.g:()V", base.resolve("app/child/src/com/x/C.java")))).module);

    // lib/B.java is inside the project but under no module's folder, and that case must fail with
    // NoSuchElementException.
    assertThrows(NoSuchElementException.class, () -> CombinerUtil.createPluginContext(
        new MethodTarget("B.g:()V", base.resolve("lib/B.java"))));
  }

  @Test
  void containsTypeNodeLooksBelowOnly() {
    final TypeNode integer = new TypeNode("Integer");
    final TypeNode number = new TypeNode("Number", integer);
    final TypeNode object = new TypeNode("Object", number, new TypeNode("String"));
    // Integer lies two levels below Object, reached through Number.
    assertTrue(CombinerUtil.containsTypeNode(object, integer));
    assertTrue(CombinerUtil.containsTypeNode(number, number));
    // Number is above Integer, not below it, so it is not found.
    assertFalse(CombinerUtil.containsTypeNode(integer, number));
  }

  @Test
  void textHelpersDoWhatTheirCommentsSay() {
    // Output uses a two-space indent with each array element on its own line; a top-level array is
    // rejected.
    assertEquals("{\n  \"a\": [\n    1\n  ]\n}", CombinerUtil.prettyJson("{\"a\":[1]}"));
    assertThrows(IllegalStateException.class, () -> CombinerUtil.prettyJson("[1]"));
    // Letters rotate while the comma, space and exclamation mark stay; applying rot13 twice gives
    // back the input.
    assertEquals("No, m!", CombinerUtil.rot13("Ab, z!"));
    assertEquals("Ab, z!", CombinerUtil.rot13(CombinerUtil.rot13("Ab, z!")));
    // URLParser lowers URL but keeps the P that starts Parser; Url and URL both give url;
    // lower-case and empty input pass through unchanged.
    assertEquals(Arrays.asList("urlParser", "url", "url", "url", ""),
        Arrays.asList(CombinerUtil.decapitalizeAcronym("URLParser"), CombinerUtil.decapitalizeAcronym("Url"),
            CombinerUtil.decapitalizeAcronym("URL"), CombinerUtil.decapitalizeAcronym("url"),
            CombinerUtil.decapitalizeAcronym("")));
    assertEquals("a\nb", CombinerUtil.normalizeNewlines("a" + System.lineSeparator() + "b"));
    // The cases show the rule: same signs give the smaller value, opposite signs the larger, and a
    // zero gives 0. In int arithmetic 65536 × 196608 = 3·2^32 wraps to 0, yet the next cases still
    // expect the smaller values.
    assertEquals(Arrays.asList(3, -5, 5, 0), Arrays.asList(CombinerUtil.smallestNonZero(3, 5),
        CombinerUtil.smallestNonZero(-3, -5), CombinerUtil.smallestNonZero(-3, 5), CombinerUtil.smallestNonZero(0, 4)));
    // Products past the int range keep the rule.
    assertEquals(Arrays.asList(65536, -196608), Arrays.asList(CombinerUtil.smallestNonZero(65536, 196608),
        CombinerUtil.smallestNonZero(-65536, -196608)));
  }
}
