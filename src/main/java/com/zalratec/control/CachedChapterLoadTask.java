/*
 * A chapter-content loader that reads its cache from the database by book and chapter id and saves
 * every successfully downloaded chapter back there.
 */
package com.zalratec.control;

import com.zalratec.modal.Book;

class CachedChapterLoadTask extends BookGetter.ChapterContentLoader
{
  final BookGetter outer;
  final String bookId;
  final String chapterId;

  CachedChapterLoadTask(BookGetter getter, BookGetter.ResultCallback<Book.ChapterContent> resultCallback, String chapterUrl, int cacheLifetime, String bid, String cid)
  {
    getter.super(resultCallback, chapterUrl, cacheLifetime);
    this.outer = getter;
    this.bookId = bid;
    this.chapterId = cid;
  }

  @Override
  protected Book.ChapterContent getCachedContent()
  {
    return this.outer.database.getChapterContent(this.bookId, this.chapterId);
  }

  @Override
  protected Book.ChapterContent processContent(Book.ChapterContent content) {
    // Called from downloadChapterContent after parsing, so each download is stored before
    // loadContent returns it.
    this.outer.database.saveChapterContent(this.chapterId, this.bookId, content);
    return content;
  }

  @Override
  protected Book.ChapterContent getCachedValue() {
    return getCachedContent();
  }
}
