/*
 * Adds a footer TextView that shows loading, error or no-more text, and watches its own scroll
 * events so it can call the refresh listener when the last row comes into view. The loading and
 * noMore flags block further requests. The caller must end each request with onLoadFinished or
 * showNoMore, and resetLoadState clears all the state for a new list. The list keeps the ListView
 * scroll-listener slot for itself.
 */
package com.zalratec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

/** A list that asks its listener for more items when it is scrolled to the end. */
public class UpdateListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private OnScrollListener scrollListener;
	private TextView footer;
	private ListAdapter adapter;
	private boolean loading = false;
	private boolean noMore = false;
	/**
	 * The item count at the last automatic load; another automatic load needs a different count,
	 * so a page that adds no rows does not trigger loads over and over.
	 */
	private int loadedAt = -1;

	public UpdateListView(Context context) {
		super(context);
		init();
	}

	public UpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		footer = (TextView) View.inflate(getContext(), R.layout.update_list_footer, null);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After an error the footer offers a retry.
				if (!loading && !noMore) {
					startLoading();
				}
			}
		});
		// The footer is added in the constructor, before any adapter is set, is not selectable,
		// and starts hidden.
		addFooterView(footer, null, false);
		footer.setVisibility(View.GONE);
		// super is called because this class's own setOnScrollListener only stores the outer
		// listener.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Kept because a ListView with a footer wraps its adapter, so getAdapter returns the
		// wrapper; getWrappedAdapter returns the caller's adapter.
		this.adapter = adapter;
		super.setAdapter(adapter);
	}

	public ListAdapter getWrappedAdapter() {
		return adapter;
	}

	/** The screen's own listener gets the scroll events after the list's load-more check. */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return loading;
	}

	/**
	 * After an error the footer stays visible with the retry text. loadedAt is kept, so at the
	 * same list length only a footer tap starts the retry; success hides the footer.
	 */
	public void onLoadFinished(boolean error) {
		loading = false;
		if (error) {
			footer.setText(R.string.update_list_error);
			footer.setVisibility(View.VISIBLE);
		} else {
			footer.setVisibility(View.GONE);
		}
	}

	public void showNoMore() {
		loading = false;
		noMore = true;
		footer.setText(R.string.update_list_no_more);
		footer.setVisibility(View.VISIBLE);
	}

	/**
	 * Call this when the data is replaced, so that the next time the end of the list is reached it
	 * loads again.
	 */
	public void resetLoadState() {
		loading = false;
		noMore = false;
		loadedAt = -1;
		footer.setVisibility(View.GONE);
	}

	private void startLoading() {
		// loading is set before the listener runs, so scroll events during the request do not
		// start a second one.
		loading = true;
		footer.setText(R.string.update_list_loading);
		footer.setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The last row (the footer) came into view: load the next page once for this length of the list.
		if (!loading && !noMore && listener != null && adapter != null && adapter.getCount() > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != loadedAt) {
			// With 20 data rows plus the footer, totalItemCount is 21; showing rows 12 to 20 gives
			// 12 + 9 = 21, which loads once and records 21.
			loadedAt = totalItemCount;
			startLoading();
		}
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
