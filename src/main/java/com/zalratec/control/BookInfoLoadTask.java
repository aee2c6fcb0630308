/*
 * Loads book info from the chapter-list URL. The book's database copy serves as the cached value,
 * and each non-empty downloaded list is saved together with its meta.
 */
package com.zalratec.control;

import com.zalratec.modal.Book;

class BookInfoLoadTask extends BookGetter.BookInterfaceLoader<Book.BookInfo> {
	final BookGetter outer;
	final String bookId;

	BookInfoLoadTask(BookGetter getter,
			BookGetter.ResultCallback<Book.BookInfo> resultCallback, String requestUrl, String valueClassName,
			int cacheLifetime, String bid) {
		getter.super(resultCallback, requestUrl, valueClassName, cacheLifetime);
		outer = getter;
		bookId = bid;
	}

	protected Book.BookInfo getCachedInfo() {
		return BookGetter.getInstance().loadLocalBookInfo(this.bookId);
	}

	@Override
	protected Book.BookInfo processLoaded(Book.BookInfo bi) {
		return processLoadedInfo(bi);
	}

	/**
	 * An empty downloaded list is not saved; the database copy is returned in its place, and that
	 * copy may be null.
	 */
	protected Book.BookInfo processLoadedInfo(Book.BookInfo bookInfo) {
		if (bookInfo.isChapterListEmpty())
			bookInfo = BookGetter.getInstance().loadLocalBookInfo(this.bookId);
		else {
			this.outer.database.saveBookMeta(this.bookId, bookInfo.mBookMeta);
			this.outer.database.storeChapterList(this.bookId, bookInfo.mChapterList);
		}
		return bookInfo;
	}

	@Override
	protected Book.BookInfo getCachedValue() {
		return getCachedInfo();
	}
}
