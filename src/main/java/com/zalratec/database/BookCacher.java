/*
 * Caches book data per book id under one base path: metadata in a MemCacher, the regular and
 * offline chapter lists in two DiskCachers, and chapter content in a FileCacher keyed by chapter
 * and book id. The anonymous subclasses link these caches. A metadata entry that is removed, or
 * replaced by a meta with a different id, drops both chapter lists for that key. A list entry
 * removed without replacement deletes that book's chapter directory. Chapter content counts as
 * cached only while the book's metadata is cached.
 */
package com.zalratec.database;

import com.zalratec.modal.Book;
import com.utils.Utils;
import com.utils.cache.Cacher;
import com.utils.cache.DiskCacher;
import com.utils.cache.FileCacher;
import com.utils.cache.MemCacher;
import com.utils.io.SDFile;

class BookCacher implements BookLite {

	private FileCacher<String, Book.ChapterContent> mChapters;
	private Cacher<String, Book.BookMeta> mBookMetas;
	private Cacher<String, Book.ChapterList> mBookLists;
	private Cacher<String, Book.ChapterList> mOfflineBookLists;
	
	private static final String LISTSUFFIX = "list.info";
	private static final String OFFLINELISTSUFFIX = "offlinelist.info";
	private static final String METASUFFIX = "meta.info";
	
	/**
	 * chapterCacheDir is computed first because both list callbacks capture it. Suffixes are
	 * appended with no separator: a path of "cache/x" gives the list index "cache/xlist.info" but
	 * the chapter directory "cache/x/chapters/".
	 */
	BookCacher(final String path,
			final int metaCacheMaxCount, final int coverCacheMaxCount, final int coverMaxCount, 
			final int listCacheMaxCount, final int listMaxCount, 
			final int chapterCacheMaxCount, final int chapterMaxCount) {
		final String chapterCacheDir = path + "/chapters/";
		mChapters = new FileCacher<String, Book.ChapterContent>(chapterCacheDir, chapterCacheMaxCount) {
			@Override
			protected int getDataSize(Book.ChapterContent data) {
				return data.getChapterContentMemSize();
			}
		};
		
		mBookLists = new DiskCacher<String, Book.ChapterList>(path + LISTSUFFIX, 
				path + "/list/",
				Cacher.CacheType.LRUCache, listCacheMaxCount, listMaxCount) {
			@Override
			protected void entryRemoved(String key, String oldFileName, String newFileName) {
				// Only a removal deletes chapters, meaning an old file with no new one. Replacing
				// a list passes a non-null newFileName and keeps them. For key "42" the directory
				// removed is chapterCacheDir + "42", e.g. "cache/x/chapters/42".
				if (oldFileName == null || newFileName != null) {
					return ;
				}
				SDFile.getInstance().removeDir(Utils.format("%s%s", chapterCacheDir, key));
			}
			
			@Override
			protected int getDataSize(Book.ChapterList data) {
				return data.getChapterListMemSize();
			}
		};
		
		mOfflineBookLists = new DiskCacher<String, Book.ChapterList>(path + OFFLINELISTSUFFIX, 
				path + "/offline_list/",
				Cacher.CacheType.LRUCache, listCacheMaxCount, listMaxCount) {
			@Override
			protected void entryRemoved(String key, String oldFileName, String newFileName) {
				// The offline list deletes the same chapter directory as the regular list, so
				// removing either list removes the chapter files both of them share.
				if (oldFileName == null || newFileName != null) {
					return ;
				}
				SDFile.getInstance().removeDir(Utils.format("%s%s", chapterCacheDir, key));
			}
			
			@Override
			protected int getDataSize(Book.ChapterList data) {
				return data.getChapterListMemSize();
			}
		};
		
		mBookMetas = new MemCacher<String, Book.BookMeta>(path+ METASUFFIX, 
				Cacher.CacheType.LRUCache, metaCacheMaxCount) {
			@Override
			protected void entryRemoved(String key, Book.BookMeta oldValue, Book.BookMeta newValue) {
				// A null newValue means the entry is going away, and a different id means the key
				// now holds another book. In either case both chapter lists for the key are
				// removed.
				if (newValue == null || !newValue.id.equals(oldValue.id)) {
					mBookLists.remove(key);
					mOfflineBookLists.remove(key);
				}
			}
		};
		
	}
	
	@Override
	public Book.ChapterContent getChapterContent(String bid, String cid) {
		// FileCacher takes the chapter id first, while this method receives the book id first.
		return mChapters.get(cid, bid);
	}

	@Override
	public Book.BookMeta getBookMeta(final String id) {
		return mBookMetas.get(id);
	}

	@Override
	public Book.ChapterList getBookList(final String id) {
		return mBookLists.get(id);
	}
	
	public Book.ChapterList getOfflineBookList(final String id) {
		return mOfflineBookLists.get(id);
	}

	@Override
	public void addBookMeta(String id, Book.BookMeta meta) {
		mBookMetas.set(id, meta);
	}

	@Override
	public void addBookList(final String id, Book.ChapterList data) {
		mBookLists.set(id, data);
	}
	
	public void addOfflineBookList(final String id, Book.ChapterList data) {
		mOfflineBookLists.set(id, data);
	}

	@Override
	public void addChapterContent(final String cid, final String bid, Book.ChapterContent content) {
		mChapters.set(cid, bid, content);
	}
	
	@Override
	public void saveChapterContent(String cid, String bid, Book.ChapterContent content) {
		// Unlike addChapterContent, which uses set, this writes the content through setToDisk.
		mChapters.setToDisk(cid,  bid, content);
	}

	@Override
	public boolean isCached(String id) {
		return mBookMetas.isIn(id);
	}

	@Override
	public boolean isContentCached(String bid, String cid) {
		// A chapter counts as cached only if the book's metadata is also in mBookMetas.
		if (!isCached(bid)) {
			return false;
		}
		return mChapters.isIn(cid, bid);
	}
	
	public boolean isOffline(String bid) {
		return mOfflineBookLists.isInNoLock(bid);
	}
	
	public void removeOfflineChapterList(final String bid) {
		mOfflineBookLists.remove(bid);
	}
	
	public void removeChapterList(final String bid) {
		mBookLists.remove(bid);
	}
	
	public void removeBook(final String bid) {
		// Only the metadata entry is removed here. The lists go only if the cache passes this
		// removal to the entryRemoved override above.
		mBookMetas.remove(bid);
	}

	@Override
	public void dump() {
		mBookMetas.dump();
		mBookLists.dump();
		mOfflineBookLists.dump();
	}

	@Override
	public byte[] getCover(String id) {
		return null;
	}

	@Override
	public void addCover(String id, byte[] data) {
	}
	
}
