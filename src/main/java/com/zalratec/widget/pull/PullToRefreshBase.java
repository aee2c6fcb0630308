/*
 * Stacks a zero-height header, a list view made by the subclass that fills the remaining space,
 * and a zero-height footer in a vertical LinearLayout. onInterceptTouchEvent watches drags and
 * takes over the gesture once the list sits at its start or end and the finger has moved past the
 * touch slop in a direction the mode allows; onTouchEvent then grows the header or the footer with
 * the drag. Releasing at or beyond the threshold calls startRefreshing, which holds the layout
 * open with a spinner and notifies the listeners. The caller must call onRefreshComplete to
 * collapse the layout and allow new pulls.
 */
package com.zalratec.widget.pull;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * A list wrapped between a header and a footer: pulling the list past its start (or end) and
 * releasing far enough shows the loading layout and calls the refresh listener.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public static enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		/**
		 * BOTH allows either direction and DISABLED allows neither.
		 */
		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends AbsListView> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends AbsListView> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header or footer: a spinner and a label. */
	private class LoadingLayout extends LinearLayout implements ILoadingLayout {
		final ProgressBar progress;
		final TextView label;
		/**
		 * The labels default to string resources, can be replaced through the ILoadingLayout
		 * setters, and show() picks among them.
		 */
		CharSequence pullLabel = getContext().getText(R.string.pull_refresh_pull);
		CharSequence releaseLabel = getContext().getText(R.string.pull_refresh_release);
		CharSequence refreshingLabel = getContext().getText(R.string.pull_refresh_refreshing);

		LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			label = new TextView(context);
			label.setPadding(16, 24, 16, 24);
			addView(progress);
			addView(label);
		}

		/**
		 * The height is the layout's own height in its parent, so the list is pushed aside by that
		 * much. The label is the refreshing text while refreshing, otherwise the release text once
		 * the height reaches the threshold, otherwise the pull text; with a threshold of 128, a
		 * height of 130 shows the release label.
		 */
		void show(int height, boolean refreshing) {
			getLayoutParams().height = height;
			// The layout params are changed in place, so a new layout pass has to be requested for
			// the change to take effect.
			requestLayout();
			progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
			label.setText(refreshing ? refreshingLabel : height >= threshold ? releaseLabel : pullLabel);
		}

		@Override
		public void setTextTypeface(Typeface typeface) {
			label.setTypeface(typeface);
		}

		@Override
		public void hideDrawable() {
			// Only the spinner hides, and show() makes it visible again on the next refresh.
			progress.setVisibility(View.GONE);
		}

		@Override
		public void setLoadingDrawable(Drawable imageDrawable) {
			progress.setIndeterminateDrawable(imageDrawable);
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			this.releaseLabel = releaseLabel;
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			this.pullLabel = pullLabel;
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			this.refreshingLabel = refreshingLabel;
		}

		@Override
		public void setHeaderText(CharSequence text) {
			label.setText(text);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence text) {
			// Writes to the same label as the pull texts, so the next show() replaces this text.
			label.setText(text);
		}
	}

	private final T refreshableView;
	private final LoadingLayout header;
	private final LoadingLayout footer;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> listener;
	private OnRefreshListener2<T> listener2;
	/**
	 * Smallest drag, taken from the platform configuration, that counts as a pull.
	 */
	private final int touchSlop;
	/**
	 * 64 dp in pixels (128 at density 2): the release distance needed to refresh, and also the
	 * height held open during a refresh.
	 */
	private final int threshold;
	/**
	 * Y of the last ACTION_DOWN seen during interception; onTouchEvent measures its distances from
	 * it.
	 */
	private float downY;
	/** 1 while pulling from the start, -1 from the end, 0 otherwise. */
	private int pulling = 0;
	/**
	 * While true, interception is off, so the list scrolls normally and no new pull can start.
	 */
	private boolean refreshing = false;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (64 * getResources().getDisplayMetrics().density);
		header = new LoadingLayout(context);
		footer = new LoadingLayout(context);
		// Called from this constructor before the subclass's own field initialisers run, so an
		// override must not depend on those fields.
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Height 0 with weight 1 lets the list take whatever space the header and footer leave.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return refreshableView;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		// Only the header is exposed, so the footer keeps its default labels.
		return header;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener2 = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** Shows the header as if pulled and calls the listener. */
	public void setRefreshing() {
		// There is no check for a refresh already in progress, so each call shows the header and
		// notifies the listeners.
		startRefreshing(1);
	}

	/**
	 * Collapses both layouts to height 0 and clears the pull and refresh flags; a pull released
	 * short of the threshold also ends here.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		pulling = 0;
		header.show(0, false);
		footer.show(0, false);
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public ListAdapter getAdapter() {
		return refreshableView.getAdapter();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		refreshableView.setOnItemClickListener(l);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		refreshableView.setOnScrollListener(l);
	}

	public void setSelection(int position) {
		refreshableView.setSelection(position);
	}

	private boolean isReadyForPullStart() {
		// True when the list is empty, or when position 0 is the first visible row and its top
		// lies no higher than the top padding, meaning the list is scrolled fully to its start.
		return refreshableView.getChildCount() == 0 || (refreshableView.getFirstVisiblePosition() == 0
				&& refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop());
	}

	private boolean isReadyForPullEnd() {
		final int count = refreshableView.getChildCount();
		// The matching test for the end: the last adapter row is visible and its bottom sits
		// within the bottom padding.
		return count == 0 || (refreshableView.getLastVisiblePosition() == refreshableView.getCount() - 1
				&& refreshableView.getChildAt(count - 1).getBottom() <= refreshableView.getHeight() - refreshableView.getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While the mode is DISABLED or a refresh is running, no gesture is taken, so touches go
		// to the list.
		if (mode == Mode.DISABLED || refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			// Every new gesture starts with no pull.
			pulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			final float dy = event.getY() - downY;
			// A positive dy means the finger moved down and must exceed the slop; with a slop of
			// 16, a dy of 20 at the top of the list starts a pull from the start.
			if (dy > touchSlop && mode.allowsStart() && isReadyForPullStart()) {
				pulling = 1;
			} else if (dy < -touchSlop && mode.allowsEnd() && isReadyForPullEnd()) {
				pulling = -1;
			}
			break;
		default:
			break;
		}
		// Returning true moves the rest of the gesture from the list to onTouchEvent.
		return pulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pulling == 0) {
			// Without an active pull, events get LinearLayout's default handling.
			return super.onTouchEvent(event);
		}
		// The layout follows half the finger's travel.
		final int distance = (int) Math.max(0, pulling * (event.getY() - downY) / 2);
		// Multiplying by pulling turns upward travel into a positive distance for end pulls, and
		// negative results clamp to 0; a 300-pixel drag down from the start gives 150.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			(pulling > 0 ? header : footer).show(distance, false);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With a threshold of 128, a drag of 256 pixels or more refreshes; anything shorter
			// collapses the layout.
			if (distance >= threshold) {
				startRefreshing(pulling);
			} else {
				onRefreshComplete();
			}
			return true;
		default:
			return true;
		}
	}

	private void startRefreshing(int from) {
		refreshing = true;
		// pulling is reset so that later events go to the default handling.
		pulling = 0;
		(from > 0 ? header : footer).show(threshold, true);
		// Both listener kinds may be set and both are called; OnRefreshListener is not told the
		// direction.
		if (listener != null) {
			listener.onRefresh(this);
		}
		if (listener2 != null) {
			if (from > 0) {
				listener2.onPullDownToRefresh(this);
			} else {
				listener2.onPullUpToRefresh(this);
			}
		}
	}
}
