// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.openapi.extensions;

/** The id of a plug-in. */
public final class PluginId {
    private final String id;

    private PluginId(String id) {
        this.id = id;
    }

    /**
     * Not interned, unlike the platform.
     */
    public static PluginId getId(String id) {
        return new PluginId(id);
    }

    public String getIdString() {
        return id;
    }
}
