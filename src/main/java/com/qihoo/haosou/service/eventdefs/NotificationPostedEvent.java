/*
 * Event carrying a notification that was posted and its id; both fields are fixed at construction
 * and never change.
 */
package com.qihoo.haosou.service.eventdefs;

import android.app.Notification;

public class NotificationPostedEvent {
    public final Notification notification;
    public final int id;

    public NotificationPostedEvent(Notification notification, int id) {
        this.notification = notification;
        this.id = id;
    }
}
