/*
 * Event carrying a notification that was cancelled and the id it was posted under; both fields are
 * fixed at construction.
 */
package com.qihoo.haosou.service.eventdefs;

import android.app.Notification;

public class NotificationCancelledEvent {
    public final Notification notification;
    public final int id;

    public NotificationCancelledEvent(Notification notification, int id) {
        this.notification = notification;
        this.id = id;
    }
}
