// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The files of this machine. */
public final class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    /** The file at path, or null when there is none. */
    public VirtualFile findFileByPath(String path) {
        // New object per call, unlike the platform.
        return Files.exists(Paths.get(path)) ? new VirtualFile(path) : null;
    }
}
