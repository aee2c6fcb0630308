package com.qihoo.haosou._public.events;

/** Asks for the device position to be stored in LocationStore. */
public class LocationRequestEvent {
    public final boolean enable;
    public final boolean update;

    public LocationRequestEvent(boolean enable, boolean update) {
        this.enable = enable;
        this.update = update;
    }
}
