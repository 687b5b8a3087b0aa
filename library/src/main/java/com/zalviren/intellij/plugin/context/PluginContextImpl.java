package com.zalviren.intellij.plugin.context;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.zalviren.cover.api.ApiContext;

/**
 * The context of a run inside the IDE: the project and the module it works on.
 */
public final class PluginContextImpl implements ApiContext {

  /**
   * Both fields are held as given. Nothing here checks that the module belongs to the project.
   */
  public final Project project;

  public final Module module;

  public PluginContextImpl(final Project project, final Module module) {
    this.project = project;
    this.module = module;
  }
}
