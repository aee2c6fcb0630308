package com.zalratec.control;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;
import com.zalratec.database.BookDatabase;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.PageDownloader;
import com.zalratec.util.StringUtils;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton front end over BookDatabase and the chapter-list and chapter-content requests.
 * activeKeys holds the key of every request in flight so that a second identical request is
 * refused with code 100 rather than sent twice.
 */
public class BookGetter
{
  private static BookGetter instance = null;
  BookDatabase database = null;
  private boolean initialized = false;
  // Keys of the requests that are currently running
  private HashSet<String> activeKeys = null;

  private BookGetter()
  {
    if (!isInitialized())
    {
      initialize();
    }
  }

  /**
   * Created on the first call; every later call returns the same instance and database.
   */
  public static BookGetter getInstance()
  {
    if (instance == null)
    {
      instance = new BookGetter();
    }
    return instance;
  }

  private void initialize()
  {
    LogUtils.Logger.debug("BookGetter", "load");
    // The flag makes a repeated call keep the existing database and key set.
    if (!this.initialized)
    {
      this.database = new BookDatabase();
      this.activeKeys = new HashSet<>();
      this.initialized = true;
    }
  }

  public void close()
  {
    if (this.database != null) {
      this.database.close();
    }
  }

  public boolean isInitialized()
  {
    boolean bool;
    if (this.initialized)
    {
      bool = true;
    }
    else
    {
      LogUtils.Logger.warn("BookGetter", "not initiated");
      bool = false;
    }
    return bool;
  }

  public DBBookMeta getBookMeta(String paramString)
  {
    return this.database.getBookMeta(paramString);
  }

  public void saveBookMeta(String paramString, DBBookMeta paramDBBookMeta)
  {
    this.database.saveBookMeta(paramString, paramDBBookMeta);
  }

  public void updateBookMeta(String paramString, DBBookMeta paramDBBookMeta)
  {
    this.database.updateBookMeta(paramString, paramDBBookMeta);
  }

  /**
   * Returns null for an empty response and for any exception. A null response fails at the log
   * line and ends in the catch, so it also yields null.
   */
  public Book.BookInfo fetchBookInfo(String paramString)
  {
    Book.BookInfo localBookInfo = null;
    // Only the book id is filled in; the seven other slots are empty, so the request carries no
    // read position or chapter-list tail.
    String str = UrlConfigManager.getInstance().formatEncodedUrl("CHAPTERLISTURL", new Object[]{paramString, "", "", "", "", "", "", ""});
    try
    {
      String localObject2 = HttpUtils.getQuietly(str);
      LogUtils.Logger.warn("BookGetter", "get from:" + str + ",data:" + localObject2.length());
      if (StringUtils.isEmpty(localObject2)) {
        LogUtils.Logger.warn("BookGetter", "get fail:" + str);
      }
      else
      {
        JSONObject json = new JSONObject(localObject2);
        Book.BookInfo parsedInfo = new Book.BookInfo();
        parsedInfo.loadJson(json);
        localBookInfo = parsedInfo;
      }
    }
    catch (Exception localException)
    {
      LogUtils.Logger.info("BookGetter", localException);
    }
    return localBookInfo;
  }

  /**
   * Needs stored meta, and returns null without it. A missing chapter list becomes an empty one.
   * Example: meta created at 200 and list at 150 gives 150; with no list the meta time is used.
   */
  public Book.BookInfo loadLocalBookInfo(String paramString)
  {
    Book.ChapterList localChapterList = this.database.getChapterList(paramString);
    DBBookMeta localDBBookMeta = this.database.getBookMeta(paramString);
    Book.BookInfo localBookInfo = null;
    if (localDBBookMeta != null)
    {
      localBookInfo = new Book.BookInfo();
      localBookInfo.mBookMeta = localDBBookMeta;
      localBookInfo.mChapterList = localChapterList == null ? new Book.ChapterList() : localChapterList;
      // The older of the two creation times is used
      localBookInfo.setCreateTime(localChapterList != null && localDBBookMeta.getCreateTime() > localChapterList.getCreateTime() ? localChapterList.getCreateTime() : localDBBookMeta.getCreateTime());
    }
    return localBookInfo;
  }

  /**
   * Sends the tail of the stored list and the read position, merges the response into the stored
   * info and saves it. A failed request still returns the stored info unchanged. The result is
   * null only when no meta is stored.
   */
  public Book.BookInfo refreshBookInfo(String paramString)
  {
    Book.ChapterList localChapterList = this.database.getChapterList(paramString);
    DBBookMeta localDBBookMeta = this.database.getBookMeta(paramString);
    DBReadRecord localDBReadRecord = BookshelfController.getInstance().getRecord(paramString);
    Book.BookInfo localBookInfo = null;
    if (localDBBookMeta != null) {
      localBookInfo = new Book.BookInfo();
      localBookInfo.mBookMeta = localDBBookMeta;
      localBookInfo.mChapterList = localChapterList;
      String lastChapterURLId = "";
      String lastChapterIndex = "";
      String siteSite = "";
      String siteBookId = "";
      if (!localBookInfo.isChapterListEmpty()) {
        lastChapterURLId = localBookInfo.mChapterList.getLastChapterURLId();
        lastChapterIndex = localBookInfo.mChapterList.getLastChapterIndex();
      }
      if (localBookInfo.mBookMeta != null) {
        siteSite = localBookInfo.mBookMeta.getSiteSite();
        siteBookId = localBookInfo.mBookMeta.getSiteBookId();
      }
      String str1 = "";
      String str2 = "";
      // Read mode is -1 when the book has no shelf record.
      int i = -1;
      if (localDBReadRecord != null) {
        str1 = String.valueOf(localDBReadRecord.getCidx());
        try
        {
          str2 = URLEncoder.encode(localDBReadRecord.getCname(), "UTF-8");
        }
        catch (Exception localException2)
        {
          // the chapter name stays empty
        }
        i = localDBReadRecord.getReadMode();
      }
      // The site goes into both the fourth and eighth slots; the seventh is always 1.
      String url = UrlConfigManager.getInstance().formatEncodedUrl("WAP_CHAPTER_LIST_URL", new Object[]{paramString, str1, str2, siteSite, lastChapterURLId, lastChapterIndex, Integer.valueOf(1), siteSite, siteBookId, Integer.valueOf(i)});
      try
      {
        String localObject1 = HttpUtils.getQuietly(url);
        LogUtils.Logger.warn("BookGetter", "get from:" + url + ",data:" + localObject1.length());
        if (StringUtils.isEmpty(localObject1))
        {
          LogUtils.Logger.warn("BookGetter", "get fail:" + url);
        }
        else
        {
          localBookInfo.loadJson(new JSONObject(localObject1));
          // Writes happen only after a parse succeeds, so a failed request leaves the database as
          // it was.
          this.database.saveBookMeta(paramString, localBookInfo.mBookMeta);
          this.database.storeChapterList(paramString, localBookInfo.mChapterList);
        }
      }
      catch (Exception localException1)
      {
        LogUtils.Logger.info("BookGetter", localException1);
      }
    }
    return localBookInfo;
  }

  /**
   * Returns null on an encoding failure, an empty response or any parse error. Otherwise the
   * response is merged into the saved list when one exists.
   */
  public Book.BookInfo refreshChapterList(String paramString)
  {
    DBBookMeta localDBBookMeta = this.database.getBookMeta(paramString);
    Book.ChapterList localChapterList = this.database.getSavedChapterList(paramString);
    DBReadRecord localDBReadRecord = BookshelfController.getInstance().getRecord(paramString);
    String str1 = "";
    String str2 = "";
    String str3 = "";
    // The site is only sent when a saved list exists, even if meta is stored.
    if (localChapterList != null)
    {
      str1 = localChapterList.getLastChapterURLId();
      str2 = localChapterList.getLastChapterIndex();
      if (localDBBookMeta != null) {
        str3 = localDBBookMeta.getSiteSite();
      }
    }
    String str4 = "";
    String str5 = "";
    if (localDBReadRecord != null) {
      try
      {
        str4 = String.valueOf(localDBReadRecord.getCidx());
        str5 = URLEncoder.encode(localDBReadRecord.getCname(), "UTF-8");
      }
      catch (Exception localException)
      {
        LogUtils.Logger.info("BookGetter", localException);
        // Here an encoding failure ends the whole refresh. refreshBookInfo instead continues with
        // an empty name.
        return null;
      }
    }
    try
    {
      String str6 = HttpUtils.getQuietly(UrlConfigManager.getInstance().formatEncodedUrl("CHAPTERLISTURL", new Object[]{paramString, str4, str5, str3, str1, str2, str3, ""}));
      if (StringUtils.isEmpty(str6)) {
        return null;
      }
      Book.BookInfo localBookInfo = new Book.BookInfo();
      if (localChapterList != null) {
        localBookInfo.mChapterList = localChapterList;
      }
      localBookInfo.loadJson(new JSONObject(str6));
      // Written only if the database already holds a list for the book and the merged list is not
      // empty.
      cacheChapterListIfNotEmpty(paramString, localBookInfo.mChapterList);
      return localBookInfo;
    }
    catch (Exception localException2)
    {
      LogUtils.Logger.info("BookGetter", localException2);
    }
    return null;
  }

  /**
   * Tries the saved list with meta first. Only when paramBoolean is true does it try the stored
   * info, then the network. Returns null when nothing usable is found. Either fallback adds the
   * book to the shelf if it is missing.
   */
  public Book.BookInfo loadBookInfoWithFallback(String paramString, boolean paramBoolean) {
    Book.BookInfo localBookInfo = null;
    DBBookMeta localDBBookMeta = this.database.getBookMeta(paramString);
    Book.ChapterList localChapterList = this.database.getSavedChapterList(paramString);
    if ((localChapterList != null) && (localChapterList.size() != 0) && (localDBBookMeta != null)) {
      localBookInfo = new Book.BookInfo();
      localBookInfo.mBookMeta = localDBBookMeta;
      localBookInfo.mChapterList = localChapterList;
    } else if (paramBoolean) {
      Book.BookInfo localInfo = loadLocalBookInfo(paramString);
      if ((localInfo != null) && (!localInfo.isChapterListEmpty())) {
        if (!BookshelfController.getInstance().hasRecord(paramString)) {
          BookshelfController.getInstance().addBook(paramString);
        }
        // This list came from getChapterList, so only putChapterList is called. The fetched list
        // below goes through both calls.
        this.database.putChapterList(paramString, localInfo.mChapterList);
        localBookInfo = localInfo;
      } else {
        Book.BookInfo fetchedInfo = fetchBookInfo(paramString);
        if ((fetchedInfo != null) && (!fetchedInfo.isChapterListEmpty())) {
          if (!BookshelfController.getInstance().hasRecord(paramString)) {
            BookshelfController.getInstance().addBook(paramString);
          } else {
            this.database.updateBookMeta(paramString, fetchedInfo.mBookMeta);
          }
          this.database.storeChapterList(paramString, fetchedInfo.mChapterList);
          this.database.putChapterList(paramString, fetchedInfo.mChapterList);
          localBookInfo = fetchedInfo;
        }
      }
    }
    return localBookInfo;
  }

  public AsyncTask asyncLoadBookInfo(String paramString, ResultCallback<Book.BookInfo> paramResultCallback)
  {
    // An empty id starts no task and never calls the callback.
    if (StringUtils.isEmpty(paramString)) {
      return null;
    }
    String str1 = "";
    String str2 = "";
    DBBookMeta localDBBookMeta = getBookMeta(paramString);
    if (localDBBookMeta != null)
    {
      str1 = localDBBookMeta.getSiteSite();
      str2 = localDBBookMeta.getSiteBookId();
    }
    // local=true gives the loader a cache lifetime of 0 seconds and read mode 0.
    return asyncGetBookInfoFromUrl(paramString, "", "", "", "", "", str1, str2, paramResultCallback, true, 0);
  }

  /**
   * A non-empty paramString is sent as the site book id; an empty one falls back to the id in the
   * book meta. A null record starts nothing and never calls the callback.
   */
  public AsyncTask asyncLoadBookInfoForRecord(DBReadRecord paramDBReadRecord, Book.BookInfo paramBookInfo, String paramString, ResultCallback<Book.BookInfo> paramResultCallback) {
    if (paramDBReadRecord == null) {
      return null;
    }
    String str1 = "";
    String str2 = "";
    String str3 = "";
    String str4 = paramString;
    if (paramBookInfo != null) {
      if (!paramBookInfo.isChapterListEmpty()) {
        str1 = paramBookInfo.mChapterList.getLastChapterURLId();
        str2 = paramBookInfo.mChapterList.getLastChapterIndex();
      }
      if (paramBookInfo.mBookMeta != null) {
        str3 = paramBookInfo.mBookMeta.getSiteSite();
        if (StringUtils.isEmpty(paramString)) {
          str4 = paramBookInfo.mBookMeta.getSiteBookId();
        }
      }
    }
    return asyncGetBookInfoFromUrl(paramDBReadRecord.getId(), str1, str2, String.valueOf(paramDBReadRecord.getCidx()), paramDBReadRecord.getCname(), str3, str3, str4, paramResultCallback, false, paramDBReadRecord.getReadMode());
  }

  public AsyncTask asyncLoadBookInfoForRecordDefault(DBReadRecord paramDBReadRecord, Book.BookInfo paramBookInfo, ResultCallback<Book.BookInfo> paramResultCallback)
  {
    return asyncLoadBookInfoForRecord(paramDBReadRecord, paramBookInfo, "", paramResultCallback);
  }

  /**
   * Argument order: book id, last chapter URL id, last chapter index, chapter index, raw chapter
   * name, site, site again, site book id. The URL takes them in a different order, as built below.
   */
  public AsyncTask asyncGetBookInfoFromUrl(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, ResultCallback<Book.BookInfo> paramResultCallback, boolean paramBoolean, int paramInt)
  {
    LogUtils.Logger.info("BookGetter", String.format("asyncGetBookInfo(bid=%s, local=%b, read_mode=%d)", new Object[] { paramString1, Boolean.valueOf(paramBoolean), Integer.valueOf(paramInt) }));
    try
    {
      // The chapter name is URL-encoded here, so callers pass it raw.
      String str1 = UrlConfigManager.getInstance().formatEncodedUrl("WAP_CHAPTER_LIST_URL", new Object[] { paramString1, paramString4, URLEncoder.encode(paramString5, "UTF-8"), paramString6, paramString2, paramString3, Integer.valueOf(1), paramString7, paramString8, Integer.valueOf(paramInt) });
      // Cache lifetime in seconds for the loader: 5 normally, 0 for a local load.
      int i = 5;
      if (paramBoolean) {
        i = 0;
      }
      BookInfoLoadTask localBookInfoLoadTask = new BookInfoLoadTask(this, paramResultCallback, str1, Book.BookInfo.class.getName(), i, paramString1);
      TaskUtils.executeTask(localBookInfoLoadTask);
      return localBookInfoLoadTask;
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      localUnsupportedEncodingException.printStackTrace();
      // Reported on the calling thread before any task exists, and null is returned.
      paramResultCallback.onError(5);
    }
    return null;
  }

  /**
   * Reads only the database. Success needs both a saved list and meta, and is reported as local
   * with code 0. Otherwise the result is error 5, and cancellation gives 7.
   */
  public AsyncTask asyncRefreshBookInfoFromDb(final String paramString, final ResultCallback<Book.BookInfo> paramResultCallback)
  {
    if (StringUtils.isEmpty(paramString)) {
      return null;
    }
    AsyncTask localAsyncTask = new AsyncTask()
    {
      protected Book.BookInfo loadFromDatabase(Object... paramArrayOfObject)
      {
        Book.ChapterList localChapterList = BookGetter.this.database.getSavedChapterList(paramString);
        DBBookMeta localDBBookMeta = BookGetter.this.database.getBookMeta(paramString);
        Book.BookInfo localBookInfo = null;
        if ((localChapterList != null) && (localDBBookMeta != null)) {
          localBookInfo = new Book.BookInfo();
          localBookInfo.mBookMeta = localDBBookMeta;
          localBookInfo.mChapterList = localChapterList;
        }
        return localBookInfo;
      }

      protected void deliverInfo(Book.BookInfo paramBookInfo)
      {
        if (paramBookInfo != null) {
          paramResultCallback.onSuccess(paramBookInfo, true, 0);
        } else {
          paramResultCallback.onError(5);
        }
      }

      @Override
      protected void onCancelled()
      {
        paramResultCallback.onError(7);
      }

      @Override
      protected Object doInBackground(Object[] paramAnonymousArrayOfObject) {
        return loadFromDatabase(paramAnonymousArrayOfObject);
      }

      @Override
      protected void onPostExecute(Object paramAnonymousObject) { deliverInfo((Book.BookInfo)paramAnonymousObject); }
    };
    TaskUtils.executeTask(localAsyncTask);
    return localAsyncTask;
  }

  /**
   * Uses the eight-slot chapter-list URL and a 5-second cache. The given paramBookInfo serves as
   * the loader's cached value.
   */
  public AsyncTask asyncFetchChapterListForRecord(DBReadRecord paramDBReadRecord, Book.BookInfo paramBookInfo, ResultCallback<Book.BookInfo> paramResultCallback)
  {
    if (paramDBReadRecord == null) {
      return null;
    }
    String lastChapterURLId = "";
    String lastChapterIndex = "";
    String str1 = "";
    if (paramBookInfo != null) {
      if (!paramBookInfo.isChapterListEmpty()) {
        lastChapterURLId = paramBookInfo.mChapterList.getLastChapterURLId();
        lastChapterIndex = paramBookInfo.mChapterList.getLastChapterIndex();
      }
      if (paramBookInfo.mBookMeta != null) {
        str1 = paramBookInfo.mBookMeta.getSiteSite();
      }
    }
    String str3;
    try
    {
      str3 = UrlConfigManager.getInstance().formatEncodedUrl("CHAPTERLISTURL", new Object[] { paramDBReadRecord.getId(), Integer.valueOf(paramDBReadRecord.getCidx()), URLEncoder.encode(paramDBReadRecord.getCname(), "UTF-8"), str1, lastChapterURLId, lastChapterIndex, str1, "" });
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      localUnsupportedEncodingException.printStackTrace();
      paramResultCallback.onError(5);
      return null;
    }
    ChapterListLoadTask localChapterListLoadTask = new ChapterListLoadTask(this, paramResultCallback, str3, Book.BookInfo.class.getName(), 5, paramBookInfo, paramDBReadRecord);
    TaskUtils.executeTask(localChapterListLoadTask);
    return localChapterListLoadTask;
  }

  /**
   * Writes only when the database already has a list for the book and the new list is not empty.
   * Returns whether it wrote.
   */
  public boolean saveChapterListIfNotEmpty(String paramString, Book.ChapterList paramChapterList)
  {
    boolean bool = false;
    if (this.database.hasChapterList(paramString) && (paramChapterList != null) && (paramChapterList.size() != 0))
    {
      this.database.storeChapterList(paramString, paramChapterList);
      bool = true;
    }
    return bool;
  }

  /**
   * Same conditions as saveChapterListIfNotEmpty, but writes through putChapterList.
   */
  public boolean cacheChapterListIfNotEmpty(String paramString, Book.ChapterList paramChapterList)
  {
    boolean bool = false;
    if (this.database.hasChapterList(paramString) && (paramChapterList != null) && (paramChapterList.size() != 0))
    {
      this.database.putChapterList(paramString, paramChapterList);
      bool = true;
    }
    return bool;
  }

  /**
   * paramInt is not used. Content is cached for 31536000 seconds (365 × 86400, one year). This URL
   * is built with formatUrl, not formatEncodedUrl.
   */
  public AsyncTask asyncGetChapterContent(String paramString1, String paramString2, int paramInt, ResultCallback<Book.ChapterContent> paramResultCallback) {
    String localObject = UrlConfigManager.getInstance().formatUrl("CHAPTERCONTENTURL", new Object[] { paramString1, paramString2 });
    CachedChapterLoadTask localCachedChapterLoadTask = new CachedChapterLoadTask(this, paramResultCallback, localObject, 31536000, paramString1, paramString2);
    TaskUtils.executeTask(localCachedChapterLoadTask);
    return localCachedChapterLoadTask;
  }

  public boolean isChapterCached(String paramString1, String paramString2) {
    return this.database.isChapterCached(paramString1, paramString2);
  }

  public boolean deleteChapter(String paramString1, String paramString2) {
    return this.database.deleteChapter(paramString1, paramString2);
  }

  public boolean isBookStored(String paramString) {
    return this.database.isBookStored(paramString);
  }

  public void saveChapterContent(String paramString1, String paramString2, Book.ChapterContent paramChapterContent) {
    this.database.cacheChapterContent(paramString1, paramString2, paramChapterContent);
  }

  public void saveChapterText(String paramString1, String paramString2, String paramString3) {
    this.database.saveChapterText(paramString1, paramString2, paramString3);
  }

  /**
   * Runs off the calling thread. The cache job is dropped before the book's rows are deleted.
   */
  public void deleteBook(final String paramString)
  {
    TaskUtils.runInBackground(new Runnable()
    {
      @Override
      public void run() {
        CacheController.getInstance().deleteJob(paramString);
        BookGetter.this.database.deleteBook(paramString);
      }
    });
  }

  /**
   * Same deletion as deleteBook, but synchronous and without touching the cache job.
   */
  public void clearBookCache(String paramString) {
    this.database.deleteBook(paramString);
  }

  /**
   * The book must have a shelf record; the record is used without a null check.
   */
  public void resetBookLocalState(String paramString) {
    this.database.clearBookCache(paramString);
    DBReadRecord localDBReadRecord = BookshelfController.getInstance().getRecord(paramString);
    localDBReadRecord.updateLocalMode(false);
    localDBReadRecord.updateCacheStatus(0);
  }

  public int getChapterCacheStatus(String paramString1, String paramString2) {
    return this.database.getChapterCacheStatus(paramString1, paramString2);
  }

  public int getChapterCount(String paramString1, String paramString2) {
    return this.database.getChapterCount(paramString1, paramString2);
  }

  /**
   * paramString3 is both the download address and the in-flight key. paramBoolean1 skips the
   * content cache. paramBoolean2 skips every local lookup and forces a download.
   */
  public AsyncTask asyncDownloadChapterContent(final String paramString1, final String paramString2, final String paramString3, final boolean paramBoolean1, final boolean paramBoolean2, final BookInfoCallback paramBookInfoCallback)
  {
    AsyncTask localAsyncTask = new AsyncTask()
    {
      boolean cached = false;
      boolean fresh = true;
      int errorCode = 0;

      protected String fetchContent(Object[] paramAnonymousArrayOfObject)
      {
        String str1 = null;
        // Local hits return before any network request. Only a content-cache hit marks the result
        // as not fresh.
        if (!paramBoolean2) {
          if (!paramBoolean1) {
            Book.ChapterContent localChapterContent = BookGetter.this.database.getChapterContent(paramString1, paramString2);
            if ((localChapterContent != null) && (!TextUtils.isEmpty(localChapterContent.mContent))) {
              this.cached = true;
              this.fresh = false;
              return localChapterContent.mContent;
            }
          }
          str1 = BookGetter.this.database.getChapterText(paramString1, paramString2);
          if (!TextUtils.isEmpty(str1)) {
            this.cached = true;
            return str1;
          }
        }
        // A duplicate returns the empty local text (or null) with code 100, so the callback gets
        // onError(100).
        synchronized (BookGetter.this.activeKeys) {
          if (BookGetter.this.activeKeys.contains(paramString3)) {
            this.errorCode = 100;
            this.cached = true;
            return str1;
          }
          BookGetter.this.activeKeys.add(paramString3);
        }
        String downloaded;
        try
        {
          // The key is released in finally, on success and on exception alike.
          PageDownloader.FetchResult localFetchResult = PageDownloader.fetch(paramString3);
          downloaded = localFetchResult.content;
          this.errorCode = localFetchResult.statusCode;
        }
        catch (Exception localException) {
          this.errorCode = 2;
          this.cached = true;
          return str1;
        }
        finally
        {
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(paramString3);
          }
        }
        // Only non-empty downloads are stored. An empty one falls back to the local text, and the
        // fetch status code becomes the error.
        if (!TextUtils.isEmpty(downloaded)) {
          BookGetter.this.database.storeChapterText(paramString2, paramString1, downloaded);
          return downloaded;
        }
        this.cached = true;
        return str1;
      }

      @Override
      protected void onCancelled() {
        paramBookInfoCallback.onError(7);
      }

      @Override
      protected void onProgressUpdate(Object[] paramAnonymousArrayOfObject) {
        deliverProgress((Integer[]) paramAnonymousArrayOfObject);
      }

      protected void deliverProgress(Integer... paramAnonymousArrayOfInteger) {
        if ((paramAnonymousArrayOfInteger != null) && (paramAnonymousArrayOfInteger.length > 0)) {
          paramBookInfoCallback.onProgress(paramAnonymousArrayOfInteger[0].intValue());
        }
      }

      protected void deliverContent(String paramAnonymousString) {
        if (TextUtils.isEmpty(paramAnonymousString)) {
          paramBookInfoCallback.onError(this.errorCode);
        }
        else if ((this.cached) && (paramAnonymousString.startsWith("ErrCode="))) {
          try {
            int parseInt = Integer.parseInt(paramAnonymousString.substring("ErrCode=".length(), "ErrCode=".length() + 3));
            paramBookInfoCallback.onError(parseInt);
          } catch (Exception localException) {
            // an unreadable error code is reported as a parse failure
            paramBookInfoCallback.onError(4);
          }
        }
        else
          paramBookInfoCallback.onSuccess(paramAnonymousString, this.cached, this.fresh);
      }

      @Override
      protected Object doInBackground(Object[] paramAnonymousArrayOfObject)
      {
        return fetchContent(paramAnonymousArrayOfObject);
      }

      @Override
      protected void onPostExecute(Object paramAnonymousObject) {
        deliverContent((String)paramAnonymousObject);
      }
    };
    TaskUtils.executeTask(localAsyncTask);
    return localAsyncTask;
  }

  /**
   * Mapping: null JSON gives 2, errno 0 gives 0, errno 14–18 gives 2, and anything else gives 3. A
   * missing errno reads as -1 and gives 3.
   */
  private int parseErrorCode(JSONObject paramJSONObject)
  {
    int j = 2;
    if (paramJSONObject != null) {
      int errno = paramJSONObject.optInt("errno", -1);
      if (errno != 0) {
        if ((errno < 14) || (errno > 18)) {
          j = 3;
        }
      } else {
        j = 0;
      }
    }
    return j;
  }

  /**
   * Joins without a separator and returns null for an empty array. Example: {"ChapterList", "12",
   * "a"} gives "ChapterList12a", so ("1","23") and ("12","3") produce the same key.
   */
  private String joinObjects(Object[] paramArrayOfObject)
  {
    int i = paramArrayOfObject.length;
    String str = null;
    if (i == 0) {
      return str;
    }
    StringBuilder localStringBuilder = new StringBuilder();
    for (int j = 0; j < paramArrayOfObject.length; j++) {
      localStringBuilder.append(paramArrayOfObject[j]);
    }
    str = localStringBuilder.toString();
    return str;
  }

  /**
   * paramBoolean1 forces a network request. paramBoolean2 allows switching to the source
   * paramString2. paramBoolean3 becomes the seventh URL slot as 1 or 0. The in-flight key combines
   * book id and source.
   */
  public AsyncTask asyncGetChapterList(final String paramString1, final String paramString2, final boolean paramBoolean1, final boolean paramBoolean2, final boolean paramBoolean3, final ResultCallback<Book.BookInfo> paramResultCallback) {
    final String str = joinObjects(new Object[] { "ChapterList", paramString1, paramString2 });
    LogUtils.Logger.debug("BookGetter", "asyncGetChapterLis bid:" + str);
    AsyncTask localAsyncTask = new AsyncTask()
    {
      private int resultCode;
      private boolean fromCache = false;

      protected Book.BookInfo loadChapterList(Object[] paramAnonymousArrayOfObject) {
        Book.BookInfo localBookInfo = new Book.BookInfo();
        localBookInfo.mBookMeta = BookGetter.this.database.getBookMeta(paramString1);
        if (localBookInfo.mBookMeta != null) {
          Book.ChapterList localChapterList = BookGetter.this.database.getChapterList(paramString1);
          if ((localChapterList != null) && (localChapterList.size() > 0)) {
            localBookInfo.mChapterList = localChapterList;
          }
        }
        // Cache hit only when a list exists, no refresh is forced, and either no source is asked
        // for or the stored sid matches it.
        if ((!localBookInfo.isChapterListEmpty()) && (!paramBoolean1)) {
          if (TextUtils.isEmpty(paramString2)) {
            fromCache = true;
            LogUtils.Logger.info("BookGetter", "hit cache");
            return localBookInfo;
          }
          String sid = localBookInfo.mChapterList.getSid();
          if ((sid != null) && (sid.equals(paramString2))) {
            fromCache = true;
            LogUtils.Logger.info("BookGetter", "hit cache");
            return localBookInfo;
          }
        }
        // A list of another source is dropped
        if ((paramBoolean2) && (!TextUtils.isEmpty(paramString2)) && (!localBookInfo.isChapterListEmpty())) {
          String sid = localBookInfo.mChapterList.getSid();
          if ((sid != null) && (!sid.equals(paramString2))) {
            localBookInfo.mChapterList = new Book.ChapterList();
          }
        }
        // This key is released in deliverInfo or onCancelled on the main thread, not when the
        // background work ends.
        synchronized (BookGetter.this.activeKeys) {
          if (BookGetter.this.activeKeys.contains(str)) {
            LogUtils.Logger.debug("BookGetter", "already call:" + str);
            this.resultCode = 100;
            return null;
          }
          BookGetter.this.activeKeys.add(str);
        }
        // The book must have a shelf record; its chapter index and name are used without a null
        // check.
        DBReadRecord localDBReadRecord = BookshelfController.getInstance().getRecord(paramString1);
        String response = BookGetter.this.buildChapterListUrl(paramString1, paramString2, localDBReadRecord.getCidx(), localDBReadRecord.getCname(), localBookInfo, paramBoolean2, paramBoolean3);
        // An empty response keeps the local info, possibly with an empty list, flagged as cached
        // with code 1.
        if (TextUtils.isEmpty(response)) {
          this.resultCode = 1;
          fromCache = true;
        } else {
          Book.BookInfo parsedInfo = BookGetter.this.parseAndSaveBookInfo(paramString1, response, localBookInfo);
          if (parsedInfo == null) {
            this.resultCode = 2;
            fromCache = true;
          } else {
            // An empty list from the server deletes the stored list, and success is reported with
            // code 303.
            if (parsedInfo.isChapterListEmpty()) {
              BookGetter.this.database.deleteChapterList(paramString1);
              this.resultCode = 303;
            }
            localBookInfo = parsedInfo;
          }
        }
        return localBookInfo;
      }

      // Releases the key first, so a throwing callback cannot leave it held. An exception from
      // onSuccess becomes onError(5).
      protected void deliverInfo(Book.BookInfo paramAnonymousBookInfo) {
        if (this.resultCode != 100) {
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(str);
          }
        }
        if (paramAnonymousBookInfo == null) {
          paramResultCallback.onError(this.resultCode);
        } else {
          try {
            paramResultCallback.onSuccess(paramAnonymousBookInfo, this.fromCache, this.resultCode);
          } catch (Exception localException) {
            this.resultCode = 5;
            LogUtils.Logger.warn("BookGetter", localException.toString());
            paramResultCallback.onError(this.resultCode);
          }
        }
      }

      @Override
      protected void onCancelled()
      {
        if (this.resultCode != 100) {
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(str);
          }
        }
        this.resultCode = 7;
        paramResultCallback.onError(this.resultCode);
      }

      @Override
      protected Object doInBackground(Object[] paramAnonymousArrayOfObject) {
        return loadChapterList(paramAnonymousArrayOfObject);
      }

      @Override
      protected void onPostExecute(Object paramAnonymousObject) {
        deliverInfo((Book.BookInfo)paramAnonymousObject);
      }
    };
    TaskUtils.executeTask(localAsyncTask);
    return localAsyncTask;
  }

  /**
   * Merges the response into paramBookInfo in place, and saves only when errno is 0. It returns
   * paramBookInfo in every case, including parse failures.
   */
  private Book.BookInfo parseAndSaveBookInfo(String paramString1, String paramString2, Book.BookInfo paramBookInfo)
  {
    if (paramString2 != null) {
      try
      {
        JSONObject localJSONObject = new JSONObject(paramString2);
        if (parseErrorCode(localJSONObject) == 0) {
          if (paramBookInfo.loadJsonWithNewData(localJSONObject))
          {
            DBReadRecord localDBReadRecord = BookshelfController.getInstance().getRecord(paramString1);
            if (BookshelfController.getInstance().isCachedRecord(localDBReadRecord))
            {
              // The record's cache info is reset only when loadJsonWithNewData reports new data
              // and the record is cached.
              localDBReadRecord.resetCacheInfoAndSave();
            }
          }
          // Saved whenever errno is 0, even if no new data was reported.
          this.database.saveBookMeta(paramString1, paramBookInfo.mBookMeta);
          this.database.storeChapterList(paramString1, paramBookInfo.mChapterList);
        }
      }
      catch (Exception localException)
      {
        LogUtils.Logger.info("BookGetter", localException);
      }
    }
    return paramBookInfo;
  }

  // Builds the chapter list request and returns the downloaded response
  private String buildChapterListUrl(String paramString1, String paramString2, int paramInt, String paramString3, Book.BookInfo paramBookInfo, boolean paramBoolean1, boolean paramBoolean2) {
    // Without a source switch, an existing list's sid replaces the requested one. A null request
    // becomes "".
    if ((!paramBoolean1) && (!paramBookInfo.isChapterListEmpty())) {
      paramString2 = paramBookInfo.mChapterList.getSid();
    } else if (TextUtils.isEmpty(paramString2)) {
      paramString2 = "";
    }
    String lastChapterURLId = "";
    String site = "";
    String encodedTitle = "";
    String lastChapterIndex = "";
    if (!paramBookInfo.isChapterListEmpty()) {
      // paramInt is the reader's current chapter index; its title in the list takes precedence
      // over the raw record name.
      Book.ChapterMeta localChapterMeta = paramBookInfo.mChapterList.getChapter(paramInt);
      if ((localChapterMeta != null) && (!TextUtils.isEmpty(localChapterMeta.title))) {
        try
        {
          encodedTitle = URLEncoder.encode(localChapterMeta.title, "UTF-8");
        }
        catch (Exception localException1)
        {
          // the title stays empty
        }
      }
      site = paramBookInfo.mChapterList.getSite();
      lastChapterURLId = paramBookInfo.mChapterList.getLastChapterURLId();
      lastChapterIndex = paramBookInfo.mChapterList.getLastChapterIndex();
    } else if (!TextUtils.isEmpty(paramString3)) {
      try
      {
        encodedTitle = URLEncoder.encode(paramString3, "UTF-8");
      }
      catch (Exception localException2)
      {
        encodedTitle = "";
      }
    }
    // 0 only when the meta is global, the list is not empty and the sid is empty or the literal
    // "null"; otherwise 1.
    int global = (paramBookInfo.mBookMeta != null) && (paramBookInfo.mBookMeta.getIsGlobal()) && (!paramBookInfo.isChapterListEmpty())
        && ((TextUtils.isEmpty(paramString2)) || ("null".equals(paramString2))) ? 0 : 1;
    return HttpUtils.getQuietly(UrlConfigManager.getInstance().formatEncodedUrl("WAP_CHAPTER_LIST_URL",
        new Object[] { paramString1, String.valueOf(paramInt), encodedTitle, site, lastChapterURLId, lastChapterIndex,
            Integer.valueOf(paramBoolean2 ? 1 : 0), "", paramString2, Integer.valueOf(global) }));
  }

  /**
   * The boolean marks a local or cached result. resultCode is 0 normally, or a status such as 1 or
   * 303 from the loaders shown. onError codes used: 1 empty response, 2 and 3 server errors, 4
   * parse failure, 5 callback or encoding failure, 7 cancelled, 8 from errno 100, 100 duplicate
   * request.
   */
  public interface ResultCallback<T>
  {
    void onSuccess(T paramT, boolean paramBoolean, int resultCode);

    void onError(int resultCode);
  }

  /**
   * onSuccess gets the chapter text, whether it came from local storage, and whether it is fresh.
   */
  public abstract interface BookInfoCallback
  {
    public abstract void onError(int resultCode);

    public abstract void onSuccess(String paramString, boolean paramBoolean1, boolean paramBoolean2);

    public abstract void onProgress(int paramInt);
  }

  /**
   * Chapter loader with no cache of its own. Subclasses supply getCachedContent and
   * processContent, which run on every successful download.
   */
  class ChapterContentLoader extends BookGetter.BookInterfaceLoader<Book.ChapterContent>
  {

    protected Book.ChapterContent processContent(Book.ChapterContent paramChapterContent)
    {
      return paramChapterContent;
    }

    public ChapterContentLoader(BookGetter.ResultCallback<Book.ChapterContent> paramResultCallback, String paramString, int paramInt)
    {
      super(paramResultCallback, paramString, Book.ChapterContent.class.getName(), paramInt);
    }

    protected Book.ChapterContent getCachedContent()
    {
      return null;
    }

    protected final Book.ChapterContent loadContent(Object... paramArrayOfObject) {
      String str = this.url;
      Book.ChapterContent localChapterContent = getCachedContent();
      // The cache is used only within the one-year lifetime and with content longer than 5
      // characters. Such a hit stays marked local.
      if ((localChapterContent != null) && (!localChapterContent.isExpired(31536000)) && (!StringUtils.isEmpty(localChapterContent.mContent)) && (localChapterContent.mContent.length() > 5)) {
        LogUtils.Logger.info("BookGetter", "Hit chapter content cache, url=" + str);
      }
      else
      {
        // A duplicate returns whatever the cache held, expired or null, and leaves errorCode
        // unchanged.
        int i;
        synchronized (BookGetter.this.activeKeys) {
          if (BookGetter.this.activeKeys.contains(this.url)) {
            LogUtils.Logger.debug("BookGetter", "already call:" + this.url);
            i = 1;
          }
          else
          {
            BookGetter.this.activeKeys.add(this.url);
            i = 0;
          }
        }
        if (i == 0)
        {
          Book.ChapterContent downloadedContent = downloadChapterContent(str);
          // When the download fails, the stale cached content is returned instead.
          if (downloadedContent != null)
            this.isLocal = false;
          else {
            downloadedContent = localChapterContent;
          }
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(this.url);
            localChapterContent = downloadedContent;
          }
        }
      }
      return localChapterContent;
    }

    /**
     * Error codes: null response 1; errno not 0 or no data 2; err_code inside data 14–18 gives 2,
     * any other non-zero gives 3; any exception 2. Each outcome also sends a usage report.
     */
    private Book.ChapterContent downloadChapterContent(String paramString)
    {
      Book.ChapterContent localChapterContent1 = null;
      LogUtils.Logger.info("BookGetter", "Downloading chapter content, url=" + paramString);
      try {
        String str = HttpUtils.getQuietly(paramString);
        if (str == null) {
          LogUtils.Logger.warn("BookGetter", "get fail:" + paramString);
          com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", "data==null", 1);
          this.errorCode = 1;
        }
        else {
          Book.ChapterContent localChapterContent2 = new Book.ChapterContent();
          JSONObject localJSONObject = new JSONObject(str);
          JSONObject dataJson = localJSONObject.optJSONObject("data");
          if ((localJSONObject.optInt("errno", 1) != 0) || (dataJson == null))
          {
            this.errorCode = 2;
            com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", "err", 1);
          }
          else {
            int i = dataJson.optInt("err_code");
            if (i != 0)
              if ((i <= 18) && (i >= 14))
              {
                this.errorCode = 2;
                com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", "err", 1);
              }
              else {
                this.errorCode = 3;
                com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", "fatal", 1);
              }
            else {
              // A missing or empty chapter array throws, which the catch turns into code 2.
              JSONArray localJSONArray = dataJson.getJSONArray("chapter");
              localChapterContent2.loadJson(localJSONArray.getJSONObject(0));
              processContent(localChapterContent2);
              com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun002");
              localChapterContent1 = localChapterContent2;
            }
          }
        }
      } catch (Exception localException) {
        LogUtils.Logger.warn(getClass().getSimpleName(), localException.toString());
        this.errorCode = 2;
        com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", localException.getMessage(), 1);
        localChapterContent1 = null;
      }
      return localChapterContent1;
    }

    @Override
    protected Object doInBackground(Object[] paramArrayOfObject)
    {
      return loadContent(paramArrayOfObject);
    }

    @Override
    protected Book.ChapterContent processLoaded(Book.ChapterContent bi) {
      return processContent(bi);
    }

    @Override
    protected Book.ChapterContent loadInBackground(Object... params) {
      return loadContent(params);
    }

    @Override
    protected Book.ChapterContent getCachedValue() {
      return getCachedContent();
    }
  }

  /**
   * Generic background loader. It returns a fresh cached value, otherwise claims the URL key,
   * downloads, parses and post-processes. Results reach the callback on the main thread.
   */
  class BookInterfaceLoader<T extends Book.BookInterface> extends AsyncTask
  {
    protected ResultCallback<T> callback = null;
    protected String className = null;
    protected int cacheSeconds = 0;
    protected String url = null;
    protected int errorCode = 0;
    protected boolean isLocal = true;

    public BookInterfaceLoader(ResultCallback<T> paramResultCallback, String paramUrl, String paramClassName, int paramCacheSeconds)
    {
      this.callback = paramResultCallback;
      this.className = paramClassName;
      this.cacheSeconds = paramCacheSeconds;
      this.url = paramUrl;
    }

    protected T getCachedValue()
    {
      return null;
    }

    /**
     * Parses into the cached object in place. Without one, className must name a class with a
     * public no-argument constructor.
     */
    @SuppressWarnings("unchecked")
    protected T parseResponse(T bi, String paramString)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
      T str = bi;
      if (bi == null)
      {
        str = (T) Class.forName(this.className).newInstance();
      }

      try
      {
        JSONObject localJSONObject = new JSONObject(paramString);
        // Here err_code is read from the top-level object: 14–18 gives 2, other non-zero gives 3.
        // errno 100 gives 8, any other failure 2, and a JSON error 4.
        if ((localJSONObject.optInt("errno", 1) == 0) && (localJSONObject.optJSONObject("data") != null)) {
          int i = localJSONObject.optInt("err_code", 0);
          if (i != 0) {
            str = null;
            if ((i >= 14) && (i <= 18))
              this.errorCode = 2;
            else {
              this.errorCode = 3;
            }
          } else {
            str.loadJson(localJSONObject);
          }
        } else {
          if (localJSONObject.optInt("errno", 1) == 100)
            this.errorCode = 8;
          else {
            this.errorCode = 2;
          }
          str = null;
        }
      } catch (Exception localException) {
        this.errorCode = 4;
        str = null;
      }
      return str;
    }

    protected T loadInBackground(Object... paramArrayOfObject)
    {
      LogUtils.Logger.info("BookGetter", "doInBackground, url=" + this.url);
      T bi = getCachedValue();
      boolean claimed = false;
      try
      {
        // A cached value that has not expired skips the network.
        if ((bi != null) && (!bi.isExpired(this.cacheSeconds)))
        {
          LogUtils.Logger.debug("BookGetter", "hit cache:" + this.url);
          return bi;
        }
        synchronized (BookGetter.this.activeKeys) {
          if (BookGetter.this.activeKeys.contains(this.url)) {
            LogUtils.Logger.debug("BookGetter", "already call:" + this.url);
            this.errorCode = 100;
            return null;
          }
          BookGetter.this.activeKeys.add(this.url);
          claimed = true;
        }
        String str = HttpUtils.getQuietly(this.url);
        LogUtils.Logger.warn("BookGetter", "get from:" + this.url + " ,data_size:" + ((str != null) ? str.length() : 0));
        // An empty response returns the cached value, which is still marked local, with code 1.
        if (StringUtils.isEmpty(str))
        {
          LogUtils.Logger.warn("BookGetter", "get fail:" + this.url);
          this.errorCode = 1;
          return bi;
        }
        // From here on the result counts as coming from the network.
        this.isLocal = false;
        T localBookInterface = parseResponse(bi, str);
        LogUtils.Logger.verbose("BookGetter", "load data:" + this.url);
        if (localBookInterface == null)
        {
          return null;
        }
        T processed = processLoaded(localBookInterface);
        LogUtils.Logger.verbose("BookGetter", "set cache:" + this.url);
        return processed;
      }
      catch (Exception localException)
      {
        // Any exception returns the cached value with code 1.
        this.errorCode = 1;
        LogUtils.Logger.info("BookGetter", localException);
      }
      finally
      {
        if (claimed) {
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(this.url);
          }
        }
      }
      return bi;
    }

    /**
     * Cancelled tasks are skipped here because onCancelled already reported 7. On success,
     * errorCode is passed as the result code.
     */
    protected void deliverResult(T bi)
    {
      if (isCancelled())
        return;
      if (bi == null) {
        this.callback.onError(this.errorCode);
      } else {
        try {
          this.callback.onSuccess(bi, this.isLocal, this.errorCode);
        } catch (Exception localException) {
          this.errorCode = 5;
          LogUtils.Logger.warn(getClass().getSimpleName(), localException.toString());
          this.callback.onError(this.errorCode);
        }
      }
    }

    /**
     * The default returns null, which is delivered as an error. Every loader shown here overrides
     * it.
     */
    protected T processLoaded(T bi)
    {
      return null;
    }

    @Override
    protected Object doInBackground(Object[] paramArrayOfObject)
    {
      return loadInBackground(paramArrayOfObject);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object paramT)
    {
      deliverResult((T)paramT);
    }

    /**
     * Releases the URL key, since a cancelled task may never reach the finally that would.
     */
    @Override
    protected void onCancelled() {
      if (this.errorCode != 100) {
        synchronized (BookGetter.this.activeKeys) {
          BookGetter.this.activeKeys.remove(this.url);
        }
      }
      this.errorCode = 7;
      this.callback.onError(this.errorCode);
    }
  }
}
