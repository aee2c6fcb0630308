package com.qihoo.haosou.event;

/** Asks the tab screen for the tab at index. */
public class SwitchTabEvent {
    private final int index;

    public SwitchTabEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
