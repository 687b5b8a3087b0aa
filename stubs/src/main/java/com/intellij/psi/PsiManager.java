// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The source tree of a project. */
public final class PsiManager {
    private PsiManager() {}

    /**
     * Ignores project; new each call, unlike platform.
     */
    public static PsiManager getInstance(Project project) {
        return new PsiManager();
    }

    /** The folder for file, or null when file is missing or not a folder. */
    public PsiDirectory findDirectory(VirtualFile file) {
        return file != null && Files.isDirectory(Paths.get(file.getPath())) ? new PsiDirectory(file) : null;
    }
}
