/*
 * Carries one final visible flag, fixed when the event is built.
 */
package com.qihoo.haosou.events;

public class SearchBarVisibilityEvent {
    public final boolean visible;

    public SearchBarVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
