/*
 * Holds one book's reading position, shelf state, reading options and offline-cache state as an
 * ORMLite row keyed by the book id. Records come from the server's shelf list through the JSON
 * constructor and are folded into stored ones with merge, which only changes memory. Each update*
 * method sets a field and calls save at once, while each set* method only changes memory and
 * leaves saving to the caller. save opens the shared database helper, writes the row with
 * createOrUpdate and releases the helper.
 */
package com.zalratec.modal;

import android.text.format.Formatter;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Stored reading record of a book (table ReadRecord). mRecordType 1 marks a book on the shelf,
 * mDeleteFlag 1 one removed from it by mOperUser; read mode 1 reads transcoded text; a recommended
 * book carries a badge until it is read on.
 * Cache status: 0 none, 1 caching, 2 cached.
 */
@DatabaseTable(tableName = "ReadRecord")
public class DBReadRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    String id = "";
    @DatabaseField
    String name = "";
    @DatabaseField
    String cover = "";
    @DatabaseField
    String site = "";
    /**
     * Index of the chapter read, -1 until one is known; the shelf JSON uses the same -1 default.
     */
    @DatabaseField
    int cidx = -1;
    @DatabaseField
    String cid = "";
    @DatabaseField
    String cname = "";
    @DatabaseField
    int pageIdx = -1;
    @DatabaseField
    int total;
    /**
     * Seconds since the epoch; merge compares it to pick the later reading position.
     */
    @DatabaseField
    int readTimestamp;
    /**
     * Time of the book's latest update as the server sends it; merge raises the new-chapter badge
     * when the other record's time is later.
     */
    @DatabaseField
    int updateTimestamp;
    @DatabaseField
    int area;
    @DatabaseField
    public String mAreaName = "";
    @DatabaseField
    boolean secret;
    @DatabaseField
    boolean mHasNew;
    @DatabaseField
    boolean mIsRecommended;
    @DatabaseField
    boolean mIsLocalMode;
    @DatabaseField
    boolean mIsAutoCache;
    @DatabaseField
    boolean mIsAutoTrans;
    /**
     * On by default, unlike the other flags.
     */
    @DatabaseField
    boolean mIsNoticeTrans = true;
    @DatabaseField
    int mReadMode;
    @DatabaseField
    int mRecordType;
    @DatabaseField
    int mDeleteFlag;
    @DatabaseField
    String mOperUser = "";
    @DatabaseField
    int mCacheStatus;
    /**
     * -1, together with mCacheStatus 0, is the empty state that resetCacheInfoAndSave restores.
     */
    @DatabaseField
    int mCachedStart = -1;
    @DatabaseField
    long mCacheSize;
    @DatabaseField
    String mLastChapterTitle = "";

    /**
     * No-argument constructor that ORMLite uses to build the rows it reads.
     */
    DBReadRecord() {
    }

    public DBReadRecord(String id) {
        this.id = id;
    }

    /**
     * A record of the server's shelf list.
     */
    public DBReadRecord(JSONObject item) {
        id = item.optString("bid", "");
        name = item.optString("name", "");
        cover = item.optString("cover", "");
        site = item.optString("sid", "");
        cidx = item.optInt("readchapterid", -1);
        cid = item.optString("cid", "");
        cname = item.optString("cname", "");
        total = item.optInt("total", 0);
        readTimestamp = item.optInt("readerdate", 0);
        updateTimestamp = item.optInt("timestamp", 0);
        // Area is 1 when the server sends none; other missing keys give empty text, 0, or -1 for
        // the chapter index.
        area = item.optInt("area_id", 1);
        mAreaName = item.optString("area_name", "");
        mReadMode = item.optInt("read_mode", 0);
    }

    public boolean isValid() {
        // Only the id is needed, since it is the primary key that save writes by.
        return id != null && id.length() > 0;
    }

    /**
     * Takes the other record's position when it was read later (ties go to it) and its area.
     * Returns true when something changed.
     */
    public boolean merge(DBReadRecord other) {
        boolean changed = false;
        // The other position wins when it is at least as recent and differs in chapter or time.
        // For example, this record at 100 with cidx 5 and the other at 100 with cidx 7 takes 7,
        // while equal time and equal cidx change nothing even if cid differs; pageIdx is never
        // copied.
        if (readTimestamp <= other.readTimestamp && (cidx != other.cidx || readTimestamp != other.readTimestamp)) {
            cidx = other.cidx;
            cid = other.cid;
            cname = other.cname;
            readTimestamp = other.readTimestamp;
            mReadMode = other.mReadMode;
            changed = true;
        }
        // A later update time also brings the chapter total and sets mHasNew, so the shelf shows
        // new chapters.
        if (updateTimestamp < other.updateTimestamp) {
            updateTimestamp = other.updateTimestamp;
            total = other.total;
            mHasNew = true;
            changed = true;
        }
        // Area and shelf state are taken whenever they differ, with no time check, so the other
        // record decides them; mOperUser is not copied.
        if (area != other.area) {
            area = other.area;
            mAreaName = other.mAreaName;
            changed = true;
        }
        if (mRecordType != other.mRecordType || mDeleteFlag != other.mDeleteFlag) {
            mRecordType = other.mRecordType;
            mDeleteFlag = other.mDeleteFlag;
            changed = true;
        }
        // Nothing is saved here; a caller that gets true must call save.
        return changed;
    }

    public void save() {
        DataBaseHelper helper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
        try {
            // createOrUpdate inserts the row, or overwrites the row with this id.
            helper.getReadRecordDao().createOrUpdate(this);
        } finally {
            // Called in finally so that the helper's reference count drops even when the write
            // throws.
            OpenHelperManager.releaseHelper();
        }
    }

    public void updateChapter(int cidx, String cid, String cname, String site) {
        this.cidx = cidx;
        this.cid = cid;
        this.cname = cname;
        this.site = site;
        // Stored as seconds since the epoch in an int, the unit merge compares. mHasNew is cleared
        // because the user has now read on, and pageIdx is left for updatePage.
        readTimestamp = (int) (System.currentTimeMillis() / 1000);
        mHasNew = false;
        save();
    }

    public void updatePage(int pageIdx) {
        this.pageIdx = pageIdx;
        save();
    }

    public void updateBookshelfArea(int area) {
        this.area = area;
        save();
    }

    public void updateSecret(boolean secret) {
        this.secret = secret;
        save();
    }

    public void updateReadMode(int mode) {
        mReadMode = mode;
        save();
    }

    public void updateLocalMode(boolean flag) {
        mIsLocalMode = flag;
        save();
    }

    public void updateIsAutoTrans(boolean flag) {
        mIsAutoTrans = flag;
        save();
    }

    public void updateIsNoticeTrans(boolean flag) {
        mIsNoticeTrans = flag;
        save();
    }

    public void updateCacheStatus(int status) {
        mCacheStatus = status;
        save();
    }

    /**
     * Stores the state of the offline cache: the chapters from start on and the newest one are
     * cached, in size bytes.
     */
    public void updateCacheInfo(int status, int start, long size, String lastChapterTitle) {
        mCacheStatus = status;
        mCachedStart = start;
        mCacheSize = size;
        mLastChapterTitle = lastChapterTitle;
        save();
    }

    public void resetCacheInfoAndSave() {
        updateCacheInfo(0, -1, 0, "");
    }

    public boolean isOnBookshelf() {
        // On the shelf only as type 1 with delete flag 0; a removed record keeps its type, so
        // isDeleted is checked separately.
        return mRecordType == 1 && mDeleteFlag == 0;
    }

    public boolean isDeleted() {
        return mDeleteFlag != 0;
    }

    /**
     * A null mOperUser never matches, not even a null user.
     */
    public boolean isOperBy(String user) {
        return mOperUser != null && mOperUser.equals(user);
    }

    /**
     * Not saved; follow this call with save.
     */
    public void setDeleteFlag(int flag, String user) {
        mDeleteFlag = flag;
        mOperUser = user;
    }

    public void setRecordType(int type) { mRecordType = type; }
    public void setCidx(int cidx) { this.cidx = cidx; }
    public void setCName(String cname) { this.cname = cname; }
    public void setCid(String cid) { this.cid = cid; }
    public void setPageIdx(int pageIdx) { this.pageIdx = pageIdx; }
    public void setTotal(int total) { this.total = total; }
    public void setReadTimestamp(int time) { readTimestamp = time; }
    public void setUpdateTimestamp(int time) { updateTimestamp = time; }
    public void setBookshelfArea(int area) { this.area = area; }
    public void setSecret(boolean secret) { this.secret = secret; }
    public void setHasNew(boolean hasNew) { mHasNew = hasNew; }
    public void setRecommended(boolean flag) { mIsRecommended = flag; }
    public void setLocalMode(boolean flag) { mIsLocalMode = flag; }
    public void setIsAutoCache(boolean flag) { mIsAutoCache = flag; }
    public void setIsAutoTrans(boolean flag) { mIsAutoTrans = flag; }
    public void setReadMode(int mode) { mReadMode = mode; }
    public void setName(String name) { this.name = name; }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCover() { return cover; }
    public String getSite() { return site; }
    public int getCidx() { return cidx; }
    public String getCid() { return cid; }
    public String getCname() { return cname; }
    public int getPageIdx() { return pageIdx; }
    public int getReadTimestamp() { return readTimestamp; }
    public int getUpdateTimestamp() { return updateTimestamp; }
    public int getBookshelfArea() { return area; }
    public boolean getSecret() { return secret; }
    public boolean isRecommended() { return mIsRecommended; }
    public boolean isHasNew() { return mHasNew; }
    public boolean isLocalMode() { return mIsLocalMode; }
    public boolean isAutoCache() { return mIsAutoCache; }
    public boolean isAutoTrans() { return mIsAutoTrans; }
    public boolean isNoticeTrans() { return mIsNoticeTrans; }
    public int getReadMode() { return mReadMode; }
    public int getCacheStatus() { return mCacheStatus; }
    public int getCachedStart() { return mCachedStart; }
    public long getCacheSize() { return mCacheSize; }
    public String getLastChapterTitle() { return mLastChapterTitle; }

    public String getCacheSizeStr() {
        // Formats the byte count with the platform's file-size units for the current locale.
        return Formatter.formatFileSize(ReaderApplication.getAppContext(), mCacheSize);
    }
}
