package com.zalviren.intellij.plugin.i18n;

import java.util.ResourceBundle;

/**
 * The plug-in's texts, read from messages.properties beside this class.
 */
public final class Messages {

  /**
   * Read at class load. A missing bundle or key throws MissingResourceException, so every key must
   * exist in messages.properties.
   */
  private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle("com.zalviren.intellij.plugin.i18n.messages");

  public static final String notification_cannot_open_browser_title =
      BUNDLE.getString("notification_cannot_open_browser_title");

  public static final String notification_cannot_open_browser_message =
      BUNDLE.getString("notification_cannot_open_browser_message");

  /** {0} is the query-encoded body of the mail. */
  public static final String mailto_url_pattern = BUNDLE.getString("mailto_url_pattern");

  private Messages() {
  }
}
