package com.zalratec.control;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBReadRecord;

/**
 * Chapter list loader whose cached value is the info passed in by the caller. Meta is saved for
 * every result. An empty list falls back to local info; a non-empty one is cached only if a list
 * is already stored.
 */
class ChapterListLoadTask extends BookGetter.BookInterfaceLoader<Book.BookInfo> {
	final BookGetter outer;
	final Book.BookInfo presetInfo;
	final DBReadRecord record;

	ChapterListLoadTask(BookGetter paramBookGetter,
			BookGetter.ResultCallback<Book.BookInfo> paramResultCallback, String paramString1,
			String paramClassName, int paramInt, Book.BookInfo paramBookInfo, DBReadRecord paramDBReadRecord) {
		paramBookGetter.super(paramResultCallback, paramString1, paramClassName, paramInt);
		outer = paramBookGetter;
		presetInfo = paramBookInfo;
		record = paramDBReadRecord;
	}

	protected Book.BookInfo getPresetInfo() {
		return presetInfo;
	}

	protected Book.BookInfo processInfo(Book.BookInfo paramBookInfo) {
		String str = record.getId();
		outer.database.saveBookMeta(str, paramBookInfo.mBookMeta);
		if (paramBookInfo.isChapterListEmpty())
			paramBookInfo = outer.loadLocalBookInfo(str);
		else {
			// A true flag is read before caching and set again afterwards, so it stays true.
			boolean i = paramBookInfo.mChapterList.isOnlyNewest();
			outer.cacheChapterListIfNotEmpty(str, paramBookInfo.mChapterList);
			if (i)
				paramBookInfo.mChapterList.setOnlyNewest(true);
		}
		return paramBookInfo;
	}

	@Override
	protected Book.BookInfo getCachedValue() {
		return getPresetInfo();
	}

	@Override
	protected Book.BookInfo processLoaded(Book.BookInfo bi) {
		return processInfo(bi);
	}
}
