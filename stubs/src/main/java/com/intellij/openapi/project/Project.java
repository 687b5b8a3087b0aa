// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.openapi.project;

/** A project open in the IDE. */
public interface Project {
    /** The project's root folder. */
    String getBasePath();
}
