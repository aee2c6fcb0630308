/*
 * Tracks which chapter of the current book is being read and drives its loading. Opening a book or
 * changing source requests the chapter list asynchronously. BookInfoCallback then stores the
 * result in Global.sUserInfo and picks the chapter to start from. Switching chapters records the
 * position in the read record and starts downloads for that chapter and up to four following ones,
 * tracked in an access-ordered map capped at seven entries. ContentCallback hands finished text to
 * the listener only for the current chapter, and once close() sets released, BookInfoCallback and
 * ContentCallback drop their results.
 */
package com.zalratec.control;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.Global;
import com.zalratec.activity.WapChapterListPopupWindow;
import com.zalratec.control.ChapterController.ChapterSourceListener;
import com.zalratec.modal.Book;
import com.zalratec.modal.Book.BookInfo;
import com.zalratec.modal.Book.ChapterContent;
import com.zalratec.modal.Book.ChapterList;
import com.zalratec.modal.Book.ChapterMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.view.ChangeSourceDialog.ChapterSource;
import com.zalratec.view.ChangeSourceDialog.SiteSource;
import com.zalratec.view.ChangeSourceDialog.SourceListener;
import com.utils.log.Log.Logger;
import com.utils.TaskUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * Modify the current chapter. The last page of last chapter, the first page of next chapter, etc.
 * 
 */
public class ChapterLoader implements WapChapterListPopupWindow.ChapterListListener,
        SourceListener {

	private static final String TAG = ChapterLoader.class.getSimpleName();

	/**
	 * Cap on tracked downloads in loadingTasks. One switchChapter call asks for five chapters
	 * (current plus four), so two more fit before prefetchChapter starts evicting.
	 */
	private static final int MAX_LOADING_COUNT = 7;
	Context context = null;
	/**
	 * Index of the chapter being read. switchChapter sets it only after a range check, while
	 * BookInfoCallback can assign it directly when it does not load the chapter.
	 */
	int chapterIndex = 0;
	private String bookId = null;
	// 更换来源切换过去的源id
	private String chapterListSid = null;
	/**
	 * Taken from Global.sUserInfo once at construction. When it is null, openBook shows its
	 * progress message and then stops without requesting the chapter list.
	 */
	private DBReadRecord readRecord = null;
	ChapterSourceListener listener = null;
    /**
     * Chapter id to running download task. Entries are added by prefetchChapter and removed by
     * ContentCallback on success or error, or by eviction.
     */
    private LinkedHashMap<String, AsyncTask> loadingTasks;
	/**
	 * Ensures only one background chapter-list save runs at a time. It is volatile because the
	 * background runnable clears it.
	 */
	private volatile boolean isUpdatingContent = false;
	/**
	 * Chapter-list request started by refreshChapterList. close, onSourceChanged and the next
	 * refresh cancel it, and BookInfoCallback clears it on success.
	 */
	private AsyncTask bookInfoTask = null;
	/**
	 * Set by close(). The content and book-info callbacks check it before touching state or the
	 * listener.
	 */
	private boolean released = false;

	public ChapterLoader(Context cxt) {
		this.context = cxt;
		this.readRecord = Global.sUserInfo.getReadRecord();
        // Access order (third argument true) makes get() move an entry to the end, so iteration
        // starts at the least recently requested download, which prefetchChapter evicts first.
        loadingTasks = new LinkedHashMap<String, AsyncTask>(0, 0.75F, true);
	}

	/**
	 * Open the book.
	 * 
	 * @param bookId
	 * @param sid
	 *            Can be null. Identifier the source which the chapterList if
	 *            from.
	 * @param fromStackActivity
	 */
	public void openBook(final String bookId, final String sid, boolean fromStackActivity) {
		// Both fields must be set before loadBookInfo, which reads them when building the request.
		this.bookId = bookId;
		this.chapterListSid = sid;

		if (listener != null) {
			listener.showProgressMessage(this.context
					.getString(R.string.progress_notify_update_chapterlist));
		}

		if (this.readRecord == null) {
			Logger.warn(TAG, "reader record is null");
			return;
		}

		// Passing true as the last argument makes BookInfoCallback report errors and load the
		// chosen chapter, instead of only setting chapterIndex.
		loadBookInfo(false /* not force set */, fromStackActivity,
				true /* is read cancle if error */);
	}
	
	/**
     * 加载章节
	 * @return true if a download of the chapter was started
	 */
	public boolean loadChapter(int index) {
        return gotoChapter(index, false);
	}

    /**
     * 跳转到某一章节
     */
    private boolean gotoChapter(int index, boolean forceRefresh) {
        return switchChapter(index, forceRefresh, true);
    }

    /**
     * A negative index shows the no-previous-page toast, and an index past the end asks for newer
     * chapters via refreshChapterList; both return false. A valid index becomes current, is
     * reported to the listener, is saved in the read record, and has its download started. The
     * result is true only when that download was newly started, so false also means one is already
     * in progress.
     */
    private boolean switchChapter(int index, boolean forceRefresh, boolean downloadOthers) {
        boolean result = false;
        if (getChapterList() == null) {
            return result;
        }
        
        if (index < 0) {
            this.showToast(context
                    .getString(R.string.message_no_more_previous_page));
        } else if (index >= this.getChapterList().mChapters.size()) {
            this.refreshChapterList();
        } else {
            this.chapterIndex = index;

            Book.ChapterMeta meta = getChapterMeta(this.chapterIndex);
            if (meta != null) {
                if(listener != null){
                    listener.onChapterMetaLoaded(meta);
                }
                this.readRecord.updateChapter(this.chapterIndex, meta.id, 
                        meta.title, meta.getSite());
                
                // Read mode 1 turns on the transcode flag for this chapter and every prefetched
                // one.
                boolean autotrans = (this.readRecord.getReadMode() == 1);
                result = this.prefetchChapter(this.chapterIndex, 
                        autotrans, forceRefresh);
                
                // Prefetches the next four chapters. prefetchChapter skips any index with no
                // chapter meta, so near the end of the list fewer downloads start.
                if (downloadOthers) {
                    this.prefetchChapter(this.chapterIndex + 1, 
                            autotrans, false);
                    this.prefetchChapter(this.chapterIndex + 2, 
                            autotrans, false);
                    this.prefetchChapter(this.chapterIndex + 3, 
                            autotrans, false);
                    this.prefetchChapter(this.chapterIndex + 4, 
                            autotrans, false);
                }
            } else {
                Logger.warn(TAG, "no chapter meta, chapter index="
                        + this.chapterIndex);
            }
        }

        return result;
    }

	/**
	 * At the last chapter this becomes an out-of-range index, which switchChapter turns into a
	 * request for newer chapters.
	 */
	public boolean nextChapter() {
		return this.loadChapter(this.chapterIndex + 1);
	}

	/**
	 * At chapter 0 this passes -1, which only shows the no-previous-page toast.
	 */
	public boolean previousChapter() {
		return this.loadChapter(this.chapterIndex - 1);
	}

	/**
	 * This method will reload the current chapter.
	 * 
	 * @return true if a download of the chapter was started
	 */
	public boolean reloadCurrent(boolean forceRefresh) {
		if (listener != null) {
			listener.showLoading();
		}
		
		// forceRefresh reaches only the current chapter's download. If that chapter is already
		// tracked in loadingTasks, nothing restarts and false is returned.
		return gotoChapter(chapterIndex, forceRefresh);
	}

	public int getChapterCount() {
		ChapterList list = this.getChapterList();
		return (list != null ? list.size() : 0);
	}

	public int getChapterIndex() {
		return this.chapterIndex;
	}

    public void setListener(ChapterSourceListener listener) {
        this.listener = listener;
    }
    
    public ChapterMeta getCurrentChapterMeta() {
        return getChapterMeta(chapterIndex);
    }
    
    private String getCurrentChapterId() {
        ChapterMeta currentChapterMeta = getCurrentChapterMeta();
        return (currentChapterMeta == null ? null : currentChapterMeta.id);
    }

	/**
	 * Notify the controller the activity is closing.
	 */
    public void close() {

        // Only an unfinished chapter-list request is cancelled.
        if (!TaskUtils.isTaskDone(bookInfoTask)) {
            bookInfoTask.cancel(true);
        }

        if (Global.sUserInfo.getBookMeta() != null
                && Global.sUserInfo.getReadRecord() != null) {
            // When the book meta forces read mode 1 and the reader switched away from it, close
            // writes mode 1 back into the read record.
            int forcemode = Global.sUserInfo.getBookMeta().getReadMode();
            int curmode = Global.sUserInfo.getReadRecord().getReadMode();
            if (forcemode == 1 && forcemode != curmode) {
                Logger.info(TAG, "Read mode changed as reading, curr=" + curmode
                        + ", force=" + forcemode);
                Global.sUserInfo.getReadRecord().updateReadMode(forcemode);
            }
        }

        this.released = true;
    }

	@Override
	public void onChapterSourceSelected(String index, ChapterSource chapterSource) {
        try {
            // The popup passes the index as a string. A non-numeric value throws, is caught below
            // and logged, and nothing changes.
            int idx = Integer.parseInt(index);
            ChapterMeta cur = this.getChapterMeta(idx);
            if (cur != null) {
                // Rewrites the meta in place so the in-memory chapter list now points at the
                // chosen source, and restarts reading at page 0.
                cur.url = chapterSource.getUrl();
                cur.id = chapterSource.getCid();
                this.readRecord.updatePage(0);
                
                // downloadOthers is false, so only the re-pointed chapter is downloaded, keyed by
                // its new chapter id.
                switchChapter(idx, false, false);
                
                final String bookIdCopy =  bookId;
                final ChapterList chapterList = this.getChapterList();
                // If a save is already running, no second save is queued for this change.
                if (!this.isUpdatingContent) {
                    this.isUpdatingContent = true;
                    TaskUtils.runInBackground(new Runnable() {
                        
                        @Override
                        public void run() {
                            BookGetter.getInstance().saveChapterListIfNotEmpty(
                                    bookIdCopy, chapterList);
                            isUpdatingContent = false;
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
	}

	@Override
	public void onSourceChanged(SiteSource site) {
		if (site == null) {
			return;
		}

		BookInfo info = this.getBookInfo();
		if (info != null && info.mChapterList != null) {
			String idcur = info.mChapterList.getSid();
			// Choosing the source already in use does nothing.
			if (!TextUtils.isEmpty(idcur) && idcur.equals(site.getSourceId())) {
				// Don't change the same site
				return;
			}
		}

		// Drops any pending newest-chapter request before reloading from the new source.
		TaskUtils.cancelTask(bookInfoTask);
		if (this.readRecord != null) {
			this.chapterListSid = site.getSourceId();
			if (listener != null) {
				listener.showLoading();
			}
			
			// The cache job is keyed by the read record id and is deleted so content from the old
			// source is not reused.
			String cacheJobId = this.readRecord.getId();
			CacheController.getInstance().deleteJob(cacheJobId);

			// Reload the chapter list and do a force refresh
			this.loadBookInfo(true, true, true);

			// 关于换源， 文网版和转码版的按钮点击次数统计
			if (this.readRecord.isAutoTrans()) {
				// Counts source changes separately for transcoded and web reading.
				com.qihoo.sdk.report.QHStatAgent.onEvent(
						context, "zhuanma003");
			} else {
				com.qihoo.sdk.report.QHStatAgent.onEvent(
						context, "wangye003");
			}
		}
	}

	@Override
	public void onChapterChosen(int index) {
		Logger.info(TAG, "onChapterChosen(" + index + ")");
		// Choosing the chapter already being read does nothing.
		if (this.chapterIndex != index) {
			this.loadChapter(index);
		}
	}

	@Override
	public void refresh(boolean refresh) {
		// A refresh from the chapter list popup neither reports errors nor loads a chapter;
		// BookInfoCallback only sets chapterIndex.
		this.loadBookInfo(refresh, false /* not from stack activity */,
                false /* not read cancle if error */);
	}

	/**
	 * This method will load chapter list.
	 * 
	 * @param isCancleIfError
	 *            true if load errors are reported to the listener.
	 */
    private void loadBookInfo(boolean forceRefresh, boolean fromStackActivity,
            boolean isCancleIfError) {
        // isCancleIfError becomes the callback's showError flag.
        BookInfoCallback callback = new BookInfoCallback(isCancleIfError);
        BookGetter.getInstance().asyncGetChapterList(bookId, chapterListSid,
                forceRefresh, fromStackActivity, true /* always check newest */,
                callback);
    }

	/**
	 * We use this method to wrap the book info
	 */
    private BookInfo getBookInfo() {
        return Global.sUserInfo.getBookInfo();
    }

	/**
	 * This method will return chapter list for further operations. But please
	 * handle the null chapter list.
	 * 
	 * @return current book's chapter list.
	 */
	private ChapterList getChapterList() {
		return Global.sUserInfo.getChapterList();
	}

	/**
	 * Get the chapter meta by definite chapter index
	 * 
	 * @param idx
	 *            chapter's index
	 */
	private ChapterMeta getChapterMeta(int idx) {
		ChapterList list = this.getChapterList();
		return (list != null ? list.getChapter(idx) : null);
	}

	/**
	 * Show a toast, or hand the message to the listener if there is one.
	 * 
	 * @param txt
	 */
    private void showToast(String txt) {
        if (this.listener == null) {
            Toast.makeText(this.context.getApplicationContext(), txt,
                    Toast.LENGTH_SHORT).show();
        } else {
            listener.showToastText(txt);
        }
    }

	/**
	 * Tell the book controller that the chapter list is updated, we need check
	 * has new chapter.
	 */
	private boolean refreshChapterList() {
		boolean result = true;
		BookInfo info = this.getBookInfo();
		// Reached when reading past the last chapter. If the book is global and the list already
		// matches the newest chapter, the listener is told the end is reached. Otherwise a forced
		// chapter-list reload runs with NewestChapterCallback, which moves on to the next chapter
		// if one appears. Returns false only when there is no chapter list at all.
		if (info != null && !info.isChapterListEmpty()) {
            if (Global.sUserInfo.isBookMetaValid()
                    && Global.sUserInfo.getBookMeta().getIsGlobal()
                    && Global.sUserInfo.isChapterListMatchNewest()) {
                // Chapter is updated and all book source's newest chapter is
                // the same.
                if (listener != null) {
                    listener.onLastChapterReached();
                }
            } else {
                if (listener != null) {
                    listener.showLoading();
                }
                TaskUtils.cancelTask(bookInfoTask);
                bookInfoTask = BookGetter.getInstance()
                        .asyncGetChapterList(bookId, "",
                                true/* force refresh */,
                                false /* not from StackActivity */,
                                true/* always check newest */,
                                new NewestChapterCallback(this,
                                        false/* not show error */));
            }
        } else {
            Logger.warn(TAG, "no chapter info while force refresh!");
            this.showToast(this.context
                    .getString(R.string.message_no_more_next_page));
            result = false;
        }

        return result;
    }

	/**
	 * Prepare the idx's chapter for read, will post a job to download it
	 * unless one is already running.
	 * 
	 * @param idx
	 *            the chapter index
	 * @param toTransCode
	 *            transcode the text.
	 * @param forceRefresh
	 *            do not check cache
	 * @return true if a download job was started.
	 */
    private boolean prefetchChapter(int idx, boolean toTransCode,
            boolean forceRefresh) {
        // Returns false when the index has no meta or a download for that chapter id is already
        // tracked; the get() then also marks it recently used. Example: seven downloads are
        // tracked and chapter 10 is requested, so the least recently requested one is cancelled
        // and removed, chapter 10 is added, and the count stays at seven.
        boolean result = false;

        ChapterMeta chapter = getChapterMeta(idx);
        if (chapter != null) {
            AsyncTask task = loadingTasks.get(chapter.id);
            if (task == null) {
                if (loadingTasks.size() >= MAX_LOADING_COUNT) {
                    // Cancel the least recently used download
                    Iterator<Map.Entry<String, AsyncTask>> iter = loadingTasks
                            .entrySet().iterator();
                    Map.Entry<String, AsyncTask> next = iter.next();
                    next.getValue().cancel(true);
                    loadingTasks.remove(next.getKey());
                }
                task = BookGetter.getInstance().asyncDownloadChapterContent(
                        bookId, chapter.id, chapter.getUrl(), toTransCode,
                        forceRefresh, new ContentCallback(chapter.id));
                loadingTasks.put(chapter.id, task);
                result = true;
            }
        }

        return result;
	}

	/**
	 * Handles the chapter-list result. showError decides both whether failures reach the listener
	 * and whether the chosen chapter is loaded.
	 */
	class BookInfoCallback implements BookGetter.ResultCallback<BookInfo> {

		private boolean showError = true;

		public BookInfoCallback(boolean showError) {
			this.showError = showError;
		}

		@Override
		public void onError(int errorCode) {
			Logger.debug(TAG, "BookInfoCallback failed, err="
					+ errorCode);
			if (released|| !this.showError) {
				return;
			}

			listener.onChapterContentLoaded(null, errorCode);
		}

		@Override
		public void onSuccess(BookInfo book, boolean fromCache, int errorCode) {
			if (released) {
				return;
			}

			// Stored globally first, so getChapterCount and loadChapter below already see the new
			// list.
			Global.sUserInfo.updateBookInfo(book);

			if (book.isChapterListEmpty()) {
				this.onError(errorCode);
			} else {
				if (showError && errorCode != 0) {
					showToast(context.getString(R.string.err_load_newest));
				}

				// The starting chapter is 0, or the saved index when it is not -1. A reading
				// chapter set on a freshly downloaded list overrides it and is then reset to -1 so
				// it applies once. Otherwise the index is clamped: saved index 50 with a
				// 40-chapter list gives 39.
				int chanageIdx = 0;
				if (readRecord.getCidx() != -1) {
					chanageIdx = readRecord.getCidx();
				}

				if (book.mChapterList.getReadingChn() != -1 && !fromCache) {
					chanageIdx = book.mChapterList.getReadingChn();
					book.mChapterList.setReadChn(-1);
					Logger.info(TAG, "change chapter idx:"
							+ chanageIdx);

				} else if (chanageIdx >= getChapterCount()) {
					chanageIdx = getChapterCount() - 1;
					Logger.info(TAG, "chapter idx roll back");
				} else {
					Logger.info(TAG,"chapter need not change");
				}

				bookInfoTask = null;

				// Notify that chapter list is updated.
				if (listener != null) {
					listener.onBookInfoLoaded(book, fromCache);
				}

				if (showError) {
					// loadChapter also returns false when that chapter's download is already
					// running, and that case is reported as error 6 as well.
					if (!loadChapter(chanageIdx)) {
						this.onError(6);
					}
				} else {
					// Without showError the index is only recorded; no download starts.
					chapterIndex = chanageIdx;
				}
			}
		}

	}

	/**
	 * Download callback for one chapter id. Results for chapters other than the current one are
	 * only logged.
	 */
	class ContentCallback implements BookGetter.BookInfoCallback {

		private String chapterId;

		ContentCallback(String chapterId) {
			this.chapterId = chapterId;
		}

		@Override
		public void onProgress(int progress) {
		}

		@Override
		public void onSuccess(String txt, boolean fromCache, boolean transFormatIsZero) {
			if (!released) {
				loadingTasks.remove(this.chapterId);
				Logger.debug(TAG, "get content success:"
						+ this.chapterId);
				if (!this.chapterId.equals(getCurrentChapterId())) {
					Logger.info(
							TAG,
							"download :"
									+ this.chapterId);
				} else if (listener != null) {
					ChapterContent result = new ChapterContent();
					
					ChapterMeta meta = getChapterMeta(chapterIndex);
					if (meta != null) {
						result.mUrl = meta.getUrl();
						result.mTitle = meta.title;
					}
					
					result.mCid = this.chapterId;
					result.mContent = txt;
					// The content type is 0 when transFormatIsZero is set, otherwise 1.
					result.mType = transFormatIsZero ? 0 : 1;
					
					this.attachToController(result, 0);
				}
			}
		}

		private void attachToController(ChapterContent content, int error) {
			listener.onChapterContentLoaded(content, error);
		}

		@Override
		public void onError(int errorCode) {
			if (!released) {
				// A failure reported with code 0 is turned into 6, so the listener never sees an
				// error with code 0.
				if (errorCode == 0) {
					errorCode = 6;
				}

				loadingTasks.remove(chapterId);
				Logger.warn(TAG,
						"Get content failed, error:" + errorCode
								+ ". cid:" + this.chapterId);
				// Failed prefetches of other chapters are not reported to the listener.
				if (this.chapterId.equals(getCurrentChapterId())) {
					this.attachToController(null, errorCode);
				}
			}
		}
	}

    public void updatePage(int pageNumber) {
        this.readRecord.updatePage(pageNumber);
    }

}
