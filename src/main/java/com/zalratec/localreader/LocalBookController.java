/*
 * A lazily created singleton that wraps three ORMLite runtime DAOs for books, chapters and
 * bookmarks, all taken from the application's DataBaseHelper. Books are keyed by bid, and chapter
 * and bookmark rows point back to their book through a "bid" column, so deleting a book also
 * clears those rows. The query methods catch SQLException, print it, and return whatever was
 * assigned before the failure, which for list queries is null. Adding chapters first raises the
 * book's stored chapter total, then writes the chapters in one batch.
 */
package com.zalratec.localreader;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.localreader.modal.LocalBookChapter;
import com.zalratec.localreader.modal.LocalBookMark;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LocalBookController {
	
	private static LocalBookController mInstance = null;
	
	private RuntimeExceptionDao<LocalBook, Integer> mBookTableDao = null;
	private RuntimeExceptionDao<LocalBookChapter, Integer> mBookChapterTableDao = null;
	private RuntimeExceptionDao<LocalBookMark, Integer> mBookMarkTableDao = null;

	/**
	 * Each DAO comes from its own getHelper call, made with the same global context and helper
	 * class.
	 */
	private LocalBookController() {
		mBookTableDao = OpenHelperManager.getHelper(ReaderApplication.getGlobalContext(), DataBaseHelper.class).getLocalBookDao();
		mBookChapterTableDao = OpenHelperManager.getHelper(ReaderApplication.getGlobalContext(), DataBaseHelper.class).getLocalBookChapterDao();
		mBookMarkTableDao = OpenHelperManager.getHelper(ReaderApplication.getGlobalContext(), DataBaseHelper.class).getLocalBookMarkDao();
	}
	
	public static LocalBookController getInstance() {
		if (mInstance == null) {
			mInstance = new LocalBookController();
		}
		return mInstance;
	}
	
	/**
	 * The book row is updated before any chapter is written. For example, a stored total of 10
	 * plus 5 new chapters gives 15. Each chapter is stamped with the book's bid, so
	 * getChaptersByBid and deleteBook can find it.
	 */
	public void insertBookChapters(final LocalBook book, final List<LocalBookChapter> chapters) {
		book.setTotalChapter(book.getTotalChapter() + chapters.size());
		mBookTableDao.update(book);
		
		mBookChapterTableDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				for (LocalBookChapter chapter : chapters) {
					chapter.setBid(book.getBid());
					mBookChapterTableDao.create(chapter);
				}
				return null;
			}
		});
	}
	
	/**
	 * All inserts run inside one batch task, and createIfNotExists skips any book whose id is
	 * already stored instead of adding a duplicate.
	 */
	public void insertBooks(final ArrayList<LocalBook> books) {
		
		mBookTableDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				for (LocalBook book : books) {
					mBookTableDao.createIfNotExists(book);
				}
				return null;
			}
		});
	}
	
	/**
	 * Returns the existing row when one with the same id is already stored, otherwise the newly
	 * created one.
	 */
	public LocalBook insertBook(LocalBook value) {
		return mBookTableDao.createIfNotExists(value);
	}
	
	/**
	 * Removes the book row, then the chapter rows and bookmark rows with the same bid. An
	 * SQLException stops the later steps and is only printed.
	 */
	public void deleteBook(LocalBook book){
		try {
			mBookTableDao.deleteById(book.getBid());
			
			DeleteBuilder<LocalBookChapter, Integer> builder1 = mBookChapterTableDao.deleteBuilder();
			builder1.where().eq("bid", book.getBid());
			builder1.delete();
			
			DeleteBuilder<LocalBookMark, Integer> builder2 = mBookMarkTableDao.deleteBuilder();
			builder2.where().eq("bid", book.getBid());
			builder2.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks the book up by bid first, so an unknown bid does nothing.
	 */
	public void deleteBook(int bid) {
		LocalBook book = getBookByBid(bid);
		if (book != null) {
			deleteBook(book);
		}
	}

	/**
	 * Returns books with the most recently read first. With hideSecret set, only rows whose
	 * isSecret is false are kept. Returns null on a query error.
	 */
	public List<LocalBook> getAllLocalBook(boolean hideSecret) {
		List<LocalBook> data = null;
		try {
			QueryBuilder<LocalBook, Integer> build = mBookTableDao.queryBuilder();
			build.orderBy("lastReadTime", false);
			if (hideSecret) {
				build.where().eq("isSecret", false);
			}
			data = build.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	private List<LocalBook> getSecretLocalBook() {
		List<LocalBook> data = null;
		try {
			QueryBuilder<LocalBook, Integer> build = mBookTableDao.queryBuilder();
			build.where().eq("isSecret", true);
			data = build.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Each secret book goes through deleteBook(LocalBook), so its chapters and bookmarks are
	 * removed too.
	 */
	public void clearSecretLocalBook() {
		List<LocalBook> books = getSecretLocalBook();
		if (books != null) {
			for (LocalBook book : books) {
				deleteBook(book);
			}
		}
	}
	
	/**
	 * Returns chapters in ascending cidx order, or null on a query error.
	 */
	public List<LocalBookChapter> getChaptersByBid(int bid) {
		List<LocalBookChapter> chapters = null;
		try {
			chapters =  mBookChapterTableDao.queryBuilder().orderBy("cidx", true).where().eq("bid", bid).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return chapters;
	}
	
	/**
	 * Matches on the file's absolute path and returns the first match, or null when there is none.
	 */
	public LocalBook getBookInDB(File file) {
		List<LocalBook> result = null;
		try {
			result = mBookTableDao.queryBuilder().where().eq("bookPath", file.getAbsolutePath()).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result.size() > 0 ? result.get(0) : null;
	}
	
	public List<LocalBook> getBooksByGroup(String dir) {
		List<LocalBook> result = null;
		try {
			result = mBookTableDao.queryBuilder().where().eq("gsrc", dir).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns true when at least one book has gsrc equal to dir. It returns false when there are
	 * none, and also when the query fails.
	 */
	public boolean isGroupExist(String dir) {
		boolean ret = false;
		try {
			if (mBookTableDao.queryBuilder().where().eq("gsrc", dir).countOf() > 0) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the first row with this bid, or null when none matches.
	 */
	public LocalBook getBookByBid(int bid) {
		List<LocalBook> result = null;
		try {
			result = mBookTableDao.queryBuilder().where().eq("bid", bid).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result.size() > 0 ? result.get(0) : null;
	}
	
	/**
	 * Sets the flag on the passed object and then writes the whole row.
	 */
	public void updateLocalBookSecret(LocalBook book, boolean isSecret) {
		book.setIsSecret(isSecret);
		mBookTableDao.update(book);
	}
	
	public void updateLocalBook(LocalBook book) {
		mBookTableDao.update(book);
	}

	public List<LocalBookMark> getBookmarksByBid(int bid) {
		List<LocalBookMark> result = null;
		try {
			result = mBookMarkTableDao.queryBuilder().where().eq("bid", bid).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void addBookmark(LocalBookMark bookmark) {
		mBookMarkTableDao.create(bookmark);
	}

	/**
	 * Deletes by the bookmark's mid only; other fields are ignored.
	 */
	public void deleteBookmark(LocalBookMark deletedBookmark) {
		mBookMarkTableDao.deleteById(deletedBookmark.getMid());
	}
}
