package com.zalviren.intellij.plugin.context;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.zalviren.cover.targets.MethodTarget;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

/**
 * Finds the open project, and the module in it, whose folder holds a target's source file.
 */
public final class ProjectResolver {

  public final Project resolveProject(final MethodTarget target) {
    // The first open project whose base path is a prefix of the file wins. Path.startsWith
    // compares whole name elements, not characters.
    return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
        .filter(project -> target.SourceFile.startsWith(Paths.get(project.getBasePath())))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No open project holds " + target.SourceFile));
  }

  /** The innermost module whose folder holds the target's source file; empty when none does. */
  public final Optional<Module> resolveModule(final MethodTarget target) {
    // Throws, as resolveProject does, when no open project holds the file. The result is empty
    // only when a project matches but none of its modules does.
    return Arrays.stream(ModuleManager.getInstance(resolveProject(target)).getModules())
        .filter(module -> target.SourceFile.startsWith(module.getModuleNioFile().getParent()))
        .max(Comparator.comparingInt(module -> module.getModuleNioFile().getParent().getNameCount()));
  }
}
