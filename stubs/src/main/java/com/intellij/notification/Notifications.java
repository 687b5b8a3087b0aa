// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls. With no IDE window, a notification goes to standard error.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

/** Where notifications are posted. */
public interface Notifications {
    final class Bus {
        private Bus() {}

        /**
         * project is ignored here.
         */
        public static void notify(Notification notification, Project project) {
            System.err.println(notification);
        }
    }
}
