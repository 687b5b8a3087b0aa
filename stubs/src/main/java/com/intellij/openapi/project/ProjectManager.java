// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls, and openProject for the host's side.
package com.intellij.openapi.project;

import java.util.ArrayList;
import java.util.List;

/** The projects open in the IDE. */
public final class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> open = new ArrayList<>();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public synchronized Project[] getOpenProjects() {
        return open.toArray(new Project[0]);
    }

    public synchronized boolean openProject(Project project) {
        return open.add(project);
    }
}
