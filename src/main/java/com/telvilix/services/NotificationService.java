/*
 * Keeps a static reference to the listener instance while the system has it connected, and
 * getNotifications reads through that reference to filter the active notifications down to this
 * app's package. onListenerConnected sets the reference, while onListenerDisconnected and
 * onDestroy clear it.
 */
package com.telvilix.services;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification listener, used where NotificationManager cannot list the app's active
 * notifications. getNotifications() is empty while the listener is not connected.
 */
public class NotificationService extends NotificationListenerService {

    private static NotificationService sConnected;

    /**
     * The app's own notifications that are showing now.
     */
    public static List<StatusBarNotification> getNotifications() {
        final List<StatusBarNotification> result = new ArrayList<>();
        // The field is read once into a local, so a disconnect on another thread after the null
        // check cannot null it between the calls below.
        final NotificationService service = sConnected;
        if (service == null) {
            return result;
        }

        // The array may hold notifications of other packages, hence the package filter; a null
        // array gives the empty list.
        final StatusBarNotification[] active = service.getActiveNotifications();
        if (active != null) {
            final String packageName = service.getPackageName();
            for (StatusBarNotification notification : active) {
                if (packageName.equals(notification.getPackageName())) {
                    result.add(notification);
                }
            }
        }
        return result;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        sConnected = this;
    }

    @Override
    public void onListenerDisconnected() {
        sConnected = null;
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        // Clears the reference only when it still points at this instance, so a newer connected
        // instance is kept.
        if (sConnected == this) {
            sConnected = null;
        }
        super.onDestroy();
    }
}
