/*
 * Wires the settings entry of the browser screen's side menu to post an OpenSettingsEvent on the
 * event bus.
 */
package com.qihoo.haosou.ui;

import android.app.Activity;
import android.view.View;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.OpenSettingsEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;

/** The side menu of the browser screen: its settings entry. */
public class SideMenuHelper {

    public SideMenuHelper(Activity activity) {
        // A layout without this view gets no listener and no error.
        View settings = activity.findViewById(R.id.side_menu_setting);
        if (settings != null) {
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only posts the event; whatever subscribes to OpenSettingsEvent on the bus
                    // opens the settings.
                    QEventBus.getEventBus().post(new OpenSettingsEvent());
                }
            });
        }
    }
}
