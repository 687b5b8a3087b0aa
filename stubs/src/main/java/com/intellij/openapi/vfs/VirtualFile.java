// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.openapi.vfs;

/** A file or folder as the IDE sees it. */
public class VirtualFile {
    private final String path;

    VirtualFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
