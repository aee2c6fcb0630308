/*
 * Popup that inflates the more-menu layout and wires its four entries to one click handler, which
 * turns each tap into an event on QEventBus. The popup opens nothing itself; the screens
 * subscribed to those events do the work.
 */
package com.qihoo.haosou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.events.ExitAppRequestEvent;
import com.qihoo.haosou.events.OpenDownloadEvent;
import com.qihoo.haosou.events.OpenHistoryEvent;
import com.qihoo.haosou.events.OpenSettingsEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;

/** The "more" menu of the tab bar: history, downloads, settings and exit. */
public class MoreMenuPopup extends PopupWindow implements View.OnClickListener {
    private final View contentView;

    public MoreMenuPopup(Context context) {
        // The final true makes the popup focusable, so it takes key events, and
        // setOutsideTouchable lets a tap outside dismiss it.
        super(LayoutInflater.from(context).inflate(R.layout.haosou_more_menu, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentView = getContentView();
        contentView.findViewById(R.id.more_menu_history).setOnClickListener(this);
        contentView.findViewById(R.id.more_menu_download).setOnClickListener(this);
        contentView.findViewById(R.id.more_menu_setting).setOnClickListener(this);
        contentView.findViewById(R.id.more_menu_exit).setOnClickListener(this);
        setOutsideTouchable(true);
    }

    public void show(View anchorView) {
        showAsDropDown(anchorView);
    }

    public void onThemeChanged(int theme, TypedArray typedArray) {
        // The background comes from index 15 of the theme's attribute array; when that entry is
        // missing, the default 0 clears the background.
        contentView.setBackgroundResource(typedArray.getResourceId(15, 0));
    }

    @Override
    public void onClick(View v) {
        // Dismissed before posting, so the menu is gone whatever the event leads to, including
        // exit.
        dismiss();
        int id = v.getId();
        // A view id matching none of the four entries posts nothing.
        if (id == R.id.more_menu_history) {
            QEventBus.getEventBus().post(new OpenHistoryEvent());
        } else if (id == R.id.more_menu_download) {
            QEventBus.getEventBus().post(new OpenDownloadEvent());
        } else if (id == R.id.more_menu_setting) {
            QEventBus.getEventBus().post(new OpenSettingsEvent());
        } else if (id == R.id.more_menu_exit) {
            QEventBus.getEventBus().post(new ExitAppRequestEvent());
        }
    }
}
