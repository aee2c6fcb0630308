/*
 * Vertical LinearLayout that makes one child per adapter item and recycles none, so every row is
 * measured inside a scrolling parent. A DataSetObserver rebuilds the rows on any data change or
 * invalidation. Rows are added at the front, so children given in the layout stay after them. Each
 * row's click reaches the item listener with the row and its index.
 */
package com.zalratec.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/** A list that lays all its rows out at once, one under the other, for use inside scrolling pages. */
public class FixedListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(View view, int index);
	}

	protected ListAdapter adapter;
	private OnItemClickListener itemClickListener;
	/** Rows are put before the children given in the layout. */
	protected int rowCount = 0;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}

		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public FixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			// The old adapter no longer rebuilds this view's rows.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillRows();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	protected void fillRows() {
		// Relies on rowCount matching the rows at the front, so only those are removed and layout
		// children stay. A null adapter leaves no rows.
		removeViews(0, rowCount);
		rowCount = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < rowCount; i++) {
			final int index = i;
			// convertView is null, so the adapter makes a new view for every row.
			final View row = adapter.getView(i, null, this);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(row, index);
					}
				}
			});
			// Inserting at index i keeps the rows before the layout's own children.
			addView(row, i);
		}
	}
}
