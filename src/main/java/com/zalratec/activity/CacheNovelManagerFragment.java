/*
 * Shows a two-section list for a book-caching screen: first the cache jobs from CacheController,
 * then the bookshelf books that already hold cached content. reloadItems fills both lists.
 * CacheAdapter maps list positions onto them and puts one header row before each non-empty
 * section. The show*State methods set a job row's text, icon and button action from the job's
 * status. A DownloadReceiver, registered in onCreate and unregistered in onDestroy, updates
 * visible job rows in place on progress and reloads everything when a job succeeds or is deleted.
 * The header buttons resume or refresh every job; they ask first on a mobile network and only show
 * a toast when there is no network.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.control.CacheController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.DownloadReceiver;
import com.zalratec.control.GuideManager;
import com.zalratec.dialog.CachePathDialog;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.util.ImageOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.modal.CacheBookJob;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.CacheJob.NetType;
import com.zalratec.modal.CacheJob.Status;
import com.zalratec.modal.DBBookMeta;
import com.utils.ImageLoader;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles row taps itself: onItemClick opens WapContentActivity only for job rows and cached-book
 * rows, and header rows do nothing.
 */
public class CacheNovelManagerFragment extends Fragment implements AdapterView.OnItemClickListener {
	private DownloadReceiver downloadReceiver;
	/**
	 * Job rows, cleared and refilled in place by reloadItems; element i sits at adapter position i
	 * + 1 because the caching header takes position 0.
	 */
	private List<CacheItem> cacheItems;
	/**
	 * Cached-book rows, replaced on each reloadItems; element j sits at adapter position
	 * getCachingCount() + 1 + j. Example: three jobs give getCachingCount() 4, the second header
	 * at position 4 and element 0 at position 5.
	 */
	private List<BookshelfItem> cachedItems;
	private CacheAdapter adapter;
	private CacheManagerActivity activity;
	/**
	 * Kept across onCreateView calls so the inflated list is reused instead of rebuilt when the
	 * fragment's view is recreated.
	 */
	private View rootView;
	private View emptyView;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here, before any view exists, because the receiver registered below may call
		// notifyDataSetChanged on it.
		adapter = new CacheAdapter();
		// The host must be a CacheManagerActivity or this cast throws ClassCastException; the
		// reference is used for dialogs, toasts, loading views, event reports and receiver
		// registration.
		activity = (CacheManagerActivity) getActivity();

		// Registered once for the fragment's whole life and unregistered in onDestroy, not
		// onPause, so job broadcasts still arrive while the fragment is paused.
		registerReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflates and loads data only the first time; later calls hand back the same rootView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_cache_novel_manager, container, false);

			this.emptyView = rootView.findViewById(R.id.textview_empty);
			listView = (ListView) rootView
					.findViewById(R.id.listview_cache_jobs);
			// The adapter is attached before reloadItems fills the lists, so the first layout pass
			// reads the loaded data.
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			// 此处reload一次数据
			reloadItems();
		} else {
			// A reused rootView may still be attached to the old container; Android refuses to add
			// a view that already has a parent, so it is detached first.
			ViewGroup p = (ViewGroup) rootView.getParent();
			if (p != null) {
				p.removeView(rootView);
			}
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver redraws only visible rows, so rows that changed while off-screen are
		// rebound here.
		if (adapter != null)
			adapter.notifyDataSetChanged();

		// The first-run guide for this screen opens the cache path dialog.
		if (GuideManager.getInstance().shouldShow(GuideManager.CACHE_MANAGER)) {
			showCacheDialog(false);
		}
	}

	/**
	 * Opens the cache path picker; choosing a path pauses every running or waiting job through
	 * pauseAllJobs.
	 */
	public void showCacheDialog(boolean isReset) {
		if (activity != null) {
			CachePathDialog cachePathDialog = new CachePathDialog(activity);
			cachePathDialog.setListener(new CachePathDialog.PathSelectListener() {
				@Override
				public void onPathSelected(String newPath) {
					pauseAllJobs();
				}
			});
			cachePathDialog.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters only if registerReceiver created the receiver, pairing with the registration
		// made in onCreate.
		if (downloadReceiver != null) {
			activity.unregisterReceiver(downloadReceiver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Asks for confirmation, then resets the book's local state on a background task. The row is
	 * dropped by bookId rather than by position, so the right entry is removed even if the list
	 * changed after the row was bound. The empty view appears if both sections end up empty.
	 */
	public void deleteCache(final int position, final String bookId) {
		DialogHelper.showMessageRes(activity, R.string.cache_manager_clear,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.showLoading();

						TaskUtils.executeTask(new AsyncTask<Object, Object, Object>() {
							@Override
							protected Object doInBackground(Object... params) {
								// Runs off the UI thread; the list is only changed in
								// onPostExecute, back on the UI thread.
								BookGetter.getInstance().resetBookLocalState(bookId);
								return null;
							}

							@Override
							public void onPostExecute(Object result) {
								activity.hideLoading();

								// 直接删除数据

								for (int i = 0; i < cachedItems.size(); i++) {
									// Removes only the first entry with this id; if none matches,
									// the list is unchanged and only the redraw happens.
									if (bookId.equals(cachedItems.get(i).record.getId())) {
										cachedItems.remove(i);
										break;
									}
								}
								adapter.notifyDataSetChanged();

								// 判断是否需要显示空页面
								activity.hideLoadingView();
								if (cachedItems.size() == 0
										&& cacheItems.size() == 0) {
									showEmptyView();
								}

								activity.reportEvent("shujia013");
							}
						});

					}
				});
	}

	/**
	 * Hides the list entirely; used when both sections are empty.
	 */
	private void showEmptyView() {
		this.emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Pauses only RUNNING and WAITING jobs and leaves paused or refresh-pending ones alone; the
	 * list is redrawn only if at least one job changed.
	 */
	private void pauseAllJobs() {
		if (cacheItems == null || cacheItems.size() == 0) {
			return;
		}

		boolean changed = false;
		for (CacheItem item : cacheItems) {
			if (item.job.getStatus() == Status.RUNNING || item.job.getStatus() == Status.WAITING) {
				changed = true;
				CacheController.getInstance().pauseJob(item.job);
			}
		}
		if (changed) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Restarts one job from its row button. With no network only a toast is shown. Otherwise
	 * CacheController.cacheBook runs, and when its callback reports success the same holder
	 * switches to the waiting state.
	 */
	public void startJob(final CachingHolder holder, final CacheBookJob job) {
		NetType netType = CacheController.getInstance().getNetType();
		if (netType == NetType.NONE) {
			activity.showToastById(R.string.network_error_and_refresh);
		} else {
			CacheController.getInstance().cacheBook(activity,
					job, new CacheController.BooleanCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								showWaitingState(holder, job);
							}
						}
					});
		}
	}

	/**
	 * Header action for the jobs section. No network shows a toast; a mobile network asks first
	 * and then resumes with the network check waived; any other network resumes directly.
	 */
	public void startAllCaching() {
		NetType netType = CacheController.getInstance().getNetType();
		if (netType == NetType.NONE) {
			activity.showToastById(R.string.network_error_and_refresh);
		} else if (netType == NetType.MOBILE) {
			DialogHelper.showMessageRes(activity,
					R.string.cache_manager_wifi_notify, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resumeAllJobs(true);
						}
					});
		} else {
			resumeAllJobs(false);
		}
	}

	/**
	 * Resumes PAUSE and REFRESH jobs only. ignoreNet is true only after the user confirmed on a
	 * mobile network, and it is stored on each job before resumeJob is called.
	 */
	private void resumeAllJobs(boolean ignoreNet) {
		if (cacheItems == null || cacheItems.size() == 0) {
			return;
		}

		boolean changed = false;
		for (CacheItem item : cacheItems) {
			if (item.job.getStatus() == Status.PAUSE || item.job.getStatus() == Status.REFRESH) {
				changed = true;
				if (ignoreNet) {
					item.job.setIsIgnoreNet(true);
				}

				CacheController.getInstance().resumeJob(item.job);
			}
		}
		if (changed) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Header action for the cached section, with the same network handling as startAllCaching but
	 * leading to refreshCachedBooks.
	 */
	public void updateAllCached() {
		NetType netType = CacheController.getInstance().getNetType();

		if (netType == NetType.NONE) {
			activity.showToastById(R.string.network_error_and_refresh);
		} else if (netType == NetType.MOBILE) {
			DialogHelper.showMessageRes(activity,
					R.string.cache_manager_wifi_notify, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refreshCachedBooks(true);
						}
					});
		} else {
			refreshCachedBooks(false);
		}
	}

	/**
	 * Queues a download job for every cached book that is not up to date. reloadItems then
	 * rebuilds both sections so the new jobs from CacheController show up as job rows; if nothing
	 * was queued, a toast says no refresh is needed.
	 */
	private void refreshCachedBooks(boolean ignoreNet) {
		if (cachedItems == null || cachedItems.size() == 0) {
			return;
		}

		boolean changed = false;
		for (BookshelfItem item : cachedItems) {
			if (!item.isUpToDate()) {
				changed = true;
				// Starts at chapter 1 unless chapters are unread. Example: siteChn 120 and
				// 20 unread give startChapter 100.
				int startChapter = 1;
				if (item.getUnreadCount() > 0) {
					startChapter = item.meta.getSiteChn()
							- item.getUnreadCount();
				}

				// Type 1 is the default; a book whose record has read mode 1 is queued with type
				// 3.
				int type = 1;
				if (item.record != null && item.record.getReadMode() == 1) {
					// 如果是下载模式，设置标记
					type = 3;
				}

				// Passes 0, the meta's getSiteChn value, the computed start chapter, the network
				// waiver and the type to CacheController.
				CacheController.getInstance().addDownloadJob(item.record.getId(),
						0, item.meta.getSiteChn(), startChapter, ignoreNet,
						type);
			}
		}

		if (changed) {
			reloadItems();
			adapter.notifyDataSetChanged();
		} else {
			activity.showToastById(R.string.cache_manager_no_need_refresh);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Ignores taps outside the adapter's range, including any tap while the list is empty.
		if (adapter == null || adapter.getCount() == 0 || position < 0 || position >= adapter.getCount()) {
			return ;
		}

		// Header types match neither branch, so header taps do nothing.
		int type = adapter.getItemViewType(position);

		if (type == CacheAdapter.TYPE_CACHED) {
			CacheItem item = (CacheItem) adapter.getItem(position);
			if (item != null && item.meta != null) {
				// Job rows open the book by the meta id with an empty site string; a row without
				// meta is ignored.
				WapContentActivity.start(activity, item.meta.getId(), "", false);
			}
		} else if (type == CacheAdapter.TYPE_DOWNLOADED) {
			BookshelfItem item = (BookshelfItem) adapter.getItem(position);
			// Cached rows open the book with the record's id and site.
			WapContentActivity.start(activity, item.record.getId(), item.record.getSite(), false);
		}
	}

	/**
	 * Flattens the two lists into one sequence: caching header, jobs, cached header, cached books.
	 * A section and its header are left out when its list is null or empty.
	 */
	private class CacheAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Each count already includes its header row, so two empty lists give 0.
			return getCachingCount() + getCachedCount();
		}

		@Override
		public Object getItem(int position) {
			Object result = null;
			// Position 0 is a header in every case, so it yields null, as do the cached header and
			// out-of-range positions.
			if (position > 0 && position < getCount()) {
				int type = getItemViewType(position);

				if (type == TYPE_DOWNLOADED) {
					// Subtracts the caching section and the cached header. Example: two jobs give
					// getCachingCount() 3, so position 4 maps to cachedItems[0].
					result = cachedItems.get(position - getCachingCount()
							- 1);
				} else if (type == TYPE_CACHED) {
					result = cacheItems.get(position - 1);
				}
			}

			return result;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The four values getItemViewType returns; they must stay 0 to 3 because getViewTypeCount
		 * reports 4 and ListView sorts recycled views by type.
		 */
		private static final int TYPE_CACHING_HEADER = 0;
		private static final int TYPE_CACHED_HEADER = 1;
		private static final int TYPE_CACHED = 2;
		private static final int TYPE_DOWNLOADED = 3;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ListView passes back only a convertView of the same type, so each branch can cast
			// the reused view's tag to that type's holder.
			View view = null;

			int type = getItemViewType(position);
			switch (type) {
				case TYPE_CACHING_HEADER:
				case TYPE_CACHED_HEADER: {
					if (convertView == null) {
						view = LayoutInflater.from(activity).inflate(
								R.layout.listview_item_cache_manager_header, parent, false);
						HeadHolder holder = new HeadHolder();
						holder.header = (TextView) view
								.findViewById(R.id.textview_cache_manager_header);
						holder.cacheAllButton = (TextView) view
								.findViewById(R.id.textview_cache_manager_cache_all);
						view.setTag(holder);
					} else {
						view = convertView;
					}

					HeadHolder holder = (HeadHolder) view.getTag();

					// Both headers share one layout. The caching header's button resumes all jobs
					// and the cached header's button refreshes outdated books; each also reports
					// an event through the activity.
					if (type == TYPE_CACHING_HEADER) {
						holder.header.setText(R.string.cache_manager_caching);
						holder.cacheAllButton
								.setText("全部缓存");
						holder.cacheAllButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startAllCaching();

								activity.reportEvent("shujia014");
							}
						});
					} else {
						holder.header.setText(R.string.cache_manager_cached);
						holder.cacheAllButton.setText("下载更新");
						holder.cacheAllButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateAllCached();

								activity.reportEvent("shujia016");
							}
						});
					}

					break;
				}

				case TYPE_CACHED: {
					if (convertView == null) {
						view = LayoutInflater.from(activity).inflate(
								R.layout.listview_item_cache_manager_caching_job,
								parent, false);
						CachingHolder taskHolder = new CachingHolder();
						taskHolder.title = (TextView) view
								.findViewById(R.id.text_view_book_name);
						taskHolder.status = (TextView) view
								.findViewById(R.id.text_view_status);
						taskHolder.chapterProgress = (TextView) view
								.findViewById(R.id.text_view_chapter_progress);
						taskHolder.cover = (ImageView) view
								.findViewById(R.id.image_view_book_cover);
						taskHolder.opButton = (ImageView) view
								.findViewById(R.id.image_view_cache_op);
						taskHolder.progressBar = (ProgressBar) view
								.findViewById(R.id.progress_bar);
						taskHolder.divider = view.findViewById(R.id.divier);
						view.setTag(taskHolder);
					} else {
						view = convertView;
					}

					// The holder was stored as the tag when this row type was inflated.
					final CachingHolder holder = (CachingHolder) view.getTag();

					// 最后一个隐藏分割线
					if (position == getCount() - 1) {
						holder.divider.setVisibility(View.INVISIBLE);
					} else {
						holder.divider.setVisibility(View.VISIBLE);
					}

					CacheItem item = (CacheItem) getItem(position);
					final CacheBookJob job = item.job;

					holder.title.setText(item.getName());

					// The status picks the chapter text, status text and the op button's icon and
					// action. REFRESH continues into default, which only breaks. Any other status
					// keeps whatever the recycled view last showed.
					switch (job.getStatus()) {
						case RUNNING:
							showRunningState(holder, job);
							break;

						case PAUSE:
							showPausedState(holder, job);
							break;

						case WAITING:
							showWaitingState(holder, job);
							break;

						case REFRESH:
							showRefreshState(holder, job);

						default:
							break;
					}

					// Set on every bind from job.getProgress(); between binds the receiver sets
					// the bar from the broadcast value.
					holder.progressBar.setProgress(job.getProgress());

					// getCover returns an empty string when meta is missing, so the loader never
					// gets null.
					ImageLoader.getInstance().displayImage(item.getCover(), holder.cover, ImageOptions.coverOptions);

					break;
				}

				case TYPE_DOWNLOADED: {
					if (convertView == null) {
						view = LayoutInflater.from(activity).inflate(
								R.layout.listview_item_cache_manager_cached_job,
								parent, false);
						CachedHolder cachedHolder = new CachedHolder();
						cachedHolder.title = (TextView) view
								.findViewById(R.id.text_view_book_name);
						cachedHolder.author = (TextView) view
								.findViewById(R.id.text_view_book_author);
						cachedHolder.size = (TextView) view
								.findViewById(R.id.text_view_book_size);
						cachedHolder.updateChapter = (TextView) view
								.findViewById(R.id.text_view_update_chn);
						cachedHolder.cover = (ImageView) view
								.findViewById(R.id.image_view_book_cover);
						cachedHolder.deleteButton = (ImageView) view
								.findViewById(R.id.image_view_cache_delete);
						cachedHolder.divider = view.findViewById(R.id.divier);
						view.setTag(cachedHolder);
					} else {
						view = convertView;
					}

					final CachedHolder cachedHolder = (CachedHolder) view
							.getTag();

					// 最后一个隐藏分隔线
					if (position == getCount() - 1) {
						cachedHolder.divider.setVisibility(View.INVISIBLE);
					} else {
						cachedHolder.divider.setVisibility(View.VISIBLE);
					}

					final BookshelfItem bookshelfItem = (BookshelfItem) getItem(position);
					cachedHolder.title.setText(bookshelfItem.meta.getName());
					cachedHolder.size.setText(bookshelfItem.record.getCacheSizeStr());

					// The classify value is shown with the author unless it is empty or the
					// literal text "null".
					String tag = bookshelfItem.meta.getClassify();
					if (!StringUtils.isEmpty(tag) && !tag.equals("null")) {
						cachedHolder.author
								.setText(getString(
										R.string.cache_manager_author_clazz,
										bookshelfItem.meta.getAuthor(),
										bookshelfItem.meta.getClassify()));
					} else {
						cachedHolder.author.setText(bookshelfItem.meta
								.getAuthor());
					}

					ImageLoader.getInstance().displayImage(bookshelfItem.meta.getCover(), cachedHolder.cover, ImageOptions.coverOptions);

					// The delete handler is rebuilt on every bind so a recycled row deletes the
					// book it currently shows.
					final String bid = bookshelfItem.record.getId();
					// Index into cachedItems, not the list position. deleteCache removes the row
					// by bid.
					final int listPosition = position - getCachingCount() - 1;
					cachedHolder.deleteButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									deleteCache(listPosition, bid);
								}
							});

					// The update line is shown only when the unread count is nonzero.
					if (bookshelfItem.getUnreadCount() != 0) {
						cachedHolder.updateChapter.setVisibility(View.VISIBLE);
						cachedHolder.updateChapter
								.setText(getString(
										R.string.cache_manager_can_update_num,
										bookshelfItem.getUnreadCount()));
					} else {
						cachedHolder.updateChapter.setVisibility(View.GONE);
					}

					break;
				}
			}

			return view;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions below getCachingCount belong to the jobs section, with 0 as its header;
			// position getCachingCount is the cached header. With no jobs getCachingCount is 0, so
			// position 0 becomes the cached header.
			int cachingCount = getCachingCount();

			if (position < cachingCount) {
				if (position == 0) {
					return TYPE_CACHING_HEADER;
				}

				return TYPE_CACHED;
			} else {
				if (position == cachingCount) {
					return TYPE_CACHED_HEADER;
				}

				return TYPE_DOWNLOADED;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct type values above.
			return 4;
		}

		/**
		 * Job count plus one header row, or 0 when there are no jobs so no header is shown.
		 */
		private int getCachingCount() {
			if (cacheItems == null || cacheItems.size() == 0) {
				return 0;
			}

			return cacheItems.size() + 1;
		}

		/**
		 * Cached-book count plus one header row, or 0 when the list is null or empty.
		 */
		private int getCachedCount() {
			if (cachedItems == null || cachedItems.size() == 0) {
				return 0;
			}

			return cachedItems.size() + 1;
		}

	}

	/**
	 * Holder for both header rows: the section title and the section-wide action button.
	 */
	public class HeadHolder {

		public TextView header;
		public TextView cacheAllButton;

	}

	/**
	 * Holder for a cached-book row, stored in the row's tag when getView inflates it.
	 */
	public class CachedHolder {

		public TextView title;
		public TextView author;
		public ImageView cover;
		public TextView size;
		public TextView updateChapter;
		public ImageView deleteButton;
		public View divider;

	}

	/**
	 * Holder for a job row; the receiver checks a child's tag with instanceof before casting, to
	 * update the row without a full redraw.
	 */
	public class CachingHolder {

		public ImageView cover;
		public TextView title;
		public TextView chapterProgress;
		public TextView status;
		public ImageView opButton;
		public ProgressBar progressBar;
		public View divider;

	}

	/**
	 * Creates and registers the receiver once; later calls do nothing while the field is set.
	 */
	private void registerReceiver() {
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadReceiver() {

				@Override
				public void onProgress(final String bookId, final int progress) {
					// Broadcasts that arrive while the fragment is detached or has no list view
					// are ignored.
					if (!CacheNovelManagerFragment.this.isAdded() || listView == null) {
						return;
					}

					// Job i is at adapter position i + 1, so it is on screen when firstVisible - 1
					// <= i <= lastVisible - 1. Example: first visible 0 and last visible 4 cover
					// jobs 0 to 3.
					for (int i = 0; i < cacheItems.size(); i++) {
						if (i >= listView
								.getFirstVisiblePosition() - 1
								&& i <= listView.getLastVisiblePosition() - 1) {
							if (cacheItems.get(i).job
									.getKey().equals(bookId)) {

								// The row's job is replaced with the controller's current object
								// when one exists.
								CacheBookJob job = (CacheBookJob) CacheController.getInstance().getJob(bookId);
								if (job != null) {
									cacheItems.get(i).job = job;
								}

								// Children are indexed from the first visible position, so job i's
								// child is i + 1 - firstVisible.
								View convertView = listView
										.getChildAt(i
												- listView
												.getFirstVisiblePosition() + 1);

								if (convertView != null && convertView.getTag() instanceof CachingHolder) {
									CachingHolder taskHolder = (CachingHolder) convertView
											.getTag();
									// The running text is redrawn only for running jobs, while the
									// progress bar takes the broadcast value in every case.
									if (job != null && job.getStatus() == Status.RUNNING) {
										showRunningState(taskHolder,job);
									}
									taskHolder.progressBar
											.setProgress(progress);
								}
								// Stops after the first job with this key.
								break;
							}
						}
					}
				}

				@Override
				public void onFinish(final String bookId, final boolean success,
									 final CacheJob.Status status) {
					if (!CacheNovelManagerFragment.this.isAdded() || listView == null) {
						return;
					}

					// A failure other than deletion redraws only the matching visible row in its
					// new status. Success or deletion changes which rows exist, so both lists are
					// reloaded and the whole list is redrawn.
					if (!success && status != Status.DELETED) {
						for (int i = 0; i < cacheItems.size(); i++) {
							if (i >= listView
									.getFirstVisiblePosition() - 1
									&& i <= listView.getLastVisiblePosition() - 1) {
								if (cacheItems.get(i).job.getKey()
										.equals(bookId)) {

									CacheBookJob job = (CacheBookJob) CacheController.getInstance().getJob(bookId);

									// Uses the controller's job if it still has one; otherwise it
									// records the broadcast status on the existing job so later
									// binds show it.
									if (job != null) {
										cacheItems.get(i).job = (CacheBookJob) CacheController.getInstance().getJob(bookId);
									} else {
										cacheItems.get(i).job.setStatus(status);
									}

									View convertView = listView
											.getChildAt(i
													- listView
													.getFirstVisiblePosition() + 1);

									if (convertView != null && convertView.getTag() instanceof CachingHolder) {
										CachingHolder taskHolder = (CachingHolder) convertView
												.getTag();

										// Picks the drawing method from the broadcast status; any
										// other status leaves the row unchanged.
										if (status == Status.PAUSE) {
											showPausedState(taskHolder,
													cacheItems.get(i).job);
										} else if (status == Status.RUNNING) {
											showRunningState(taskHolder, cacheItems
													.get(i).job);
										} else if (status == Status.WAITING) {
											showWaitingState(taskHolder,
													cacheItems.get(i).job);
										} else if (status == Status.REFRESH) {
											showRefreshState(taskHolder, cacheItems
													.get(i).job);
										}
									}

									break;
								}
							}
						}
					} else {
						// 任务结束后刷新视图
						reloadItems();
						adapter.notifyDataSetChanged();
					}
				}
			};

			// Registered on the host activity with the receiver's own filter; onDestroy
			// unregisters it there.
			activity.registerReceiver(downloadReceiver,
					DownloadReceiver.getIntentFilter());
		}
	}

	/**
	 * Paused row: downloaded/total chapter counts and a start icon whose tap goes through
	 * startJob.
	 */
	private void showPausedState(final CachingHolder holder,
								 final CacheBookJob job) {
		holder.chapterProgress.setText(getString(
				R.string.cache_manager_downloaded_chapter_count,
				job.getDownloaded(), job.getTotal()));
		holder.status.setText(getString(R.string.cache_manager_pausing));
		holder.opButton.setImageResource(R.drawable.ic_cache_start);
		holder.opButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startJob(holder, job);

				activity.reportEvent("shujia015");
			}
		});
	}

	/**
	 * Refresh-pending row: the same texts as the paused state but a refresh icon; its tap also
	 * goes through startJob.
	 */
	private void showRefreshState(final CachingHolder holder,
								 final CacheBookJob job) {
		holder.chapterProgress.setText(getString(
				R.string.cache_manager_downloaded_chapter_count,
				job.getDownloaded(), job.getTotal()));
		holder.status.setText(getString(R.string.cache_manager_pausing));
		holder.opButton.setImageResource(R.drawable.ic_cache_refresh);
		holder.opButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startJob(holder, job);

				activity.reportEvent("shujia015");
			}
		});
	}

	/**
	 * Waiting row: on a mobile network, when job.checkValidAndSetNetType(NetType.MOBILE) returns
	 * false, the status shows the cache_manager_waiting_no_wifi text instead of the plain waiting
	 * text. A tap pauses the job and redraws the row as paused at once, without waiting for a
	 * broadcast.
	 */
	private void showWaitingState(final CachingHolder holder,
								  final CacheBookJob job) {
		holder.chapterProgress.setText(getString(
				R.string.cache_manager_downloaded_chapter_count,
				job.getDownloaded(), job.getTotal()));

		if (CacheController.getInstance().getNetType() == NetType.MOBILE
				&& !job.checkValidAndSetNetType(NetType.MOBILE)) {
			holder.status
					.setText(getString(R.string.cache_manager_waiting_no_wifi));
		} else {
			holder.status.setText(getString(R.string.cache_manager_waiting));
		}

		holder.opButton.setImageResource(R.drawable.ic_cache_wait);
		holder.opButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CacheController.getInstance().pauseJob(job);
				showPausedState(holder, job);

				activity.reportEvent("shujia015");
			}
		});
	}

	/**
	 * Running row: chapter counts, downloaded and total size in MB, and a pause button that
	 * redraws the row as paused immediately.
	 */
	private void showRunningState(final CachingHolder holder,
								  final CacheBookJob job) {
		// 更新进度显示
		holder.chapterProgress.setText(getString(
				R.string.cache_manager_downloaded_chapter_count,
				job.getDownloaded(), job.getTotal()));

		// With size 0 both MB figures would be zero, so a fixed string is shown instead.
		if (job.getSize() == 0) {
			holder.status.setText(getString(R.string.err_download_in_downloading));
		} else {
			// job.getProgress() is treated as a percentage of job.getSize() bytes, computed in
			// float. Example: size 10485760 and progress 25 give "2.50 / 10.00 MB".
			holder.status
					.setText(TaskUtils
							.formatString(
									"%.2f / %.2f MB",
									(float) job.getProgress() * job.getSize()
											/ 1024 / 1024 / 100f,
									job.getSize() / 1024f / 1024));
		}
		holder.opButton.setImageResource(R.drawable.ic_cache_pause);
		holder.opButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CacheController.getInstance().pauseJob(job);
				showPausedState(holder, job);

				activity.reportEvent("shujia015");
			}
		});
	}

	/**
	 * Rebuilds both lists from the controllers. cacheItems is cleared and refilled rather than
	 * replaced; cachedItems is replaced by the result of getBookshelfItems with
	 * ConfigManager.isSecretHidden() as the argument. Callers notify the adapter themselves,
	 * except onCreateView, where the list has not drawn yet.
	 */
	private void reloadItems() {
		if (cacheItems == null) {
			cacheItems = new ArrayList<CacheItem>();
		}

		cacheItems.clear();

		List<CacheBookJob> jobs = CacheController.getInstance().getBookJobs();
		if (jobs != null && jobs.size() != 0) {
			for (CacheBookJob job : jobs) {
				CacheItem item = new CacheItem();
				item.job = job;
				// Meta is looked up by the job key; CacheItem's getters fall back to empty strings
				// when it is null.
				item.meta = BookGetter.getInstance().getBookMeta(job.getKey());

				cacheItems.add(item);
			}
		}

		cachedItems = BookshelfController.getInstance()
				.getBookshelfItems(ConfigManager.isSecretHidden());

		// Hides the activity's loading view once data is loaded, whether or not any rows exist.
		activity.hideLoadingView();

		// 是否需要显示空页面
		if (cacheItems.size() == 0 && cachedItems.size() == 0) {
			showEmptyView();
		}
	}

	/**
	 * Pairs a cache job with the book meta found for its key.
	 */
	private class CacheItem {

		public DBBookMeta meta;
		public CacheBookJob job;

		/**
		 * Returns an empty string when meta is missing or has no name, so setText never receives
		 * null.
		 */
		public String getName() {
			if (meta != null && !StringUtils.isEmpty(meta.getName())) {
				return meta.getName();
			}

			return "";
		}

		public String getCover() {
			if (meta != null && !StringUtils.isEmpty(meta.getCover())) {
				return meta.getCover();
			}

			return "";
		}

	}

}
