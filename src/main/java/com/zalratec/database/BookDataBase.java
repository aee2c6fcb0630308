/*
 * Fronts two BookCacher instances: a permanent bookshelf cache with larger limits and a temporary
 * read-record cache with smaller ones. Reads try the bookshelf first and fall back to the read
 * record. Writes go to whichever cache already holds the book's metadata, so a book needs its meta
 * before its lists or chapters can be stored; otherwise the write is logged and dropped. Offline
 * chapter lists are kept only in the bookshelf cache. Several methods synchronize on this instance
 * so that the membership check and the write happen together.
 */
package com.zalratec.database;

import com.zalratec.modal.Book;
import com.zalratec.util.StringUtils;
import com.utils.log.Log;

public class BookDataBase {
	
	private static final String LOG_TAG = BookDataBase.class.getName();
	
	private BookCacher mBookShelf = null;
	private BookCacher mReadRecord = null;
	
	public BookDataBase() {
		 // The arguments follow the BookCacher order: meta count, cover cache and cover max, list
		 // cache and list max, chapter cache and chapter max. For example, the shelf holds 100
		 // metas and gives its FileCacher a limit of 30.
		 mBookShelf = new BookCacher(
				 "cache/bookinfo_permanently_cache",
				 100, 10, 100, 
				 10, 100,
				 30, 100000);
		 mReadRecord = new BookCacher(
				 "cache/bookinfo_temporarily_cache",
				 30, 5, 30, 
				 5, 30,
				 10, 100 );
	}
	
	public void dump() {
		mBookShelf.dump();
		mReadRecord.dump();
	}
	
	public Book.ChapterContent getChapterContent(final String bid, final String cid) {
		Book.ChapterContent content = mBookShelf.getChapterContent(bid, cid);
		if (content != null) {
			return content;
		}
		content = mReadRecord.getChapterContent(bid, cid);
		if (content != null) {
			return content;
		}
		return null;
	}
	
	public Book.BookMeta getBookMeta(final String id) {
		Book.BookMeta bookMeta = mBookShelf.getBookMeta(id);
		
		if (bookMeta != null) {
			return bookMeta;
		}
		
		bookMeta = mReadRecord.getBookMeta(id);
		if (bookMeta != null) {
			return bookMeta;
		}
		
		return null;
	}
	
	public Book.ChapterList getBookList(final String id) {
		Book.ChapterList bookList = mBookShelf.getBookList(id);
		
		if (bookList != null) {
			return bookList;
		}
		
		bookList = mReadRecord.getBookList(id);
		if (bookList != null) {
			return bookList;
		}
		
		return null;
	}
	
	public Book.ChapterList getOfflineBookList(final String id) {
		return mBookShelf.getOfflineBookList(id);
	}
	
	public boolean isBookOffline(final String id) {
		return mBookShelf.isOffline(id);
	}
	
	/**
	 * Copies the current list, from either cache, into the bookshelf's offline lists, even when
	 * the list came from the read record. Does nothing if neither cache has a list.
	 */
	public void saveBookChapterList(final String id) {
		Book.ChapterList data = getBookList(id);
		if (data == null) {
			return ;
		}
		mBookShelf.addOfflineBookList(id, data);
	}
	
	public void saveBookChapterList(final String id, Book.ChapterList data) {
		mBookShelf.addOfflineBookList(id, data);
	}
	
	public byte[] getCover(String id) {
		byte[] cover = mBookShelf.getCover(id);
		if (cover != null) {
			return cover;
		}
		
		cover = mReadRecord.getCover(id);
		if (cover != null) {
			return cover;
		}
		
		return null;
	}
	
	/**
	 * A book not already on the shelf gets its meta in the read record, so this method alone never
	 * puts a book on the shelf; addBookToBookShelf does that.
	 */
	public void addBookMeta(final String id, final Book.BookMeta meta) {
		synchronized (this) {
			if (mBookShelf.isCached(id)) {
				mBookShelf.addBookMeta(id, meta);
				return ;
			}
			mReadRecord.addBookMeta(id, meta);
		}
	}
	
	public boolean isContentCached(String bid, String cid) {
		synchronized (this) {
			return mBookShelf.isContentCached(bid, cid) ||
					mReadRecord.isContentCached(bid, cid);
		}
	}
	
	public void addBookToBookShelf(final String id, final Book.BookMeta meta) {
		synchronized (this) {
			mBookShelf.addBookMeta(id, meta);
		}
	}
	
	public void addBookList(final String id, final Book.ChapterList list) {
		// Ignores an empty id and a null or empty list.
		if (StringUtils.isEmpty(id) || list == null || list.size() == 0 ) {
			return ;
		}
		synchronized (this) {
			if (mBookShelf.isCached(id)) {
				mBookShelf.addBookList(id, list);
				return ;
			} else if (mReadRecord.isCached(id)) {
				mReadRecord.addBookList(id, list);
				return ;
			}
			
			Log.error("BookDataBase", "add unknown book list");
		}
	}
	
	public void addChapterContent(final String cid, final String bid, final Book.ChapterContent content) {
		synchronized (this) {
			if (mBookShelf.isCached(bid)) {
				mBookShelf.addChapterContent(cid, bid, content);
				return ;
			} else if (mReadRecord.isCached(bid)) {
				mReadRecord.addChapterContent(cid, bid, content);
				return ;
			}
			
			Log.error("BookDataBase", "add unknown content");
		}
		
	}
	
	/**
	 * Uses the same routing as addChapterContent but takes no lock and writes through
	 * saveChapterContent.
	 */
	public void saveChapterContent(final String cid, final String bid, final Book.ChapterContent content) {
		
		if (mBookShelf.isCached(bid)) {
			mBookShelf.saveChapterContent(cid, bid, content);
			return ;
		} else if (mReadRecord.isCached(bid)) {
			mReadRecord.saveChapterContent(cid, bid, content);
			return ;
		}
		
		Log.error("BookDataBase", "add unknown content");
		
	}
	
	/**
	 * Covers are accepted only for shelf books and are keyed by url, not by book id.
	 */
	public void addCover(final String id, final String url, byte[] data) {
		synchronized (this) {
			if (mBookShelf.isCached(id)) {
				mBookShelf.addCover(url, data);
				return ;
			}
			
			Log.error("BookDataBase", "add unknown cover");
		}
	}
	
	public void removeOfflineChapterList(final String bid) {
		mBookShelf.removeOfflineChapterList(bid);
	}
	
	public void removeChapterList(final String bid) {
		mBookShelf.removeChapterList(bid);
		mReadRecord.removeChapterList(bid);
	}
	
	/**
	 * Moves a book off the shelf. Its meta is copied into the read record before the shelf entry
	 * is removed, so the book can still be found. Then the read record's regular and offline lists
	 * for the id are cleared.
	 */
	public void removeBook(final String bid) {
		
		Book.BookMeta meta = mBookShelf.getBookMeta(bid);
		if (meta != null) {
			mReadRecord.addBookMeta(bid, meta);
		}
		mBookShelf.removeBook(bid);
		mReadRecord.removeChapterList(bid);
		mReadRecord.removeOfflineChapterList(bid);
	}
	
}
