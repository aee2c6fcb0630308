/*
 * Shows a small drop-down menu of icon-and-title rows in a PopupWindow. The constructor inflates
 * the popup layout, fills its ListView through a private adapter built from the given MenuItem
 * list, and sizes the window. Taps on rows are forwarded to whatever listener was set with
 * setItemClickListener, so the listener can be set or replaced after construction.
 */
package com.zalratec.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.adapter.BaseListAdapter;
import com.utils.TaskUtils;

import java.util.List;

/**
 * 书列表菜单的PopupWindow
 */
public class BookListPopup extends PopupWindow{

    private ListView listView;

    /**
     * Optional; the internal list listener checks it for null on each tap, so taps before a
     * listener is set are ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener;

    public BookListPopup(Context context, List<MenuItem> items){
        View layout = LayoutInflater.from(context).inflate(R.layout.pop_book_list_menu, null);

        initListView(context, items, layout);

        setContentView(layout);
        // Fixed 85 dp width, converted to pixels; the height follows the rows.
        setWidth(TaskUtils.dpToPx(85.0F));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Focusable plus outside-touchable lets a touch outside the popup dismiss it; PopupWindow
        // needs the transparent background drawable set below for that on older platform versions.
        setOutsideTouchable(true);
        update();
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    private void initListView(Context context, List<MenuItem> items, View layout) {
        listView = (ListView)layout.findViewById(R.id.pop_shelf_list);
        BookListAdapter adapter = new BookListAdapter(context);
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(adapterView, view, pos, id);
                }
            }
        });
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Plain holder for one row: a drawable resource id for the icon and the text shown beside it.
     */
    public static class MenuItem{
        public MenuItem(int iconResId, String title){
            this.iconResId = iconResId;
            this.title = title;
        }

        public int iconResId;
        public String title;
    }

    private static class BookListAdapter extends BaseListAdapter<MenuItem>{
        public BookListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = inflater.inflate(R.layout.item_book_list_menu, null);
            MenuItem item = items.get(position);

            ImageView iconImg = (ImageView) v.findViewById(R.id.item_img);
            iconImg.setImageResource(item.iconResId);

            TextView labelTxt = (TextView) v.findViewById(R.id.item_text);
            labelTxt.setText(item.title);

            // Only the last row hides its divider. For example, with three items the rows at
            // positions 0 and 1 keep theirs and position 2 does not.
            if(position == getCount() - 1){
                v.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            return v;
        }
    }
}
