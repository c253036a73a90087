package com.calnoto;

/**
 * A push message as the app reads it, whatever push service delivered it.
 */
public interface IPushMessage {
    String getMessageType();

    boolean isBackground();

    boolean isNotification();

    String getNotificationText();

    String getNotificationTitle();

    String getNotificationTip();

    String getBackgroundMessage();

    String getForUser();
}
