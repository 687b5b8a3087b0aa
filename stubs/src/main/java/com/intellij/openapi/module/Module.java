// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.openapi.module;

import java.nio.file.Path;

/** A module of a project; its sources lie in the folder of its module file. */
public interface Module {
    Path getModuleNioFile();
}
