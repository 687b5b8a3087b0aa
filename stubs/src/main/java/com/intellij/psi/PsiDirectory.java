// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

/** A folder of a project's source tree. */
public final class PsiDirectory {
    private final VirtualFile file;

    PsiDirectory(VirtualFile file) {
        this.file = file;
    }

    public VirtualFile getVirtualFile() {
        return file;
    }
}
