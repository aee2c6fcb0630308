package com.zalratec.control;

import com.zalratec.modal.Book;

/**
 * Chapter loader backed by the database. Cached content is looked up by book and chapter id, and
 * every successful download is saved before it is delivered.
 */
class CachedChapterLoadTask extends BookGetter.ChapterContentLoader
{
  final BookGetter outer;
  final String bookId;
  final String chapterId;

  CachedChapterLoadTask(BookGetter paramBookGetter, BookGetter.ResultCallback<Book.ChapterContent> paramResultCallback, String paramString1, int paramInt, String paramString2, String paramString3)
  {
    paramBookGetter.super(paramResultCallback, paramString1, paramInt);
    this.outer = paramBookGetter;
    this.bookId = paramString2;
    this.chapterId = paramString3;
  }

  @Override
  protected Book.ChapterContent getCachedContent()
  {
    return this.outer.database.getChapterContent(this.bookId, this.chapterId);
  }

  @Override
  protected Book.ChapterContent processContent(Book.ChapterContent paramChapterContent) {
    this.outer.database.saveChapterContent(this.chapterId, this.bookId, paramChapterContent);
    return paramChapterContent;
  }

  @Override
  protected Book.ChapterContent getCachedValue() {
    return getCachedContent();
  }
}
