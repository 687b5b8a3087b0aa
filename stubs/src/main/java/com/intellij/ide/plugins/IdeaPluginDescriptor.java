// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.ide.plugins;

/** What a plug-in's descriptor, META-INF/plugin.xml, declares. */
public interface IdeaPluginDescriptor {
    String getVersion();
}
