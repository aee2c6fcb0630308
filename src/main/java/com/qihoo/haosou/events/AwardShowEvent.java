/*
 * Carries one flag, show, fixed at construction because the field is final.
 */
package com.qihoo.haosou.events;

public class AwardShowEvent {
    public final boolean show;

    public AwardShowEvent(boolean show) {
        this.show = show;
    }
}
