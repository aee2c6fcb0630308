/*
 * Models a book for the reader in four serializable parts. BookMeta and ChapterMeta copy single
 * JSON records field by field, ChapterList holds the ordered chapters with the source id, site and
 * reading position, and ChapterContent holds one chapter's text. BookInfo ties a DBBookMeta to a
 * ChapterList: loadJsonWithNewData unwraps "data", updates the meta from "book" and passes the
 * rest to ChapterList.loadJson. A list flagged only_newest is appended after the last known
 * chapter index instead of replacing the list, both when loading and in mergeFromNewest.
 */
package com.zalratec.modal;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book as the server describes it and as the reader caches it: meta, chapter list, chapter text.
 * Responses are {"errno":0,"data":{...}}; a chapter list's data holds "book" (meta), "sid", "site",
 * "reading_chn", "only_newest" and "chapters" [{"cid","cidx","title","url","site","size"}].
 */
public class Book {

    /**
     * Extends Serializable, so every implementation must keep only serializable fields.
     */
    public interface BookInterface extends Serializable {
        void loadJson(JSONObject json) throws JSONException;

        /**
         * seconds is the allowed age, compared with the time since the object's creation time was
         * last set.
         */
        boolean isExpired(int seconds);
    }

    public static class BookMeta implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id = "";
        public String name = "";
        public String author = "";
        public String description = "";
        public String classify = "";
        public String cover = "";
        public String lastChapter = "";
        public int status = 0;
        public int chn = 0;
        public int updatetime = 0;

        /**
         * id and name use getString and throw JSONException when the key is missing; the rest fall
         * back to "" or 0. Several JSON keys differ from the field names: desc, nch, uptime,
         * newest_title.
         */
        public void loadJson(JSONObject item) throws JSONException {
            id = item.getString("id");
            name = item.getString("name");
            author = item.optString("author");
            description = item.optString("desc");
            classify = item.optString("classify");
            cover = item.optString("cover");
            status = item.optInt("status");
            chn = item.optInt("nch");
            updatetime = item.optInt("uptime");
            lastChapter = item.optString("newest_title");
        }

        /**
         * Fills from the JSON; false when it has no id or name.
         */
        public boolean mergeFrom(JSONObject item) {
            try {
                loadJson(item);
            } catch (JSONException e) {
                return false;
            }
            // A present but empty id or name still counts as a failure.
            return id.length() > 0 && name.length() > 0;
        }
    }

    public static class ChapterMeta implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id = "";
        public String cidx = "";
        public String title = "";
        public String url = "";
        public String site = "";
        public int size = 0;

        /**
         * Every key is optional, so a record with no cid still becomes a chapter with an empty id.
         */
        void loadJson(JSONObject item) {
            id = item.optString("cid");
            cidx = item.optString("cidx");
            title = item.optString("title");
            url = item.optString("url");
            site = item.optString("site");
            size = item.optInt("size");
        }

        public String getSite() {
            return site;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class ChapterList implements Serializable {
        private static final long serialVersionUID = 1L;
        public ArrayList<ChapterMeta> mChapters = new ArrayList<ChapterMeta>();
        // Range of chapters cached for offline reading, -1 when none
        public int mCachedStart = -1;
        public int mCachedEnd = -1;
        private String mSid = "";
        private String mSite = "";
        /**
         * -1 until a response gives reading_chn; loadJson sets it back to -1 whenever the key is
         * absent.
         */
        private int mReadingChn = -1;
        private boolean mOnlyNewest = false;
        /**
         * Set at construction and renewed by each loadJson that finds a chapters array.
         */
        private long mCreateTime = System.currentTimeMillis();

        public int size() {
            return mChapters.size();
        }

        public ChapterMeta getChapter(int idx) {
            // An out-of-range index gives null rather than an exception.
            return idx >= 0 && idx < mChapters.size() ? mChapters.get(idx) : null;
        }

        /**
         * Reads "data" of a chapter-list response. A list that holds only the newest chapters is
         * appended after the chapters this list already has; any other list replaces them.
         * Returns the number of chapters added.
         */
        int loadJson(JSONObject data) throws JSONException {
            // Without a chapters array nothing changes, not even sid or site, and 0 is returned.
            JSONArray array = data.optJSONArray("chapters");
            if (array == null) {
                return 0;
            }
            // sid and site keep their old values when the response omits them.
            mSid = data.optString("sid", mSid);
            mSite = data.optString("site", mSite);
            mReadingChn = data.optInt("reading_chn", -1);
            mOnlyNewest = data.optInt("only_newest", 0) == 1;
            // Size before loading, so the return is a net change: replacing 100 chapters with a
            // full list of 80 returns -20.
            int old = mChapters.size();
            if (!mOnlyNewest) {
                mChapters = new ArrayList<ChapterMeta>(array.length());
            }
            // For a replacing list mChapters is empty here, so last is -1. For an only-newest list
            // ending at cidx "120", incoming 118 to 125 skips 118, 119 and 120, appends 121 to 125
            // and returns 5.
            int last = mChapters.isEmpty() ? -1 : parseIndex(mChapters.get(mChapters.size() - 1).cidx);
            for (int i = 0; i < array.length(); ++i) {
                ChapterMeta meta = new ChapterMeta();
                meta.loadJson(array.getJSONObject(i));
                if (mOnlyNewest && parseIndex(meta.cidx) <= last) {
                    continue;
                }
                mChapters.add(meta);
            }
            mCreateTime = System.currentTimeMillis();
            return mChapters.size() - old;
        }

        /**
         * An empty or non-numeric cidx gives -1, so in an only-newest load such a chapter is
         * skipped whenever the last known index is -1 or more.
         */
        private static int parseIndex(String cidx) {
            try {
                return Integer.parseInt(cidx);
            } catch (Exception e) {
                return -1;
            }
        }

        public String getLastChapterURLId() {
            return mChapters.isEmpty() ? "" : mChapters.get(mChapters.size() - 1).id;
        }

        public String getLastChapterIndex() {
            return mChapters.isEmpty() ? "" : mChapters.get(mChapters.size() - 1).cidx;
        }

        /**
         * Unlike the two getters above, gives null rather than "" for an empty list.
         */
        public String lastChapterTitle() {
            return mChapters.isEmpty() ? null : mChapters.get(mChapters.size() - 1).title;
        }

        public String getSid() {
            return mSid;
        }

        public String getSite() {
            return mSite;
        }

        public int getReadingChn() {
            return mReadingChn;
        }

        public void setReadChn(int chn) {
            mReadingChn = chn;
        }

        public boolean isOnlyNewest() {
            return mOnlyNewest;
        }

        public void setOnlyNewest(boolean onlyNewest) {
            mOnlyNewest = onlyNewest;
        }

        public long getCreateTime() {
            return mCreateTime;
        }

        /**
         * Sums the size values as the server sent them, in a long.
         */
        public long getTotalChapterSize() {
            long total = 0;
            for (ChapterMeta meta : mChapters) {
                total += meta.size;
            }
            return total;
        }

        /**
         * Rough memory estimate: two bytes per char of the five strings plus 64 per chapter; one
         * chapter whose strings total 50 chars counts 2*50+64 = 164.
         */
        public int getChapterListMemSize() {
            int total = 0;
            for (ChapterMeta meta : mChapters) {
                total += 2 * (meta.id.length() + meta.cidx.length() + meta.title.length() + meta.url.length() + meta.site.length()) + 64;
            }
            return total;
        }
    }

    public static class ChapterContent implements BookInterface {
        private static final long serialVersionUID = 1L;
        public String mCid = "";
        public String mTitle = "";
        public String mContent = "";
        public String mUrl = "";
        // 0: page as fetched from the site, 1: text converted for reading
        public int mType = 1;
        private long mCreateTime = System.currentTimeMillis();

        @Override
        public void loadJson(JSONObject item) throws JSONException {
            // mType is not read from the JSON and keeps its value, 1 by default.
            mCid = item.optString("cid");
            mTitle = item.optString("title");
            mContent = item.optString("content");
            mUrl = item.optString("url");
            mCreateTime = System.currentTimeMillis();
        }

        @Override
        public boolean isExpired(int seconds) {
            // seconds * 1000L is computed in long; e.g. 3600 allows one hour since the last load.
            return System.currentTimeMillis() - mCreateTime > seconds * 1000L;
        }

        public String getContent() {
            return mContent;
        }

        public int getChapterContentMemSize() {
            // Same estimate rule as the chapter list; only mContent is null-checked.
            return 2 * ((mContent == null ? 0 : mContent.length()) + mTitle.length() + mUrl.length()) + 64;
        }
    }

    public static class BookInfo implements BookInterface {
        private static final long serialVersionUID = 1L;
        /**
         * Null until a response carries "book".
         */
        public DBBookMeta mBookMeta = null;
        public ChapterList mChapterList = new ChapterList();
        private long mCreateTime = System.currentTimeMillis();

        public boolean isChapterListEmpty() {
            // Also true when mChapterList has been set to null.
            return mChapterList == null || mChapterList.size() == 0;
        }

        /**
         * Lets a caller set the time from which isExpired measures age.
         */
        public void setCreateTime(long time) {
            mCreateTime = time;
        }

        @Override
        public boolean isExpired(int seconds) {
            return System.currentTimeMillis() - mCreateTime > seconds * 1000L;
        }

        @Override
        public void loadJson(JSONObject json) throws JSONException {
            // The boolean result is dropped here.
            loadJsonWithNewData(json);
        }

        /**
         * Returns true when the response brought chapters this info did not have.
         */
        public boolean loadJsonWithNewData(JSONObject json) throws JSONException {
            // A response without "data" changes nothing and leaves the creation time as it was.
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return false;
            }
            JSONObject book = data.optJSONObject("book");
            if (book != null) {
                // The existing meta object is reused; a new one is made only when there is none.
                if (mBookMeta == null) {
                    mBookMeta = new DBBookMeta();
                }
                mBookMeta.updateGlobal(book);
            }
            if (mChapterList == null) {
                mChapterList = new ChapterList();
            }
            // Renewed before the chapters are parsed, so a response without a chapters array still
            // counts as fresh.
            mCreateTime = System.currentTimeMillis();
            // True only when the list grew; a full list that replaces a longer one gives a
            // negative count and false.
            return mChapterList.loadJson(data) > 0;
        }

        /**
         * Takes the meta of the newer info and its chapters: appended when it holds only the
         * newest ones, otherwise its list replaces this one.
         */
        public void mergeFromNewest(BookInfo newer) {
            if (newer == null) {
                return;
            }
            if (newer.mBookMeta != null) {
                // Takes newer's meta object itself rather than copying its fields.
                mBookMeta = newer.mBookMeta;
            }
            if (newer.isChapterListEmpty()) {
                return;
            }
            // A full list, or any list when this one has no chapters, replaces the chapters
            // outright together with its sid, site and reading position.
            if (!newer.mChapterList.isOnlyNewest() || isChapterListEmpty()) {
                mChapterList = newer.mChapterList;
                return;
            }
            // Only chapters past this index are appended: last cidx 120 and newer holding 119 to
            // 123 adds 121, 122 and 123. An empty or non-numeric last cidx yields -1.
            int last = ChapterList.parseIndex(mChapterList.getLastChapterIndex());
            for (ChapterMeta meta : newer.mChapterList.mChapters) {
                if (ChapterList.parseIndex(meta.cidx) > last) {
                    mChapterList.mChapters.add(meta);
                }
            }
            // In the append case only the reading position is taken from newer's list.
            mChapterList.setReadChn(newer.mChapterList.getReadingChn());
        }
    }
}
