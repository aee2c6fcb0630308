/*
 * Maps a book's meta between the server's JSON, an in-app Book.BookMeta and an ORMLite row keyed
 * by mId. A row starts either from parseToDB, which copies only the global fields, or from
 * updateTemp with just id, name and author. updateGlobal then overlays the server's object, and
 * isValid tells the two stages apart by the chapter counts. toString is the fingerprint
 * updateGlobal compares to report a change, so a new persisted field must be added there too or
 * its changes go unreported.
 */
package com.zalratec.modal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Stored meta of a book (table BookMeta): the book as a whole ("global") and the site it is read
 * from. Server keys: bid, name, author, desc, classify, cover, status, nch, newest_title, uptime,
 * site, sid, site_bid, site_nch, site_newest_title, is_global, read_mode.
 */
@DatabaseTable(tableName = "BookMeta")
public class DBBookMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the table, the book id ("bid").
     */
    @DatabaseField(id = true)
    String mId = "";
    @DatabaseField
    String mName = "";
    @DatabaseField
    String mAuthor = "";
    @DatabaseField
    String mDesc = "";
    @DatabaseField
    String mClassify = "";
    @DatabaseField
    String mCover = "";
    @DatabaseField
    int mStatus;
    @DatabaseField
    int mGlobalChn;
    @DatabaseField
    String mGlobalLastChapter = "";
    @DatabaseField
    int mGlobalUpdatetime;
    @DatabaseField
    String mSite = "";
    @DatabaseField
    String mSiteSite = "";
    @DatabaseField
    String mSiteBookId = "";
    @DatabaseField
    int mSiteChn;
    @DatabaseField
    String mSiteLastChapter = "";
    @DatabaseField
    boolean mIsGlobal;
    @DatabaseField
    int mReadMode;
    /**
     * Time of the last fill by updateTemp or updateGlobal, in milliseconds. It is left out of
     * toString, so a refresh alone never counts as a change.
     */
    @DatabaseField
    long mCreateTime = System.currentTimeMillis();

    /**
     * Site fields, mIsGlobal and mReadMode keep their defaults (empty, 0, false), so a meta whose
     * global chapter count is 0 is not yet valid.
     */
    public static DBBookMeta parseToDB(Book.BookMeta meta) {
        DBBookMeta db = new DBBookMeta();
        db.mId = meta.id;
        db.mName = meta.name;
        db.mAuthor = meta.author;
        db.mDesc = meta.description;
        db.mClassify = meta.classify;
        db.mCover = meta.cover;
        db.mStatus = meta.status;
        db.mGlobalChn = meta.chn;
        db.mGlobalLastChapter = meta.lastChapter;
        db.mGlobalUpdatetime = meta.updatetime;
        return db;
    }

    /**
     * Meta known only by name and author, until the server's meta arrives.
     */
    public void updateTemp(String id, String name, String author) {
        mId = id;
        mName = name;
        mAuthor = author;
        mCreateTime = System.currentTimeMillis();
    }

    /**
     * Takes the server's values; keys that are missing keep the stored value. Returns true when
     * something changed.
     */
    public boolean updateGlobal(JSONObject item) {
        // Snapshot before the overlay. For example, a stored mGlobalChn of 100 and an item with
        // nch 120 change the string, so the method returns true.
        String before = toString();
        mId = item.optString("bid", mId);
        mName = item.optString("name", mName);
        mAuthor = item.optString("author", mAuthor);
        mDesc = item.optString("desc", mDesc);
        mClassify = item.optString("classify", mClassify);
        mCover = item.optString("cover", mCover);
        mStatus = item.optInt("status", mStatus);
        mGlobalChn = item.optInt("nch", mGlobalChn);
        mGlobalLastChapter = item.optString("newest_title", mGlobalLastChapter);
        mGlobalUpdatetime = item.optInt("uptime", mGlobalUpdatetime);
        mSite = item.optString("sid", mSite);
        mSiteSite = item.optString("site", mSiteSite);
        mSiteBookId = item.optString("site_bid", mSiteBookId);
        mSiteChn = item.optInt("site_nch", mSiteChn);
        mSiteLastChapter = item.optString("site_newest_title", mSiteLastChapter);
        // Only the integer 1 counts as global: 0 or any other number gives false, and a missing
        // key keeps the stored flag.
        mIsGlobal = item.optInt("is_global", mIsGlobal ? 1 : 0) == 1;
        mReadMode = item.optInt("read_mode", mReadMode);
        mCreateTime = System.currentTimeMillis();
        return !before.equals(toString());
    }

    /**
     * Valid once the server's meta is in: a temporary meta has no chapter count.
     */
    public boolean isValid() {
        return mId != null && mId.length() > 0 && (mGlobalChn > 0 || mSiteChn > 0);
    }

    @Override
    public String toString() {
        // Fields joined by '|' in a fixed order; updateGlobal relies on this string covering every
        // field the server can change.
        return mId + '|' + mName + '|' + mAuthor + '|' + mDesc + '|' + mClassify + '|' + mCover + '|' + mStatus + '|'
                + mGlobalChn + '|' + mGlobalLastChapter + '|' + mGlobalUpdatetime + '|' + mSite + '|' + mSiteSite + '|'
                + mSiteBookId + '|' + mSiteChn + '|' + mSiteLastChapter + '|' + mIsGlobal + '|' + mReadMode;
    }

    public String getId() { return mId; }
    public String getName() { return mName; }
    public String getAuthor() { return mAuthor; }
    public String getDesc() { return mDesc; }
    public String getClassify() { return mClassify; }
    public String getCover() { return mCover; }
    public int getStatus() { return mStatus; }
    public int getGlobalChn() { return mGlobalChn; }
    public String getGlobalLastChapter() { return mGlobalLastChapter; }
    public int getGlobalUpdatetime() { return mGlobalUpdatetime; }
    public String getSite() { return mSite; }
    public String getSiteSite() { return mSiteSite; }
    public String getSiteBookId() { return mSiteBookId; }
    public int getSiteChn() { return mSiteChn; }
    public String getSiteLastChapter() { return mSiteLastChapter; }
    public boolean getIsGlobal() { return mIsGlobal; }
    public int getReadMode() { return mReadMode; }
    public long getCreateTime() { return mCreateTime; }
}
