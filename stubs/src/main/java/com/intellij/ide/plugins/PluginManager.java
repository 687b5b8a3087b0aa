// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

/** The plug-ins installed in the IDE. */
public final class PluginManager {
    private PluginManager() {}

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        return PluginManagerCore.getPlugin(id);
    }
}
