package net.rendavia.orpheodroid.ui.download;

/**
 * Notifications of the download; held but not used by the app.
 */
public class NotificationHelper {
}
