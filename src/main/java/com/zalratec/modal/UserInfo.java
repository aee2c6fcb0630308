/*
 * Tracks what the user is currently reading: the book's shelf id and site id, its read record, its
 * metadata and chapter list, and the review being viewed. setCurReadBook clears the previous
 * book's state with reset before loading the read record. The update methods accept data only when
 * its id matches the current shelf id, so results for another book are dropped. Getters fall back
 * to the bookshelf or the book getter when cached data is missing.
 */
package com.zalratec.modal;

import com.zalratec.Global;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.UCManager;
import com.zalratec.util.StringUtils;
import com.utils.log.Log.Logger;
import com.utils.ReadPosition;

public class UserInfo {
    private final static String LOG_TAG = UserInfo.class.getName();
    public String mCurSiteBookId; // 当前阅读书籍在站点上的id
    public String mCurBookId; // 当前阅读书籍在书架上的id
    private Book.BookInfo mCurReadBook; // 当前阅读的书籍(描述和章节列表)
    private DBReadRecord mReadRecord; // 当前阅读书籍的阅读记录
    public ReadPosition.Position mLocation;
    private BookReview mCurBookReview; // 正在查看详情的书评
    /**
     * Taken from UCManager when this object is built; reset leaves it, mLocation and
     * mCurBookReview untouched.
     */
    public PersonalInfo mPersonalInfo = UCManager.getInstance().getPersonalInfo(); // 登录用户的个人信息

    public UserInfo() {
        reset();
    }

    public void setCurReadBook(String bookId) {
        // Clearing first keeps the old book's metadata and chapter list from being paired with the
        // new id.
        reset();
        mCurBookId = bookId;
        mReadRecord = BookshelfController.getInstance().getRecord(mCurBookId);
    }

    public void setCurReadBook(String bookId, String siteId) {
        // Order matters: setCurReadBook resets the site id, so it has to be set afterwards.
        setCurReadBook(bookId);
        mCurSiteBookId = siteId;
    }

    public void setCurSiteBookId(String siteId) {
        mCurSiteBookId = siteId;
    }

    public DBReadRecord getReadRecord() {
        if (mCurBookId == null) {
            return null;
        }

        if (mReadRecord == null) {
            // Retries the bookshelf lookup on each call while the record is still missing, and
            // logs each failure.
            mReadRecord = BookshelfController.getInstance().getRecord(mCurBookId);
        }
        if (mReadRecord == null) {
            Logger.error(LOG_TAG, "get reader record failed, bookId=" + mCurBookId);
        }

        return mReadRecord;
    }

    public void reset() {
        mCurBookId = null;
        mCurSiteBookId = null;
        mCurReadBook = null;
        mReadRecord = null;
    }

    public void updateBookMeta(DBBookMeta bookMeta) {
        // Ignored unless the metadata's id equals the current shelf id; a missing BookInfo is
        // created to hold it.
        if (bookMeta != null && bookMeta.getId().equals(mCurBookId)) {
            if (mCurReadBook == null) mCurReadBook = new Book.BookInfo();
            mCurReadBook.mBookMeta = bookMeta;
        }
    }

    public boolean updateBookInfo(Book.BookInfo bookInfo) {
        if (bookInfo == null || bookInfo.mBookMeta == null) return false;
        boolean ret = false;
        if (bookInfo.mBookMeta.getId().equals(mCurBookId)) {
            mCurReadBook = bookInfo;
            ret = true;
        }
        return ret;
    }

    public boolean isChapterListValid() {
        if (mCurReadBook == null
                || mCurReadBook.mChapterList == null
                || mCurReadBook.mChapterList.size() == 0) {
            return false;
        }
        return true;
    }

    public boolean isBookMetaValid() {
        if (mCurReadBook == null
                || mCurReadBook.mBookMeta == null
                || mCurReadBook.mBookMeta.getId() == null) {
            return false;
        }
        return true;
    }

    public DBBookMeta getBookMeta() {
        if (!isBookMetaValid()) {
            // With no current book there is nothing to fetch; a fetched meta is cached through
            // updateBookMeta only if its id matches.
            if (StringUtils.isEmpty((CharSequence) mCurBookId)) {
                return null;
            }
            DBBookMeta bookMeta = BookGetter.getInstance().getBookMeta(mCurBookId);
            if (bookMeta == null) {
                return null;
            }
            updateBookMeta(bookMeta);
        }

        return mCurReadBook.mBookMeta;
    }

    public Book.ChapterList getChapterList() {
        if (!isChapterListValid()) return null;

        return mCurReadBook.mChapterList;
    }

    public Book.BookInfo getBookInfo() {
        return mCurReadBook;
    }

    public void setBookInfo(Book.BookInfo info) {
        mCurReadBook = info;
    }

    public BookReview getCurBookReview() {
        return mCurBookReview;
    }

    public void setCurBookReview(BookReview review) {
        mCurBookReview = review;
    }

    public boolean isChapterListMatchNewest() {
        // Reports a match when either part is missing or the list has no last title, so only a
        // real title mismatch returns false.
        if (!isChapterListValid() || !isBookMetaValid()) return true;
        if (Global.sUserInfo.mCurReadBook.mChapterList.lastChapterTitle() == null) return true;
        return Global.sUserInfo.mCurReadBook.mBookMeta.getSiteLastChapter().equals(Global.sUserInfo.mCurReadBook.mChapterList.lastChapterTitle());
    }
}
