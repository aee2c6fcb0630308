/*
 * Shows the paged list of reviews for one book, with a filter and a sort order chosen from two
 * select dialogs. Every load goes through getReviews. It sends the book id, a start review id, the
 * page size and the sort and filter types to BookReviewManager, then merges the result into
 * mReviews, which ReviewAdapter draws. Pull-down reloads the first page and reaching the end of
 * the list loads the page after the last review. Choosing a filter or sort reloads from the start.
 * The publish screen opens from the action bar or the empty view, and a successful publish
 * refreshes the list on return.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.control.BookReviewManager;
import com.zalratec.modal.BookReview;
import com.zalratec.utils.ImageDisplayOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.utils.SystemBarTintManager;
import com.zalratec.widget.ImgAdapter;
import com.zalratec.widget.SelectDialog;
import com.zalratec.widget.UpdateListView;
import com.zalratec.widget.pull.PullToRefreshBase;
import com.zalratec.widget.pull.PullToRefreshUpdateListView;
import com.utils.Date;
import com.utils.Utils;

import java.util.ArrayList;

public class BookReviewsActivity extends Activity implements
		PullToRefreshBase.OnRefreshListener<UpdateListView>,
		UpdateListView.OnRefreshListener,
		AdapterView.OnItemClickListener, SelectDialog.OnClickListener {

	/**
	 * Request code for the publish screen. onActivityResult checks only the result code, not this
	 * value.
	 */
	private static final int PUBLISH_RESULT_CODE = 1000;
	/**
	 * Number of reviews asked for in each list request.
	 */
	private static final int topicNum = 10;
	/**
	 * The index of the chosen label is the filter type sent with each request, and index 0 is
	 * selected at start.
	 */
	private static final String[] FILTER_ITEMS = new String[] { "全部书评", "我的书评" };
	/**
	 * The index of the chosen label becomes mSortType, and type 1 switches paging to the
	 * favor-count values computed in getReviews.
	 */
	private static final String[] SORT_ITEMS = new String[] { "按时间排序", "按点赞排序" };
	private View mLeftButton;
	private View mRightButton;
	private TextView mTitle;
	private PullToRefreshUpdateListView mListView;
	private View mEmptyView;
	private View mSelectPannel;
	private View mFilterButton;
	private View mSortButton;
	private TextView mFilterTextView;
	private TextView mSortTextView;
	private SelectDialog mFilterDialog;
	private SelectDialog mSortDialog;
	private String mBookId;
	private String mBookName;
	private AsyncTask mTask;
	private ArrayList<BookReview> mReviews;
	private ReviewAdapter mAdapter;
	/**
	 * Timestamp taken at each load. Every row's relative time is computed against it, so all rows
	 * age from the same moment until the next load.
	 */
	private int mNow;
	private int mSortType;
	private int mFilterType;
	/**
	 * Filter type before the latest setFilters call. When a first-page result arrives while it
	 * differs from mFilterType, the list is replaced even if the result is empty.
	 */
	private int mLastFilterType;
	private WaitingDialog mWaitingDialog = null;

	public static void openBookReviews(Context last, String bookId,
			String bookName) {
		Intent intent = new Intent(last, BookReviewsActivity.class);
		intent.putExtra("bid", bookId);
		intent.putExtra("name", bookName);
		last.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBookId = getIntent().getStringExtra("bid");
		mBookName = getIntent().getStringExtra("name");
		SystemBarTintManager.useSystemBar(this, R.color.orange);
		setContentView(R.layout.activity_book_reviews);
		mLeftButton = findViewById(R.id.actionbar_imagebutton_left);
		mRightButton = findViewById(R.id.actionbar_imagebutton_right);

		mTitle = (TextView) findViewById(R.id.actionbar_content);
		mListView = (PullToRefreshUpdateListView) findViewById(R.id.list_view_reviews);
		mEmptyView = findViewById(R.id.text_view_empty);

		mSelectPannel = findViewById(R.id.layout_select);
		mFilterButton = findViewById(R.id.layout_filter);
		mSortButton = findViewById(R.id.layout_sorter);
		mFilterTextView = (TextView) findViewById(R.id.text_view_filter);
		mSortTextView = (TextView) findViewById(R.id.text_view_sorter);

		mFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilters();
			}
		});

		mSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSorter();
			}
		});

		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.finish(BookReviewsActivity.this);
			}
		});

		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookReviewPublishActivity.startBookReviewPublishActivity(
						BookReviewsActivity.this, mBookId, PUBLISH_RESULT_CODE);
			}
		});

		mAdapter = new ReviewAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mListView.getRefreshableView().setOnRefreshListener(this);
		mListView.setOnItemClickListener(this);
		mEmptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookReviewPublishActivity.startBookReviewPublishActivity(
						BookReviewsActivity.this, mBookId, PUBLISH_RESULT_CODE);
			}
		});

		if (mBookName != null) {
			mTitle.setText(mBookName + "的书评");
		} else {
			mTitle.setText("书评");
		}

		// Both selections start at index 0, and mLastFilterType is aligned with them so the first
		// load does not count as a filter change.
		setFilters(0);
		setSort(0);
		mLastFilterType = mFilterType;

		// A missing book id shows the empty view, but the load below still runs.
		if (StringUtils.isEmpty(mBookId)) {
			showEmpty();
		}

		getReviews(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		QHStatAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		QHStatAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.finishAsyncTask(mTask);
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
		}
	}

	private void showReviews() {
		mEmptyView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	private void showEmpty() {
		mEmptyView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}

	private void showWaitingDialog() {
		if (mWaitingDialog == null) {
			mWaitingDialog = new WaitingDialog(BookReviewsActivity.this);
		}
		mWaitingDialog.show();
	}

	private void hideWaitingDialog() {
		// Ends the pull-down indicator and the load-more footer, whichever one started this load.
		// showWaitingDialog always runs before the request, so the dialog exists by the time a
		// callback reaches this.
		if (mListView.isRefreshing()) {
			mListView.onRefreshComplete();
		}
		if (mListView.getRefreshableView().isRefreshing()) {
			mListView.getRefreshableView().onLoadFinished(false);
		}
		mWaitingDialog.hide();
	}

	private void getReviews(int startId) {
		getReviews(startId, false);
	}

	/**
	 * A startId of -1 asks for the first page. Any other value is the id of the last loaded
	 * review, and the next page follows it.
	 */
	private void getReviews(final int startId, boolean force) {
		showWaitingDialog();
		mNow = Date.getTimestamp();
		if (!Utils.isAsyncTaskFinish(mTask)) {
			Utils.finishAsyncTask(mTask);
		}

		// When paging by favor count, pass the last favor count and how many
		// trailing reviews share it.
		int curVoteVal = -1;
		int curVoteValNum = 0;
		// For favor counts [9, 7, 5, 5, 5], the last value is 5 and the loop counts back over the
		// two matching 5s before stopping at 7, which gives curVoteVal 5 and curVoteValNum 3.
		// First-page and time-sorted loads keep -1 and 0.
		if (startId != -1 && mSortType == 1 && mReviews != null
				&& mReviews.size() > 0) {
			int lastIdx = mReviews.size() - 1;
			curVoteVal = mReviews.get(lastIdx).getFavorNum();
			curVoteValNum = 1;
			for (int no = lastIdx - 1; no >= 0; no--) {
				if (mReviews.get(no).getFavorNum() == curVoteVal) {
					curVoteValNum++;
				} else {
					break;
				}
			}
		}

		mTask = BookReviewManager.getInstance().aysncGetBookReviewList(mBookId,
				startId, topicNum, mSortType, mFilterType, force,
				new BookReviewManager.ReviewListCallback() {

					@Override
					public void success(ArrayList<BookReview> data) {
						hideWaitingDialog();
						// A null list is treated as a network error and leaves the shown list
						// unchanged.
						if (data == null) {
							showToast(R.string.err_net);
						} else {
							if (mReviews == null) {
								// With no list yet, an empty first result shows the empty view and
								// leaves mReviews null, so the next non-empty result starts a
								// fresh list.
								if (data.size() == 0) {
									showEmpty();
									return;
								} else {
									mReviews = data;
								}
							} else {
								// A first-page result replaces the list when the filter changed or
								// reviews came back. For example, a pull-down that returns nothing
								// under the same filter falls through to addAll, which appends
								// nothing and keeps the shown reviews.
								if (-1 == startId
										&& ((mFilterType != mLastFilterType) || data
												.size() != 0)) {
									mReviews = data;
									if (data.size() == 0) {
										mAdapter.notifyDataSetChanged();
										showEmpty();
										return;
									}
								} else {
									mReviews.addAll(data);
								}
							}
							showReviews();
							mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void failure(String err) {
						hideWaitingDialog();
						showToast(R.string.err_net);
					}
				}, curVoteVal, curVoteValNum);

	}

	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 is Activity.RESULT_FIRST_USER, which the publish screen sets after a
		// successful publish. The list is shown again and put into its refreshing state.
		if (resultCode == 1) {
			showReviews();
			mListView.setRefreshing();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<UpdateListView> refreshView) {
		getReviews(-1, true);
	}

	@Override
	public void onRefresh() {
		if (mReviews == null || mReviews.size() == 0) {
			mListView.getRefreshableView().onLoadFinished(false);
		} else {
			int reviewId = mReviews.get(mReviews.size() - 1).getReviewId();
			getReviews(reviewId);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemId returns the position, so id indexes mReviews directly. A negative id gives
		// null and nothing opens.
		BookReview review = mAdapter.getItem((int) id);
		if (review != null) {
			// The review is stored on the global user info before the detail screen opens with its
			// fields.
			Global.sUserInfo.setCurBookReview(review);
			BookReviewDetailActivity.startBookReviewDetailActivity(this,
					mBookId, review.getReviewId(), review.getName(),
					review.getHead(), review.getTimeInterval(mNow),
					review.getTitle(), review.getContent(), review.isMySelf());
		}
	}

	private class ReviewAdapter extends ImgAdapter {

		@Override
		public int getCount() {
			return mReviews == null ? 0 : mReviews.size();
		}

		@Override
		public BookReview getItem(int position) {
			return position >= 0 && mReviews != null ? mReviews.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row views are looked up once per inflated row and kept in its tag, so recycled rows skip
		 * findViewById.
		 */
		private class ViewHolder {
			ImageView mPersonHead;
			TextView mName;
			TextView mTime;

			TextView mTitle;
			TextView mReply;
			TextView mFavor;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			BookReview review = getItem(position);
			if (review != null) {
				if (convertView == null) {
					convertView = LayoutInflater.from(BookReviewsActivity.this)
							.inflate(R.layout.listview_item_review, parent,
									false);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.mPersonHead = (ImageView) convertView
							.findViewById(R.id.img_view_personal_head);
					viewHolder.mName = (TextView) convertView
							.findViewById(R.id.text_view_name);
					viewHolder.mTime = (TextView) convertView
							.findViewById(R.id.text_view_time);

					viewHolder.mTitle = (TextView) convertView
							.findViewById(R.id.text_view_title);
					viewHolder.mReply = (TextView) convertView
							.findViewById(R.id.text_view_reply);
					viewHolder.mFavor = (TextView) convertView
							.findViewById(R.id.text_view_favor);
					convertView.setTag(viewHolder);
				}

				ViewHolder holder = (ViewHolder) convertView.getTag();

				// The user's own reviews use the local head image: first the in-memory bitmap,
				// then the decoded file at the stored path, then the default drawable. Other
				// users' heads load from the review's image address.
				if (review.isMySelf()) {
					if (Global.getPersonalInfo().mHeadImg != null) {
						holder.mPersonHead.setImageBitmap(Global
								.getPersonalInfo().mHeadImg);
					} else if (!StringUtils.isEmpty(Global.getPersonalInfo()
							.getHeadImg())) {
						holder.mPersonHead.setImageBitmap(BitmapFactory
								.decodeFile(Global.getPersonalInfo()
										.getHeadImg()));
					} else {
						holder.mPersonHead
								.setImageResource(R.drawable.default_head);
					}
				} else {
					ImageLoader.getInstance().displayImage(
							review.getHead(), holder.mPersonHead,
							ImageDisplayOptions.userHeadOptions);
				}

				holder.mName.setText(review.getName());
				holder.mTime.setText(review.getTimeInterval(mNow));
				holder.mTitle.setText(review.getTitle());
				holder.mReply.setText(String.valueOf(review.getReplyNum()));
				holder.mFavor.setText(String.valueOf(review.getFavorNum()));
				view = convertView;
			}

			return view;
		}
	}

	@Override
	public void onClick(int no) {
		if (mFilterDialog != null && mFilterDialog.isShowing()) {
			setFilters(no);
		} else if (mSortButton != null && mSortDialog.isShowing()) {
			setSort(no);
		}

		getReviews(-1);
	}

	private void showFilters() {
		if (mFilterDialog == null) {
			mFilterDialog = new SelectDialog(this, null, FILTER_ITEMS);
			setSelectDialogParams(mFilterDialog);
			mFilterDialog.setOnClickLinstener(this);
		}

		mFilterDialog.show();
	}

	private void showSorter() {
		if (mSortDialog == null) {
			mSortDialog = new SelectDialog(this, null, SORT_ITEMS);
			setSelectDialogParams(mSortDialog);
			mSortDialog.setOnClickLinstener(this);
		}

		mSortDialog.show();
	}

	private void setFilters(int no) {
		mFilterTextView.setText(FILTER_ITEMS[no]);
		// Records the previous filter before replacing it, so getReviews can tell that the filter
		// changed.
		mLastFilterType = mFilterType;
		mFilterType = no;
	}

	private void setSort(int no) {
		mSortTextView.setText(SORT_ITEMS[no]);
		mSortType = no;
	}

	private void setSelectDialogParams(SelectDialog dialog) {
		Window win = dialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.START | Gravity.TOP;
		// The dialog spans the full width at the top, offset by the action bar height plus the
		// select panel's measured height, so it opens just below the panel. The dialogs are built
		// on the first tap, after layout, when that measured height is already known.
		params.y = getResources().getDimensionPixelSize(
				R.dimen.actionbar_height)
				+ mSelectPannel.getMeasuredHeight();
		win.setAttributes(params);
	}
}
