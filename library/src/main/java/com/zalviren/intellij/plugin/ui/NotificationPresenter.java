/*
 * Posts notifications to one project through the platform's notification bus, all under a single
 * fixed group id.
 */
package com.zalviren.intellij.plugin.ui;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;

/**
 * Shows the plug-in's notifications in a project.
 */
public final class NotificationPresenter {

  private static final String GROUP_ID = "com.zalviren.intellij.cover.plugin";

  private final Project project;

  public NotificationPresenter(final Project project) {
    this.project = project;
  }

  public final void showNotification(final String title, final String message) {
    // Every message is shown as an error, whatever its content; the project given at construction
    // decides where it appears.
    Notifications.Bus.notify(new Notification(GROUP_ID, title, message, NotificationType.ERROR), project);
  }
}
