// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.notification;

/** A message shown in the IDE's notification area. */
public class Notification {
    private final String title;
    private final String content;
    private final NotificationType type;

    /**
     * groupId is ignored, unlike the platform's.
     */
    public Notification(String groupId, String title, String content, NotificationType type) {
        this.title = title;
        this.content = content;
        this.type = type;
    }

    @Override
    public String toString() {
        return type + ": " + title + ": " + content;
    }
}
