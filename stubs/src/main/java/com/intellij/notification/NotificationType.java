// Stand-in for the IntelliJ platform, which hosts the plug-in and is served by no registry:
// only the members the plug-in calls.
package com.intellij.notification;

/** How a notification is shown. */
public enum NotificationType { ERROR }
