/*
 * Adapts TabManager's live tab list: the count and the items are read from it on every call, so
 * the adapter keeps no copy that could go stale. Each row shows the page title, or the tab's query
 * when the title is null. Its close button closes that tab through WebviewTabsFragment and then
 * redraws the list.
 */
package com.qihoo.haosou.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.view.searchview.TabManager;
import com.qihoo.haosou.view.searchview.WebviewInstance;

/** The open tabs of TabManager, each with its title and a close button. */
public class TabsAdapter extends BaseAdapter {
    private final WebviewTabsFragment fragment;
    private final LayoutInflater inflater;

    public TabsAdapter(WebviewTabsFragment fragment, Context context) {
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return TabManager.getInstance().getTabs().size();
    }

    @Override
    public WebviewInstance getItem(int position) {
        return TabManager.getInstance().getTabs().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever a tab before them is closed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.haosou_tab_item, parent, false);
            // The width is set only when a row is first inflated; recycled rows keep the width
            // they were given then.
            convertView.findViewById(R.id.layout_tab_item).getLayoutParams().width =
                    WebviewTabsFragment.getTabWidth(parent.getContext());
        }
        String title = getItem(position).getBrowserWebView().getTitle();
        ((TextView) convertView.findViewById(R.id.tab_title)).setText(title != null ? title : getItem(position).getQuery());
        // The listener is replaced on every bind, so it captures the row's current position rather
        // than the one it was inflated for.
        convertView.findViewById(R.id.tab_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.closeTab(position);
                // Redraws at once so that counts and positions are read again from TabManager
                // after the close.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
