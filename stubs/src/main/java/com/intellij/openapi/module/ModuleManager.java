// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls, and newModule for the host's side.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The modules of one project. */
public final class ModuleManager {
    private static final Map<Project, ModuleManager> MANAGERS = new WeakHashMap<>();
    private final List<Module> modules = new ArrayList<>();

    public static synchronized ModuleManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, p -> new ModuleManager());
    }

    public synchronized Module[] getModules() {
        return modules.toArray(new Module[0]);
    }

    /** Adds a module whose module file is at filePath. */
    public synchronized Module newModule(String filePath, String moduleTypeId) {
        Path file = Paths.get(filePath);
        Module module = () -> file;
        modules.add(module);
        return module;
    }
}
