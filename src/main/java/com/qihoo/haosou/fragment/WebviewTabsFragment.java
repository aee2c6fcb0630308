/*
 * Shows the list of open browser tabs held by TabManager and lets the user close, delete, clear or
 * add tabs. TabsAdapter supplies the rows, and the button, list-callback and item-click listeners
 * are each built with a reference to this fragment. The package-private operations closeTab,
 * deleteTab, openNewTab and clearAllTabs change TabManager, record a usage count through UrlCount
 * and post bus events such as TabClosedEvent, NewTabEvent or ForwardEvent. onHiddenChanged
 * refreshes the list and empty-state controls when the fragment is shown, and TabsChangedEvent
 * refreshes the adapter. Two static helpers cache thumbnail dimensions.
 */
package com.qihoo.haosou.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.funccount.UrlCount;
import com.qihoo.haosou._public.funccount.UrlCount.FunctionCount;
import com.qihoo.haosou.core.display.DisplayUtils;
import com.qihoo.haosou.event.ForwardEvent;
import com.qihoo.haosou.event.NewTabEvent;
import com.qihoo.haosou.event.TabClosedEvent;
import com.qihoo.haosou.event.TabsChangedEvent;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.view.EnhancedListView;
import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.PageType;
import com.qihoo.haosou.view.searchview.SearchCallback;
import com.qihoo.haosou.view.searchview.TabManager;

import java.lang.ref.SoftReference;

public class WebviewTabsFragment extends BaseFragment {
	/**
	 * Held softly so the drawable can be reclaimed under memory pressure.
	 */
	static SoftReference<Drawable> cachedDrawable;
	/**
	 * Zero means not yet computed; getTabWidth and getTabPicHeight fill these in lazily.
	 */
	private static int tabWidth = 0;
	private static int tabPicHeight = 0;
	EnhancedListView tabList;
	private View rootView;
	private Button backButton;
	private Button deleteAllButton;
	private TabsAdapter adapter;
	private ImageView emptyImage;
	private ImageButton newTabButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		QEventBus.getEventBus().register(this);
		rootView = inflater.inflate(R.layout.tabs_view, container, false);
		rootView.setBackgroundColor(Color.parseColor("#333333"));
		backButton = ((Button) rootView.findViewById(R.id.btn_back));
		deleteAllButton = (Button) rootView.findViewById(R.id.btn_del_all);
		tabList = (EnhancedListView) rootView.findViewById(R.id.lst_tabs);
		tabList.setItemLayoutId(R.id.layout_tab_item);
		emptyImage = (ImageView) rootView.findViewById(R.id.img_new_tab_big);
		newTabButton = ((ImageButton) rootView.findViewById(R.id.img_new_tab));

		adapter = new TabsAdapter(this, rootView.getContext());
		tabList.setAdapter(adapter);
		backButton.setOnClickListener(clickListener);
		deleteAllButton.setOnClickListener(clickListener);
		emptyImage.setOnClickListener(clickListener);
		newTabButton.setOnClickListener(clickListener);
		tabList.setCallback(new TabListListener(this));
		tabList.setOnItemClickListener(new TabItemClickListener(this));
		return rootView;
	}

	/**
	 * Field initializers run before onCreateView, so this shared listener already exists when the
	 * four buttons are wired.
	 */
	private View.OnClickListener clickListener = new TabsButtonClickListener(
			this);

	@Override
	public void onDestroyView() {
		QEventBus.getEventBus().unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Only showing the fragment triggers a refresh. With 3 tabs the list scrolls to position
		// 2, the last one, and delete-all is enabled. With none, the large new-tab image shows and
		// delete-all is disabled.
		if (!hidden) {
			adapter.notifyDataSetChanged();
			this.tabList.requestFocusFromTouch();
			int itemCount = TabManager.getInstance().getTabs().size();
			if (itemCount > 0) {
				emptyImage.setVisibility(View.GONE);
				deleteAllButton.setEnabled(true);
				this.tabList.requestFocusFromTouch();
				this.tabList.setSelection(itemCount - 1);
			} else {
				emptyImage.setVisibility(View.VISIBLE);
				deleteAllButton.setEnabled(false);
			}
		}
		super.onHiddenChanged(hidden);
	}

	void closeTab(int index) {
		TabManager.getInstance().closeTab(index);
		QEventBus.getEventBus().post(new TabClosedEvent());
		// Computed after the tab is closed, from the list's current count. For example, count 5
		// and index 2 give 3, which is appended to the Label action to form the counted name.
		int tabcount = tabList.getCount() - index;
		UrlCount.functionCount(FunctionCount.Label.getAction()
				+ String.valueOf(tabcount));
	}

	final void openNewTab() {
		UrlCount.functionCount(FunctionCount.NewLabel);
		// Posts a request with an empty URL, the WebPage ordinal and OpenMode.newTab.
		QEventBus.getEventBus().post(
				new NewTabEvent("", PageType.WebPage.ordinal(),
						OpenMode.newTab, SearchCallback.current));
	}

	void deleteTab(int index) {
		TabManager.getInstance().removeTab(index);
		// Checked through the adapter after removal. When no tabs remain, the empty state is shown
		// and ForwardEvent is posted; otherwise only the usage count is recorded.
		if (adapter.getCount() == 0) {
			emptyImage.setVisibility(View.VISIBLE);
			deleteAllButton.setEnabled(false);
			QEventBus.getEventBus().post(new ForwardEvent());
		}
		UrlCount.functionCount(FunctionCount.DelLabel);
	}

	final void clearAllTabs() {
		// The empty state is set before the tabs are removed, and ForwardEvent is posted just as
		// when deleteTab removes the last tab.
		emptyImage.setVisibility(View.VISIBLE);
		deleteAllButton.setEnabled(false);
		TabManager.getInstance().removeAllTabs();
		UrlCount.functionCount(FunctionCount.DelAllLabel);
		QEventBus.getEventBus().post(new ForwardEvent());
	}

	public static int getTabWidth(Context context) {
		// Screen width minus a 27dp margin, times 46, divided by 100 in integer math. For example,
		// 1080px with an 81px margin gives 999*46/100 = 459. Once cached, later calls return it
		// even for a context with other metrics.
		if (tabWidth == 0) {
			tabWidth = (DisplayUtils.getScreenWidth(context) - DisplayUtils
					.dip2px(context, 27.0f)) * 46 / 100;
		}
		return tabWidth;
	}

	public static int getTabPicHeight(Context context) {
		if (tabPicHeight == 0) {
			// Truncated to int; a result of 0 is read again on the next call.
			tabPicHeight = (int) context.getResources().getDimension(
					R.dimen.tabs_view_pic_height);
		}
		return tabPicHeight;
	}

	public void onEventMainThread(TabsChangedEvent event) {
		// The null check skips the refresh when no adapter exists.
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}
}
