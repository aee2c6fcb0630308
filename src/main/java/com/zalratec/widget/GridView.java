/*
 * Wraps any adapter passed to setAdapter in a BaseAdapter that forwards every call to it, except
 * that a null view from getView becomes an empty View, so the grid still has a cell to lay out.
 * getAdapter returns the caller's own adapter rather than the wrapper, so code that reads it back
 * gets the object it passed in.
 */
package com.zalratec.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * A grid whose adapter may leave a cell empty by returning no view for it, as the shelf does for
 * the padding cells of its header row; such a cell shows blank.
 */
public class GridView extends android.widget.GridView {
	/**
	 * The caller's adapter, kept so getAdapter can return it instead of the wrapper.
	 */
	private ListAdapter adapter;

	public GridView(Context context) {
		super(context);
	}

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter == null ? null : new BaseAdapter() {
			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			@Override
			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = adapter.getView(position, convertView, parent);
				// The blank View is created anew each time the adapter returns no view.
				return view != null ? view : new View(parent.getContext());
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				// Observers register on the caller's adapter, so its data-change notifications
				// reach the grid through the wrapper.
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}
}
