/*
 * Builds one app row at the top of a container and fills its texts from an App. init has to run
 * before bind, because bind writes into the name and info views that init looks up. release clears
 * the icon image and drops the row reference, but it does not remove the row from the container.
 */
package com.qihoo.haosou.view.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.bean.App;
import com.qihoo.haosou.subscribe.vertical.book.R;

/** Header row of one app: icon, name, size and download count. */
public class AppViewHolder {
    private final Context context;
    private View rootView;
    public ImageView iconView;
    private TextView nameView;
    private TextView infoView;

    public AppViewHolder(Context context) {
        this.context = context;
    }

    /** Inflates the row into the top of the container. */
    public void init(ViewGroup container) {
        // Passing false for attachToRoot returns the row unattached, so the next line can insert
        // it at index 0 instead of appending it.
        rootView = LayoutInflater.from(context).inflate(R.layout.haosou_app_item, container, false);
        container.addView(rootView, 0);
        iconView = (ImageView) rootView.findViewById(R.id.app_icon);
        nameView = (TextView) rootView.findViewById(R.id.app_name);
        infoView = (TextView) rootView.findViewById(R.id.app_info);
    }

    public void bind(int position, View convertView, ViewGroup parent, App app) {
        nameView.setText(app.name);
        // The byte count is formatted by the platform formatter into a readable size, followed by
        // two spaces and the raw download count.
        infoView.setText(android.text.format.Formatter.formatFileSize(context, app.size) + "  " + app.download_times);
    }

    public void release() {
        if (iconView != null) {
            iconView.setImageDrawable(null);
        }
        rootView = null;
    }
}
