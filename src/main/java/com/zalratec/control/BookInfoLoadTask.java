package com.zalratec.control;

import com.zalratec.modal.Book;

/**
 * Book info loader. Its cached value is the stored local info, so meta must exist for a hit.
 * Network results with an empty chapter list fall back to the local info; others are saved.
 */
class BookInfoLoadTask extends BookGetter.BookInterfaceLoader<Book.BookInfo> {
	final BookGetter outer;
	final String bookId;

	BookInfoLoadTask(BookGetter paramBookGetter,
			BookGetter.ResultCallback<Book.BookInfo> paramResultCallback, String paramString, String paramClassName,
			int paramInt, String paramBookId) {
		// BookInterfaceLoader is an inner class, so its constructor needs an enclosing BookGetter
		// passed via the qualified super call.
		paramBookGetter.super(paramResultCallback, paramString, paramClassName, paramInt);
		outer = paramBookGetter;
		bookId = paramBookId;
	}

	protected Book.BookInfo getCachedInfo() {
		return BookGetter.getInstance().loadLocalBookInfo(this.bookId);
	}

	@Override
	protected Book.BookInfo processLoaded(Book.BookInfo bi) {
		return processLoadedInfo(bi);
	}

	protected Book.BookInfo processLoadedInfo(Book.BookInfo paramBookInfo) {
		if (paramBookInfo.isChapterListEmpty())
			paramBookInfo = BookGetter.getInstance().loadLocalBookInfo(this.bookId);
		else {
			this.outer.database.saveBookMeta(this.bookId, paramBookInfo.mBookMeta);
			this.outer.database.storeChapterList(this.bookId, paramBookInfo.mChapterList);
		}
		return paramBookInfo;
	}

	@Override
	protected Book.BookInfo getCachedValue() {
		return getCachedInfo();
	}
}
