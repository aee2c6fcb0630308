package com.qihoo.haosou.event;

/** A page header asks for the tab it names. */
public class GotoTabEvent {
    public final String header;

    public GotoTabEvent(String header) {
        this.header = header;
    }
}
