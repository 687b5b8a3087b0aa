// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls. Plug-ins are the META-INF/plugin.xml files on the class path.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

/** The plug-ins installed in the IDE. */
public final class PluginManagerCore {
    private PluginManagerCore() {}

    /** The descriptor of the plug-in with this id, or null when none is installed. */
    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        try {
            Enumeration<URL> descriptors =
                    PluginManagerCore.class.getClassLoader().getResources("META-INF/plugin.xml");
            while (descriptors.hasMoreElements()) {
                Document xml;
                try (InputStream in = descriptors.nextElement().openStream()) {
                    xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
                if (id.getIdString().equals(text(xml, "id"))) {
                    String version = text(xml, "version");
                    return () -> version;
                }
            }
            return null;
        } catch (Exception e) {
            // Unlike the platform, any unreadable plugin.xml on the class path makes this throw.
            throw new IllegalStateException("Unreadable plug-in descriptor", e);
        }
    }

    private static String text(Document xml, String tag) {
        return xml.getElementsByTagName(tag).getLength() == 0
                ? null : xml.getElementsByTagName(tag).item(0).getTextContent().trim();
    }
}
