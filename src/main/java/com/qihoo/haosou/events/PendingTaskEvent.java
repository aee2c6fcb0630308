package com.qihoo.haosou.events;

/** A task for the browser activity to queue. */
public class PendingTaskEvent {
    public final Runnable task;

    public PendingTaskEvent(Runnable task) {
        this.task = task;
    }
}
