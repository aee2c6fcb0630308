package com.qihoo.haosou;

/** Posted once the application is ready; its background handler loads channel and domain data. */
public class AppInitEvent {
    public final QihooApplication app;

    public AppInitEvent(QihooApplication app) {
        this.app = app;
    }
}
