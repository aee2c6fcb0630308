/*
 * A chapter-list loader whose cached value is the BookInfo the caller passed in; after a download
 * it saves the meta and caches a non-empty list.
 */
package com.zalratec.control;

import com.zalratec.modal.Book;
import com.zalratec.modal.DBReadRecord;

class ChapterListLoadTask extends BookGetter.BookInterfaceLoader<Book.BookInfo> {
	final BookGetter outer;
	final Book.BookInfo presetInfo;
	final DBReadRecord record;

	ChapterListLoadTask(BookGetter getter,
			BookGetter.ResultCallback<Book.BookInfo> resultCallback, String requestUrl,
			String valueClassName, int cacheLifetime, Book.BookInfo bookInfo, DBReadRecord readRecord) {
		getter.super(resultCallback, requestUrl, valueClassName, cacheLifetime);
		outer = getter;
		presetInfo = bookInfo;
		record = readRecord;
	}

	protected Book.BookInfo getPresetInfo() {
		return presetInfo;
	}

	protected Book.BookInfo processInfo(Book.BookInfo bookInfo) {
		String bookId = record.getId();
		outer.database.saveBookMeta(bookId, bookInfo.mBookMeta);
		// An empty list falls back to the database copy, after the new meta has already been
		// saved.
		if (bookInfo.isChapterListEmpty())
			bookInfo = outer.loadLocalBookInfo(bookId);
		else {
			// The only-newest flag is read before the cache write and set again afterwards when it
			// was true.
			boolean onlyNewest = bookInfo.mChapterList.isOnlyNewest();
			outer.cacheChapterListIfNotEmpty(bookId, bookInfo.mChapterList);
			if (onlyNewest)
				bookInfo.mChapterList.setOnlyNewest(true);
		}
		return bookInfo;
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
