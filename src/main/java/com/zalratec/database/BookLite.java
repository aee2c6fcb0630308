/*
 * Declares the per-cache operations that BookCacher implements: lookups and adds for metadata,
 * chapter lists, chapter content and covers, plus membership checks and dump. Argument order
 * differs: getChapterContent and isContentCached take bid first, while add and save take cid
 * first.
 */
package com.zalratec.database;

import com.zalratec.modal.Book;

interface BookLite {
	public Book.ChapterContent getChapterContent(final String bid, final String cid);
	public byte[] getCover(final String id);
	public Book.BookMeta getBookMeta(final String id);
	public Book.ChapterList getBookList(final String id);
	
	public void addBookMeta(final String id, final Book.BookMeta meta);
	public void addBookList(final String id, final Book.ChapterList list);
	public void addChapterContent(final String cid, final String bid, final Book.ChapterContent content);
	public void addCover(final String id, byte[] data);
	public boolean isCached(final String id);
	public boolean isContentCached(final String bid, final String cid);
	public void saveChapterContent(String cid, String bid, Book.ChapterContent content);
	
	public void dump();
}
