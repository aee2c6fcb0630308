package com.qihoo.haosou.view.searchview;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.HideMenuEvent;

/** Follows the browser view's window: while it is attached, hide() closes the open menu. */
public class LifecycleHelper {
    private boolean attached;

    public void onAttach() {
        attached = true;
    }

    public void onDetach() {
        attached = false;
    }

    public void hide() {
        if (attached) {
            QEventBus.getEventBus().post(new HideMenuEvent());
        }
    }

    public void release() {
        attached = false;
    }
}
