package com.qihoo.haosou;

/** Posted after AppInitEvent; its handler starts the session and the core components. */
public class PostInitEvent {
    public final QihooApplication app;

    public PostInitEvent(QihooApplication app) {
        this.app = app;
    }
}
