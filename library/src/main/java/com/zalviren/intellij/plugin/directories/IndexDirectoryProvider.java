package com.zalviren.intellij.plugin.directories;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

/**
 * Gives the folder under which the plug-in keeps its index for a project: the project's root.
 */
public final class IndexDirectoryProvider {

  private final Project project;

  public IndexDirectoryProvider(final Project project) {
    this.project = project;
  }

  public final PsiDirectory getDirectory() {
    // Nothing is cached; the root folder is looked up again on each call.
    return PsiManager.getInstance(project)
        .findDirectory(LocalFileSystem.getInstance().findFileByPath(project.getBasePath()));
  }
}
