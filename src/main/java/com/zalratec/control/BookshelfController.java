/*
 * Keeps the reader's bookshelf: read records in a local ReadRecordDao, book meta through
 * BookGetter, and sync with a remote bookshelf service. One lazily created instance holds the DAO,
 * the time of the last error-free fetch and the last upload task, and these are shared by every
 * load. Adding a book saves a record and then starts a background request that merges server meta
 * into the cache and copies the book's name into the record. loadBookshelf runs LoadBookshelfTask,
 * which fetches remote records, merges them into the local table, may start an upload, then builds
 * a sorted list with local files appended and reports through BookshelfCallback. The remaining
 * public methods read, search or delete local records directly.
 */
package com.zalratec.control;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.database.ReadRecordDao;
import com.zalratec.setting.ReadSetting;
import com.zalratec.localreader.LocalBookController;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.modal.Bookshelf;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.AppConfig;
import com.utils.config.UrlConfigManager;
import com.utils.io.CloseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfController {

    /**
     * Created on the first getInstance call and reused after that; the constructor already creates
     * the DAO.
     */
    private static BookshelfController sInstance = null;
    private ReadRecordDao mDao = null;
    /**
     * Value of TimeUtils.getCurrentTime at the end of the last fetch that had no network error; 0
     * means no such fetch yet, so the first load always fetches.
     */
    private int mLastUpDataTime = 0;//起始时间
    /**
     * Last upload task started by uploadRecords, which starts a new one only when TaskUtils
     * reports this one finished.
     */
    private AsyncTask mUpTask = null;

    public static BookshelfController getInstance() {
        if (sInstance == null) {
            sInstance = new BookshelfController();
        }
        return sInstance;
    }

    private BookshelfController() {
        ensureDao();
    }

    public void initDatabase() {
        ensureDao();
        // Initializes the ORMLite helper bound to the application context, after making sure the
        // DAO exists.
        OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
                DataBaseHelper.class).initialize();
    }

    public int countByArea(int area) {
        ensureDao();
        return mDao.countByArea(area);
    }

    public boolean hasRecord(String bkey) {
        ensureDao();
        return mDao.exists(bkey);
    }

    public DBReadRecord getRecord(String bkey) {
        ensureDao();
        return mDao.getRecord(bkey);
    }

    public DBReadRecord findRecord(String bkey) {
        ensureDao();
        return mDao.findRecord(bkey);
    }

    /**
     * 添加至书架
     */
    public boolean addBook(String bkey) {
        // Area 1 is also the area addBookWithMeta stores records in.
        return addBookToArea(bkey, 1);
    }

    /**
     * Returns false and does nothing more when the DAO refuses the record; on success returns true
     * right away, before the background meta fetch started here has finished.
     */
    public boolean addBookToArea(String bkey, int area) {

        boolean success = false;
        ensureDao();
        if (!mDao.tryAddRecord(bkey, area)) {
            LogUtils.debug("BookshelfController", "bookshelf is full!");
        } else {

            // The added book also becomes the last-read book in ReadSetting.
            ReadSetting.getInstance().pushLastReadBookId(bkey);

            fetchBookMeta(bkey, area, 0, "");
            success = true;
        }

        return success;
    }

    public boolean addBookWithMeta(String bkey, String name, String author, int area) {
        boolean success = false;
        ensureDao();

        // The author is not stored in the record; it only goes into the temporary meta below.
        if (!mDao.tryAddRecordWithMeta(bkey, name, area, 1)) {
            LogUtils.debug("BookshelfController", "bookshelf is full!");
        } else {
            // 没有实际meta信息，先创建一份临时的
            DBBookMeta meta = BookGetter.getInstance().getBookMeta(bkey);
            // Valid cached meta is kept as is; only missing or invalid meta is replaced, so the
            // new record has a name to show before the server replies.
            if (meta == null || !meta.isValid()) {
                meta = new DBBookMeta();
                meta.updateTemp(bkey, name, author);
                BookGetter.getInstance().updateBookMeta(bkey, meta);
            }

            fetchBookMeta(bkey, 1, 0, "");
            success = true;
        }

        return success;
    }

    /**
     * For each key removes the record, its cache job and its cached book data; an empty list
     * changes nothing.
     */
    public void removeBooks(List<String> keys) {
        ensureDao();

        for (String key : keys) {
            mDao.deleteRecord(key);
            CacheController.getInstance().deleteJob(key);
            BookGetter.getInstance().clearBookCache(key);
        }
    }

    private static String buildRequestUrl(String mode, String bkey) {
        // Area -1, cursor 0, empty area name and force_upload 0; only the mode and key vary.
        return buildUrl(mode, bkey, -1, 0, "", 0);
    }


    private static String buildUrl(String mode, String bkey, int area, int cursor, String area_name, int force_upload) {
        return UrlConfigManager.getInstance().formatBookShelfUrl(
                bkey,
                area,
                mode,
                cursor,
                area_name,
                force_upload);
    }

    private static String buildAreaUrl(int cursor) {
        // Mode "8" builds the URL of one page for the paged loop in fetchRemoteRecords, which
        // passes in the cursor from the previous response.
        return buildUrl("8", "", -1, 0, "", cursor);
    }


    private void fetchBookMeta(String bkey, int area, int cursor, String area_name) {
        // Mode "2" asks the server for one book's meta.
        final String url = buildUrl("2", bkey, area, cursor, area_name, 0);
        // Runs entirely in doInBackground and has no result handling on the main thread.
        AsyncTask task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {

                LogUtils.debug("BookshelfController", "get from" + url);

                String metaStr = null;
                try {
                    metaStr = HttpUtils.get(url);
                    // Request failures are only logged. The cached meta is saved below either
                    // way, with the server's meta merged in when it came.
                    if (metaStr == null) {
                        LogUtils.warn("BookshelfController", "get fail:" + url);
                    }
                } catch (Exception e) {
                    LogUtils.warn("BookshelfController", "get fail:" + url);
                    e.printStackTrace();
                }

                // Cached meta is read even when the request failed, so a failed request still
                // re-saves the cached meta and renames the record.
                DBBookMeta meta = BookGetter.getInstance().getBookMeta(bkey);
                JSONObject data = null;
                try {
                    // A null or malformed body throws here and is caught, leaving data null.
                    data = new JSONObject(metaStr).optJSONObject("data");
                } catch (Exception e) {
                    LogUtils.warn("BookshelfController", "parse fail:" + url);
                }
                // Server data is merged into the cached meta, or into new meta when nothing was
                // cached.
                if (data != null) {
                    if (meta == null) {
                        meta = new DBBookMeta();
                    }
                    meta.updateGlobal(data);
                }
                // Only when neither the cache nor the server gave any meta is nothing saved.
                if (meta != null) {
                    BookGetter.getInstance().updateBookMeta(bkey, meta);
                    BookGetter.getInstance().close();
                    // The record takes the book's name with its meta.
                    DBReadRecord record = mDao.findRecord(bkey);
                    record.setName(meta.getName());
                    record.save();
                } else {
                    LogUtils.warn("BookshelfController", "get book meta from bookshelf cache fail:" + bkey);
                }

                return null;
            }
        };

        task.execute(url);
    }

    public AsyncTask loadBookshelf(BookshelfCallback callback, int refreshType, boolean includeSecret) {
        // The returned task lets the caller cancel; onCancelled then reports "cancelled" to the
        // callback.
        AsyncTask task = new LoadBookshelfTask(callback, refreshType, includeSecret);
        TaskUtils.execute(task);
        return task;
    }

    /**
     * Does all fetching, merging and list building in doInBackground and calls the callback from
     * onPostExecute.
     */
    private class LoadBookshelfTask extends AsyncTask<Object, Object, Bookshelf> {

        private BookshelfCallback callback = null;
        /**
         * Smallest gap between two remote fetches, compared with the difference between
         * TimeUtils.getCurrentTime and mLastUpDataTime.
         */
        private int minInterval = 0;
        /**
         * Never changed in this class; the same -1 that getAllRecords passes to listRecords.
         */
        private int area = -1;
        private boolean includeSecret = false;
        /**
         * Set on a null body, an errno other than "0" or any exception; it blocks the upload and
         * the sync-time update and turns an empty shelf into "net err".
         */
        private boolean netError = false;
        private boolean forceUpload = false;
        private boolean ignoreChanges = false;
        private boolean hasMore = false;

        public LoadBookshelfTask(BookshelfCallback callback, int refreshType, boolean includeSecret) {
            this.callback = callback;
            minInterval = 5;
            this.includeSecret = includeSecret;

            // Type 3 fetches page by page and forces an upload, type 2 fetches page by page, type
            // 0 skips the remote fetch, and any other type makes one single request.
            switch (refreshType) {
                case 3:
                    hasMore = true;
                    forceUpload = true;
                    break;
                case 0:
                    ignoreChanges = true;
                    break;
                case 2:
                    hasMore = true;
                    break;
                default:
                    break;
            }
        }

        /**
         * Returns true when at least one remote record was skipped because the current user
         * deleted it locally, which makes fetchRemoteRecords request upload mode 2; an empty array
         * returns false.
         */
        private boolean mergeRemoteRecords(JSONArray array) {
            if (array.length() == 0) {
                return false;
            }

            List<Integer> hasMetaArray = new ArrayList<Integer>();
            SourceManager sm = SourceManager.getInstance();
            int valid_count = 0;
            int removed = 0;

            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.optJSONObject(i);
                if (item == null)
                    continue;

                // Items that are not objects or give an invalid record are skipped.
                DBReadRecord record = new DBReadRecord(item);
                if (!record.isValid()) {
                    continue;
                }
                ++valid_count;
                // Record type 1 and a cleared delete flag are what the searchBooks query filters
                // on, so merged records become searchable.
                record.setRecordType(1);
                record.setDeleteFlag(0, "");

                DBReadRecord db_record = mDao.findRecord(record.getId());
                if (db_record == null) {
                    // New records get no unread mark and read mode 1, and their index is kept for
                    // the meta pass below.
                    hasMetaArray.add(i);

                    record.setHasNew(false);
                    record.setReadMode(1);
                    record.save();

                    //保存分区名
                    if (record.getBookshelfArea() > 3) {
                        sm.putAreaName(record.mAreaName, record.getBookshelfArea());
                    }
                } else {
                    // 当前用户在本地已删除的记录不与远程数据合并
                    if (db_record.isDeleted() && db_record.isOperBy(UserManager.getInstance().getUserKey())) {
                        // Such records are counted but neither merged nor saved, so the local
                        // deletion survives the fetch.
                        ++removed;
                    } else {
                        hasMetaArray.add(i);
                        // Saved only when merge reports a change.
                        if (db_record.merge(record)) {
                            db_record.save();
                        }
                    }
                }

            }//end of for

            // Second pass over the kept indexes reads meta fields from the same JSON items, but
            // only for books the DAO holds.
            if (hasMetaArray.size() > 0) {
                for (Integer idx : hasMetaArray) {
                    JSONObject item = null;
                    if (idx < 0 || idx > array.length()) {
                        LogUtils.warn("BookshelfController", "invalid index:" + idx);
                        continue;
                    }

                    try {
                        item = array.getJSONObject(idx);
                    } catch (JSONException e) {
                        LogUtils.exception("BookshelfController", e);
                        continue;
                    }

                    String bkey = item.optString("bid", null);
                    if (bkey != null && mDao.exists(bkey)) {

                        DBBookMeta meta = BookGetter.getInstance().getBookMeta(bkey);
                        if (meta == null) {
                            meta = new DBBookMeta();
                        }

                        // The cache is written only when updateGlobal reports a change.
                        if (meta.updateGlobal(item)) {
                            BookGetter.getInstance().updateBookMeta(bkey, meta);
                        }
                    }

                }

                if (hasMetaArray.size() > 0) {
                    BookGetter.getInstance().close();
                }
            }

            return removed > 0;
        }

        /**
         * @return 0:无需上传 1:本地记录多于服务器 2:服务器有本地已删除的记录
         */
        private int fetchRemoteRecords() {

            // Values are returned as documented above; 2 takes priority because the count check
            // below runs only while need_upload is 0.
            int need_upload = 0;
            int total = 0;
            if (hasMore) {
                int cursor = 0;

                try {
                    // Each response gives the cursor for the next page; e.g. cursor 0 fetches page
                    // one, a reply with cursor 37 fetches the next page with 37, and a reply with
                    // cursor 0 ends the loop.
                    do {
                        String url = buildAreaUrl(cursor);
                        LogUtils.debug("BookshelfController", "get from：" + url);

                        String data = HttpUtils.get(url);
                        if (data == null) {
                            netError = true;
                            LogUtils.warn("BookshelfController", "get fail:" + url);
                            break;
                        }

                        JSONObject resp = new JSONObject(data);
                        // A missing errno is an error too, because the default "1" is not "0".
                        if (!resp.has("errno")
                                || !resp.optString("errno", "1").equals("0")) {
                            netError = true;
                            LogUtils.warn("BookshelfController", "data err:" + url);
                            break;
                        }

                        JSONArray array = resp.getJSONArray("result");
                        // total adds up the items of all pages, valid or not, for the count check
                        // at the end.
                        total += array.length();

                        if (mergeRemoteRecords(array)) {
                            // Once set to 2, later pages cannot lower it.
                            need_upload = 2;
                        }

                        cursor = resp.optInt("cursor", 0);
                    } while (cursor != 0);
                } catch (Exception e) {
                    LogUtils.exception("BookshelfController", e);
                    netError = true;
                }

            } else {
                try {
                    String url = buildRequestUrl("1", "");
                    LogUtils.debug("BookshelfController", "get from：" + url);

                    String data = HttpUtils.get(url);

                    if (data == null) {
                        netError = true;
                        LogUtils.warn("BookshelfController", "get fail:" + url);
                    } else {
                        JSONObject resp = new JSONObject(data);
                        if (!resp.has("errno")
                                || !resp.optString("errno", "1").equals("0")) {
                            netError = true;
                            LogUtils.warn("BookshelfController", "data err:" + url);
                        } else {
                            JSONArray array = resp.getJSONArray("result");
                            total = array.length();

                            if (mergeRemoteRecords(array)) {
                                need_upload = 2;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.exception("BookshelfController", e);
                    netError = true;
                }
            }

            // A failed fetch leaves the old time, so the next load fetches again whatever the
            // interval.
            if (!netError) {
                mLastUpDataTime = TimeUtils.getCurrentTime();
            }

            // E.g. the server sent 10 items and the local table counts 12 records, so local
            // records are uploaded with mode 1.
            if (!netError && need_upload == 0 && mDao.countByArea(-1) > total) {
                need_upload = 1;
            }

            return need_upload;
        }

        @Override
        protected final Bookshelf doInBackground(Object... arg0) {
            ensureDao();

            ArrayList<BookshelfItem> bookshelfItemList = new ArrayList<>();
            int need_upload = 0;
            // Fetches when nothing was fetched yet or the interval has passed; refresh type 0
            // skips the fetch either way.
            if (mLastUpDataTime == 0
                    || TimeUtils.getCurrentTime() - mLastUpDataTime >= minInterval) {
                if (!ignoreChanges) {
                    need_upload = fetchRemoteRecords();
                }
            }

            // Listed after the merge, so the list contains the remote records just saved.
            List<DBReadRecord> urlRecordList = mDao.listRecords(area, includeSecret);

            if (urlRecordList != null && urlRecordList.size() > 0) {
                // A forced upload raises 0 to 1 but keeps 2.
                if (forceUpload && need_upload == 0) {
                    need_upload = 1;
                }

                if (!netError && need_upload != 0) {
                    // Uploads the whole list in a separate task; the list is built without waiting
                    // for it.
                    uploadRecords(urlRecordList, need_upload);
                }

                for (int i = 0; i < urlRecordList.size(); ++i) {
                    BookshelfItem item = new BookshelfItem();
                    item.record = urlRecordList.get(i);
                    // Null or invalid records are left out; missing meta is replaced by an empty
                    // DBBookMeta so every item has meta.
                    if (item.record != null && item.record.isValid()) {
                        item.meta = BookGetter.getInstance().getBookMeta(item.record.getId());
                        if (item.meta == null) {
                            LogUtils.error("BookshelfController", "miss meta:" + item.record.getId());
                            item.meta = new DBBookMeta();
                        } else {
                            if (StringUtils.isEmpty(item.record.getName())) {
                                item.record.setName(item.meta.getName());
                            }
                        }

                        // Shelf records are kept in read mode 1 and saved only when they differ;
                        // local books below use 0.
                        if (item.record.getReadMode() != 1) {
                            item.record.setReadMode(1);
                            item.record.save();
                        }
                        bookshelfItemList.add(item);
                    } else {
                        LogUtils.warn("BookshelfController", "record invalid!");
                    }
                }

                // Newest read first: timestamps 200 and 100 give interval 100 and a result of
                // -100, so the 200 item sorts first; equal timestamps fall back to the meta names.
                Collections.sort(bookshelfItemList,
                        new Comparator<BookshelfItem>() {

                            @Override
                            public int compare(BookshelfItem item1, BookshelfItem item2) {
                                int interval = item1.record.getReadTimestamp()
                                        - item2.record.getReadTimestamp();

                                return interval == 0 ? item1.meta.getName().compareTo(item2.meta.getName()) : -interval;
                            }
                        });
            }

            // Local books are appended after the sort, so they always follow the remote ones.
            List<LocalBook> localBooks = LocalBookController.getInstance().getAllLocalBook(includeSecret);//加上本地书籍

            if (localBooks != null) {
                for (LocalBook book : localBooks) {
                    BookshelfItem item = new BookshelfItem();
                    // Built only in memory and never saved: area 3, and the cid field holds the
                    // book's file path.
                    item.record = new DBReadRecord(String.valueOf(book.getBid()));
                    item.record.setName(book.getBname());
                    item.record.setBookshelfArea(3);
                    item.record.setTotal(book.getTotalChapter());
                    item.record.setCid(book.getBookPath());
                    item.record.setReadMode(0);

                    item.meta = new DBBookMeta();
                    bookshelfItemList.add(item);
                }
            }

            Bookshelf bookshelf = new Bookshelf();
            bookshelf.parseFrom(bookshelfItemList);

            return bookshelf;
        }

        @Override
        protected final void onPostExecute(Bookshelf bookshelf) {
            if (bookshelf == null) {
                callback.onError("null");
            } else if (bookshelf.isEmpty()) {
                if (netError) {
                    callback.onError("net err");
                } else {
                    callback.onEmpty();
                }
            } else {
                try {
                    callback.onLoaded(bookshelf);
                } catch (Exception e) {
                    LogUtils.exception("BookshelfController", e);
                    callback.onError("invalid book");
                }
            }
        }

        @Override
        protected final void onCancelled() {
            callback.onError("cancelled");
        }

    }

    private void uploadRecords(List<DBReadRecord> urlRecordList, int mode) {

        // Returns without uploading for an empty list or while the previous upload task has not
        // finished.
        if (urlRecordList.size() == 0 || !TaskUtils.isFinished(mUpTask)) {
            return;
        }

        AsyncTask task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... arg0) {
                LogUtils.debug("BookshelfController", "upload bookshelf");

                ensureDao();

                Map<String, String> params = new HashMap<String, String>();
                JSONObject item;
                JSONArray array = new JSONArray();

                // Each record becomes one JSON item; a record whose fields fail to be put is left
                // out and the rest are sent.
                for (DBReadRecord record : urlRecordList) {

                    item = new JSONObject();

                    try {
                        item.put("readerdate", record.getReadTimestamp());
                        item.put("readchapterid", record.getCidx());
                        item.put("read_mode", record.getReadMode());
                        item.put("bid", record.getId());

                        int area = record.getBookshelfArea();
                        item.put("area_id", area);
                        // Custom areas above 3 also send the name stored by mergeRemoteRecords.
                        if (area > 3) {
                            item.put("area_name", SourceManager.getInstance().getAreaName(area));
                        }

                        array.put(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                params.put("data", array.toString());

                try {
                    String url;
                    url = buildRequestUrl("6", "");
                    // Mode 2 sends force_upload=1, any other mode sends 0; the list goes as the
                    // "data" form field and the response is ignored.
                    if (mode == 2) {
                        url += "&force_upload=1";
                    } else {
                        url += "&force_upload=0";
                    }
                    HttpUtils.post(url, params, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        // Stored before execution so the next uploadRecords call sees this task as running.
        mUpTask = task;
        TaskUtils.execute(task);
    }

    /**
     * 隐藏书架上的小书
     */
    public void removeSecretRecords() {
        // Each secret record is removed from the DAO and its book data deleted through BookGetter.
        List<DBReadRecord> records = mDao.getAllRecords();

        for (DBReadRecord record : records) {
            if (record.getSecret()) {
                mDao.removeRecord(record);
                BookGetter.getInstance().deleteBook(record.getId());
            }
        }
    }

    public List<DBReadRecord> getAllRecords() {
        // Same listRecords call LoadBookshelfTask uses, but with secret records left out.
        return mDao.listRecords(-1, false);
    }

    /**
     * Returns only records with cache status 2 and with meta; each item's position is 0.
     */
    public List<BookshelfItem> getBookshelfItems(boolean includeSecret) {
        List<BookshelfItem> items = new ArrayList<BookshelfItem>();
        List<DBReadRecord> dbItems = mDao.listRecords(-1, includeSecret);
        for (DBReadRecord dbItem : dbItems) {
            if (!isCachedRecord(dbItem)) {
                continue;
            }

            DBBookMeta meta = BookGetter.getInstance().getBookMeta(dbItem.getId());
            if (null != meta) {
                BookshelfItem item = new BookshelfItem();

                item.record = dbItem;
                item.meta = meta;
                item.position = 0;

                items.add(item);
            }
        }

        return items;
    }

    /**
     * 这个书籍是否已经缓存到本地
     */
    public boolean isCachedBook(String bkey) {
        // A missing record counts as not cached.
        DBReadRecord record = mDao.findRecord(bkey);
        return isCachedRecord(record);
    }

    public boolean isCachedRecord(DBReadRecord record) {
        // Cache status 2 is the cached state, the same value isUpToDate requires.
        return (record != null
                && record.getCacheStatus() == 2);
    }

    /**
     * Always returns true; after the constructor mDao is already set.
     */
    private boolean ensureDao() {
        if (mDao == null) {
            mDao = new ReadRecordDao();
        }

        return true;
    }

    /**
     * 根据书名分页搜索书架上的书,再获取其状态记录和信息
     *
     * @param itemName 书名
     * @param offset   分页读取的位置
     * @param count    分页读取的本数
     */
    public List<BookshelfItem> searchBooks(String itemName, long offset, long count, boolean includeSecret) {

        // An empty list is returned when no readable database is available or the query fails
        // before any row.
        List<BookshelfItem> items = new ArrayList<BookshelfItem>();

        SQLiteDatabase DB = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class)
                .getReadableDatabase();

        if (DB == null) {
            return items;
        }

        Cursor cursor = null;

        try {
            StringBuilder bookId = new StringBuilder();
            String sql = null;
            // Offset and count are formatted into the LIMIT clause, so offset 20 and count 10 give
            // "limit 20, 10", rows 21 to 30 by newest read time.
            sql = String.format(AppConfig.LOCALE,
                    "SELECT record.id FROM ReadRecord as record, BookMeta as meta where record.id = meta.mId and "

                            + "record.mDeleteFlag == 0 and record.mRecordType == 1 and meta.mName like ? %1s ORDER BY readTimestamp DESC limit %2d, %3d"
                    , includeSecret ? " AND secret = 0 " : " ", offset, count);
            // The name is bound as a parameter wrapped in % wildcards, so "sea" matches any name
            // containing it.
            cursor = DB.rawQuery(sql, new String[]{"%" + itemName + "%"});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bookId = new StringBuilder();
                    bookId.append(cursor.getString(0));

                    // Each id is read again through the DAO and BookGetter; rows lacking either
                    // are dropped, so fewer than count items may come back.
                    DBReadRecord dbItem = findRecord(bookId.toString());
                    DBBookMeta meta = BookGetter.getInstance().getBookMeta(bookId.toString());
                    if (dbItem != null && meta != null) {
                        BookshelfItem item = new BookshelfItem();
                        item.record = dbItem;
                        item.meta = meta;
                        items.add(item);
                    }
                }
            }
        } catch (Exception e) {
            // Items collected before an exception are still returned; the cursor is closed in
            // either case.
            LogUtils.exception("BookshelfController", e);
        } finally {
            CloseUtil.close(cursor);
        }

        return items;
    }

    /**
     * Pairs a read record with its book meta for the shelf; position is set only by
     * getBookshelfItems.
     */
    public static class BookshelfItem {
        public DBReadRecord record;
        public DBBookMeta meta;
        public int position;

        /**
         * E.g. global meta with 50 chapters and cidx 9 gives 50 - 9 - 1 = 40 unread; a read
         * chapter name equal to the last global chapter gives 0, negative results are clamped to 0
         * and invalid meta gives 0.
         */
        public int getUnreadCount() {

            int unread = 0;

            // A negative chapter index counts as 0, so nothing read yet means all but one chapter
            // unread.
            int cidx = (record.getCidx() > 0) ? record.getCidx() : 0;

            if (cidx >= 0 && meta.isValid()) {
                if (meta.getIsGlobal()) {
                    String read_cname = record.getCname();
                    String site_cname = meta.getGlobalLastChapter();
                    if (!StringUtils.isEmpty(read_cname) && read_cname.equals(site_cname)) {
                        unread = 0;
                    } else {
                        unread = meta.getGlobalChn() - cidx - 1;
                    }
                } else {
                    // Meta that is not global counts against the site chapter count instead.
                    unread = meta.getSiteChn() - cidx - 1;
                }

                unread = unread >= 0 ? unread : 0;
            }
            return unread;
        }

        public boolean isUpToDate() {
            // True only for a cached record with global meta whose stored last chapter title is
            // non-empty and equals the site's last chapter.
            return (record.getCacheStatus() == 2)
                    && (this.meta.getIsGlobal())
                    && !StringUtils.isEmpty(record.getLastChapterTitle())
                    && !StringUtils.isEmpty(meta.getSiteLastChapter())
                    && meta.getSiteLastChapter().equals(record.getLastChapterTitle());
        }
    }

    public List<DBReadRecord> getRecordsByArea(int area) {
        return mDao.listRecordsByArea(area);
    }

    public List<DBReadRecord> getRecordsInRange(int start, int count, boolean includeSecret) {
        return mDao.listRecordsInRange(start, count, includeSecret);
    }

    public void clearRecords() {
        // Clears the DAO's records; caches and book data are left to the DAO's own handling.
        mDao.clearRecords();
    }

    /**
     * 获得书架列表
     */
    public List<BookshelfItem> getBookshelfItemsWithMeta(boolean includeSecret) {

        ArrayList<BookshelfItem> result = new ArrayList<>();
        List<DBReadRecord> dbRecordList = mDao.listRecordsForShelf(-1, includeSecret);

        if (dbRecordList != null && dbRecordList.size() > 0) {

            for (int i = 0; i < dbRecordList.size(); ++i) {
                BookshelfItem item = new BookshelfItem();
                item.record = dbRecordList.get(i);
                if (item.record != null && item.record.isValid()) {
                    item.meta = BookGetter.getInstance().getBookMeta(item.record.getId());
                    if (item.meta != null) {
                        result.add(item);
                        item.record.setName(item.meta.getName());
                    }
                } else {
                    LogUtils.warn("BookshelfController", "record invalid!");
                }
            }
        }
        return result;
    }

    /**
     * Called from LoadBookshelfTask on the main thread, once per task; onError also covers
     * cancellation.
     */
    public interface BookshelfCallback {
        void onEmpty();

        void onLoaded(Bookshelf bookshelf);

        void onError(String reason);
    }
}
