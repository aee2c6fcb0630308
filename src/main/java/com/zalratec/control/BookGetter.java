/*
 * Loads book info (metadata plus chapter list) and chapter text for the reader, either from the
 * local BookDatabase or from URLs built by UrlConfigManager, and writes fresh results back to the
 * database. The synchronous methods do their work on the calling thread. The async methods wrap
 * the same work in AsyncTasks and report through ResultCallback or BookInfoCallback from
 * onPostExecute or onCancelled. Every async task that downloads shares the activeKeys set: it adds
 * its URL or key before downloading and removes it afterwards, and a second task that finds the
 * key already present gives up with code 100 instead of downloading the same thing twice.
 * BookInterfaceLoader holds the shared cache-check, download, parse and deliver steps, and the
 * loader subclasses fill in their own cache source and post-processing.
 */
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
 * A single shared instance comes from getInstance; the constructor is private, so every caller
 * uses one database handle and one activeKeys set.
 */
public class BookGetter
{
  private static BookGetter instance = null;
  /**
   * Package-visible so the loader task classes in this package can save through it directly.
   */
  BookDatabase database = null;
  private boolean initialized = false;
  // Keys of the requests that are currently running
  private HashSet<String> activeKeys = null;

  /**
   * A new object starts with initialized false, so this check always passes and initialize runs,
   * after isInitialized has logged its warning once.
   */
  private BookGetter()
  {
    if (!isInitialized())
    {
      initialize();
    }
  }

  /**
   * Creates the instance on the first call; later calls return that same object.
   */
  public static BookGetter getInstance()
  {
    if (instance == null)
    {
      instance = new BookGetter();
    }
    return instance;
  }

  /**
   * Creates the database handle and the in-flight key set; the initialized flag turns a repeat
   * call into a no-op, so keys already in the set are kept.
   */
  private void initialize()
  {
    LogUtils.Logger.debug("BookGetter", "load");
    if (!this.initialized)
    {
      this.database = new BookDatabase();
      this.activeKeys = new HashSet<>();
      this.initialized = true;
    }
  }

  /**
   * Closes the shared database handle; nothing in this class reopens it, and the instance and its
   * initialized flag are left unchanged.
   */
  public void close()
  {
    if (this.database != null) {
      this.database.close();
    }
  }

  /**
   * Logs a warning each time it reports false.
   */
  public boolean isInitialized()
  {
    boolean ready;
    if (this.initialized)
    {
      ready = true;
    }
    else
    {
      LogUtils.Logger.warn("BookGetter", "not initiated");
      ready = false;
    }
    return ready;
  }

  public DBBookMeta getBookMeta(String bookId)
  {
    return this.database.getBookMeta(bookId);
  }

  public void saveBookMeta(String bookId, DBBookMeta meta)
  {
    this.database.saveBookMeta(bookId, meta);
  }

  public void updateBookMeta(String bookId, DBBookMeta meta)
  {
    this.database.updateBookMeta(bookId, meta);
  }

  /**
   * Synchronously downloads book info from the eight-slot chapter-list URL, with only the book id
   * filled in and the other seven slots empty, and parses the reply into a new BookInfo without
   * saving anything. Returns null on an empty response or on any exception, including a JSON parse
   * failure.
   */
  public Book.BookInfo fetchBookInfo(String bookId)
  {
    Book.BookInfo bookInfo = null;
    String url = UrlConfigManager.getInstance().formatEncodedUrl("CHAPTERLISTURL", new Object[]{bookId, "", "", "", "", "", "", ""});
    try
    {
      String response = HttpUtils.getQuietly(url);
      LogUtils.Logger.warn("BookGetter", "get from:" + url + ",data:" + response.length());
      if (StringUtils.isEmpty(response)) {
        LogUtils.Logger.warn("BookGetter", "get fail:" + url);
      }
      else
      {
        JSONObject json = new JSONObject(response);
        Book.BookInfo parsedInfo = new Book.BookInfo();
        parsedInfo.loadJson(json);
        bookInfo = parsedInfo;
      }
    }
    catch (Exception e)
    {
      LogUtils.Logger.info("BookGetter", e);
    }
    return bookInfo;
  }

  /**
   * Builds BookInfo from the database alone. Returns null when no meta is stored; when no list is
   * stored, an empty ChapterList stands in, so mChapterList is never null in a returned value.
   */
  public Book.BookInfo loadLocalBookInfo(String bookId)
  {
    Book.ChapterList chapterList = this.database.getChapterList(bookId);
    DBBookMeta bookMeta = this.database.getBookMeta(bookId);
    Book.BookInfo bookInfo = null;
    if (bookMeta != null)
    {
      bookInfo = new Book.BookInfo();
      bookInfo.mBookMeta = bookMeta;
      bookInfo.mChapterList = chapterList == null ? new Book.ChapterList() : chapterList;
      // The older of the two creation times is used
      bookInfo.setCreateTime(chapterList != null && bookMeta.getCreateTime() > chapterList.getCreateTime() ? chapterList.getCreateTime() : bookMeta.getCreateTime());
    }
    return bookInfo;
  }

  /**
   * Synchronously refreshes a book that already has stored meta. It sends the reader's current
   * chapter, the stored list's last chapter and the site ids to the ten-slot chapter-list URL,
   * merges the reply into the stored info, and saves both meta and list. Returns null when there
   * is no meta; after a failed request it returns the stored info unmerged, and in that case
   * mChapterList can be null.
   */
  public Book.BookInfo refreshBookInfo(String bookId)
  {
    Book.ChapterList chapterList = this.database.getChapterList(bookId);
    DBBookMeta bookMeta = this.database.getBookMeta(bookId);
    DBReadRecord record = BookshelfController.getInstance().getRecord(bookId);
    Book.BookInfo bookInfo = null;
    if (bookMeta != null) {
      bookInfo = new Book.BookInfo();
      bookInfo.mBookMeta = bookMeta;
      bookInfo.mChapterList = chapterList;
      String lastChapterURLId = "";
      String lastChapterIndex = "";
      String siteSite = "";
      String siteBookId = "";
      if (!bookInfo.isChapterListEmpty()) {
        lastChapterURLId = bookInfo.mChapterList.getLastChapterURLId();
        lastChapterIndex = bookInfo.mChapterList.getLastChapterIndex();
      }
      if (bookInfo.mBookMeta != null) {
        siteSite = bookInfo.mBookMeta.getSiteSite();
        siteBookId = bookInfo.mBookMeta.getSiteBookId();
      }
      String chapterIndex = "";
      String encodedChapterName = "";
      // The read mode is sent as -1 when the book has no read record.
      int readMode = -1;
      if (record != null) {
        chapterIndex = String.valueOf(record.getCidx());
        try
        {
          // An encoding failure leaves the chapter name empty, but the request is still sent.
          encodedChapterName = URLEncoder.encode(record.getCname(), "UTF-8");
        }
        catch (Exception e)
        {
          // the chapter name stays empty
        }
        readMode = record.getReadMode();
      }
      // The slot order matches asyncGetBookInfoFromUrl: the seventh slot is fixed at 1, and
      // siteSite fills both the fourth and the eighth slots.
      String url = UrlConfigManager.getInstance().formatEncodedUrl("WAP_CHAPTER_LIST_URL", new Object[]{bookId, chapterIndex, encodedChapterName, siteSite, lastChapterURLId, lastChapterIndex, Integer.valueOf(1), siteSite, siteBookId, Integer.valueOf(readMode)});
      try
      {
        String response = HttpUtils.getQuietly(url);
        LogUtils.Logger.warn("BookGetter", "get from:" + url + ",data:" + response.length());
        if (StringUtils.isEmpty(response))
        {
          LogUtils.Logger.warn("BookGetter", "get fail:" + url);
        }
        else
        {
          bookInfo.loadJson(new JSONObject(response));
          // Both saves run only after loadJson returns normally; if it throws, control jumps to
          // the catch and nothing is written.
          this.database.saveBookMeta(bookId, bookInfo.mBookMeta);
          this.database.storeChapterList(bookId, bookInfo.mChapterList);
        }
      }
      catch (Exception e)
      {
        LogUtils.Logger.info("BookGetter", e);
      }
    }
    return bookInfo;
  }

  /**
   * Requests the eight-slot chapter-list URL using the saved list's last chapter and the reader's
   * position, then reads the reply into the saved list. Returns null on an encoding failure, an
   * empty response or any exception. Otherwise it returns the merged info, which is cached only
   * when a list is already stored for the book.
   */
  public Book.BookInfo refreshChapterList(String bookId)
  {
    DBBookMeta bookMeta = this.database.getBookMeta(bookId);
    Book.ChapterList chapterList = this.database.getSavedChapterList(bookId);
    DBReadRecord record = BookshelfController.getInstance().getRecord(bookId);
    String lastChapterURLId = "";
    String lastChapterIndex = "";
    String site = "";
    // The site is taken from meta only when a saved list exists; with no saved list, all three
    // values stay empty.
    if (chapterList != null)
    {
      lastChapterURLId = chapterList.getLastChapterURLId();
      lastChapterIndex = chapterList.getLastChapterIndex();
      if (bookMeta != null) {
        site = bookMeta.getSiteSite();
      }
    }
    String chapterIndex = "";
    String encodedChapterName = "";
    if (record != null) {
      try
      {
        chapterIndex = String.valueOf(record.getCidx());
        encodedChapterName = URLEncoder.encode(record.getCname(), "UTF-8");
      }
      catch (Exception e)
      {
        LogUtils.Logger.info("BookGetter", e);
        return null;
      }
    }
    try
    {
      // The site fills both the fourth and the seventh slots, and the eighth slot is left empty.
      String response = HttpUtils.getQuietly(UrlConfigManager.getInstance().formatEncodedUrl("CHAPTERLISTURL", new Object[]{bookId, chapterIndex, encodedChapterName, site, lastChapterURLId, lastChapterIndex, site, ""}));
      if (StringUtils.isEmpty(response)) {
        return null;
      }
      Book.BookInfo bookInfo = new Book.BookInfo();
      // Seeds the new info with the saved list before loadJson reads the reply into it.
      if (chapterList != null) {
        bookInfo.mChapterList = chapterList;
      }
      bookInfo.loadJson(new JSONObject(response));
      cacheChapterListIfNotEmpty(bookId, bookInfo.mChapterList);
      return bookInfo;
    }
    catch (Exception e)
    {
      LogUtils.Logger.info("BookGetter", e);
    }
    return null;
  }

  /**
   * Tries the saved list with meta first. Only when allowFallback is true does it try the stored
   * info, then the network. Returns null when nothing usable is found. Either fallback adds the
   * book to the shelf if it is missing.
   */
  public Book.BookInfo loadBookInfoWithFallback(String bookId, boolean allowFallback) {
    Book.BookInfo bookInfo = null;
    DBBookMeta bookMeta = this.database.getBookMeta(bookId);
    Book.ChapterList chapterList = this.database.getSavedChapterList(bookId);
    // The fast path needs a non-empty saved list and meta together; a list without meta still
    // falls through to the fallbacks.
    if ((chapterList != null) && (chapterList.size() != 0) && (bookMeta != null)) {
      bookInfo = new Book.BookInfo();
      bookInfo.mBookMeta = bookMeta;
      bookInfo.mChapterList = chapterList;
    } else if (allowFallback) {
      Book.BookInfo storedInfo = loadLocalBookInfo(bookId);
      if ((storedInfo != null) && (!storedInfo.isChapterListEmpty())) {
        if (!BookshelfController.getInstance().hasRecord(bookId)) {
          BookshelfController.getInstance().addBook(bookId);
        }
        this.database.putChapterList(bookId, storedInfo.mChapterList);
        bookInfo = storedInfo;
      } else {
        Book.BookInfo fetchedInfo = fetchBookInfo(bookId);
        if ((fetchedInfo != null) && (!fetchedInfo.isChapterListEmpty())) {
          // Meta is updated only for a book already on the shelf; a newly added book gets no meta
          // write here, only the two list writes below.
          if (!BookshelfController.getInstance().hasRecord(bookId)) {
            BookshelfController.getInstance().addBook(bookId);
          } else {
            this.database.updateBookMeta(bookId, fetchedInfo.mBookMeta);
          }
          // The fetched list is written through both storeChapterList and putChapterList.
          this.database.storeChapterList(bookId, fetchedInfo.mChapterList);
          this.database.putChapterList(bookId, fetchedInfo.mChapterList);
          bookInfo = fetchedInfo;
        }
      }
    }
    return bookInfo;
  }

  /**
   * Starts a ten-slot load with no chapter position and no last-chapter data, passing local=true
   * (which sets a zero-second cache lifetime) and read mode 0. Returns null without starting a
   * task when bookId is empty.
   */
  public AsyncTask asyncLoadBookInfo(String bookId, ResultCallback<Book.BookInfo> callback)
  {
    if (StringUtils.isEmpty(bookId)) {
      return null;
    }
    String site = "";
    String siteBookId = "";
    DBBookMeta bookMeta = getBookMeta(bookId);
    if (bookMeta != null)
    {
      site = bookMeta.getSiteSite();
      siteBookId = bookMeta.getSiteBookId();
    }
    return asyncGetBookInfoFromUrl(bookId, "", "", "", "", "", site, siteBookId, callback, true, 0);
  }

  /**
   * A non-empty requestedSiteBookId is sent as the site book id; an empty one falls back to the id in the
   * book meta. A null record starts nothing and never calls the callback.
   */
  public AsyncTask asyncLoadBookInfoForRecord(DBReadRecord record, Book.BookInfo bookInfo, String requestedSiteBookId, ResultCallback<Book.BookInfo> callback) {
    if (record == null) {
      return null;
    }
    String lastChapterURLId = "";
    String lastChapterIndex = "";
    String site = "";
    String siteBookId = requestedSiteBookId;
    if (bookInfo != null) {
      if (!bookInfo.isChapterListEmpty()) {
        lastChapterURLId = bookInfo.mChapterList.getLastChapterURLId();
        lastChapterIndex = bookInfo.mChapterList.getLastChapterIndex();
      }
      if (bookInfo.mBookMeta != null) {
        site = bookInfo.mBookMeta.getSiteSite();
        if (StringUtils.isEmpty(requestedSiteBookId)) {
          siteBookId = bookInfo.mBookMeta.getSiteBookId();
        }
      }
    }
    // The meta site fills both the list-site and the site parameters; the record's chapter name is
    // encoded later, inside asyncGetBookInfoFromUrl.
    return asyncGetBookInfoFromUrl(record.getId(), lastChapterURLId, lastChapterIndex, String.valueOf(record.getCidx()), record.getCname(), site, site, siteBookId, callback, false, record.getReadMode());
  }

  /**
   * Same as asyncLoadBookInfoForRecord with an empty requested id, so the meta's site book id is
   * used whenever meta is present.
   */
  public AsyncTask asyncLoadBookInfoForRecordDefault(DBReadRecord record, Book.BookInfo bookInfo, ResultCallback<Book.BookInfo> callback)
  {
    return asyncLoadBookInfoForRecord(record, bookInfo, "", callback);
  }

  /**
   * Encodes chapterName, builds the ten-slot chapter-list URL and starts a BookInfoLoadTask whose
   * cached value is the book's local info. Returns the running task. After an encoding failure it
   * calls callback.onError(5) on the calling thread and returns null.
   */
  public AsyncTask asyncGetBookInfoFromUrl(String bookId, String lastChapterURLId, String lastChapterIndex, String chapterIndex, String chapterName, String listSite, String site, String siteBookId, ResultCallback<Book.BookInfo> callback, boolean local, int readMode)
  {
    LogUtils.Logger.info("BookGetter", String.format("asyncGetBookInfo(bid=%s, local=%b, read_mode=%d)", new Object[] { bookId, Boolean.valueOf(local), Integer.valueOf(readMode) }));
    try
    {
      // Slot order: book id, current chapter index, encoded chapter name, list site, last chapter
      // URL id, last chapter index, fixed 1, site, site book id, read mode.
      String url = UrlConfigManager.getInstance().formatEncodedUrl("WAP_CHAPTER_LIST_URL", new Object[] { bookId, chapterIndex, URLEncoder.encode(chapterName, "UTF-8"), listSite, lastChapterURLId, lastChapterIndex, Integer.valueOf(1), site, siteBookId, Integer.valueOf(readMode) });
      // The lifetime is 5 seconds normally and 0 when local is set; the task passes it to
      // isExpired as the allowed age of the cached value.
      int cacheSeconds = 5;
      if (local) {
        cacheSeconds = 0;
      }
      BookInfoLoadTask task = new BookInfoLoadTask(this, callback, url, Book.BookInfo.class.getName(), cacheSeconds, bookId);
      TaskUtils.executeTask(task);
      return task;
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      callback.onError(5);
    }
    return null;
  }

  /**
   * Reads the saved list and meta on a background thread and reports them with isLocal true and
   * code 0. If either is missing, the callback gets onError(5); cancellation gives onError(7). No
   * network request is made and no activeKeys entry is used.
   */
  public AsyncTask asyncRefreshBookInfoFromDb(final String bookId, final ResultCallback<Book.BookInfo> callback)
  {
    if (StringUtils.isEmpty(bookId)) {
      return null;
    }
    AsyncTask task = new AsyncTask()
    {
      protected Book.BookInfo loadFromDatabase(Object... params)
      {
        Book.ChapterList chapterList = BookGetter.this.database.getSavedChapterList(bookId);
        DBBookMeta bookMeta = BookGetter.this.database.getBookMeta(bookId);
        Book.BookInfo bookInfo = null;
        // Unlike loadBookInfoWithFallback, an empty but non-null saved list still counts as found
        // here.
        if ((chapterList != null) && (bookMeta != null)) {
          bookInfo = new Book.BookInfo();
          bookInfo.mBookMeta = bookMeta;
          bookInfo.mChapterList = chapterList;
        }
        return bookInfo;
      }

      protected void deliverInfo(Book.BookInfo bookInfo)
      {
        if (bookInfo != null) {
          callback.onSuccess(bookInfo, true, 0);
        } else {
          callback.onError(5);
        }
      }

      @Override
      protected void onCancelled()
      {
        callback.onError(7);
      }

      @Override
      protected Object doInBackground(Object[] params) {
        return loadFromDatabase(params);
      }

      @Override
      protected void onPostExecute(Object result) { deliverInfo((Book.BookInfo)result); }
    };
    TaskUtils.executeTask(task);
    return task;
  }

  /**
   * Uses the eight-slot chapter-list URL and a 5-second cache. The given bookInfo serves as
   * the loader's cached value.
   */
  public AsyncTask asyncFetchChapterListForRecord(DBReadRecord record, Book.BookInfo bookInfo, ResultCallback<Book.BookInfo> callback)
  {
    if (record == null) {
      return null;
    }
    String lastChapterURLId = "";
    String lastChapterIndex = "";
    String site = "";
    if (bookInfo != null) {
      if (!bookInfo.isChapterListEmpty()) {
        lastChapterURLId = bookInfo.mChapterList.getLastChapterURLId();
        lastChapterIndex = bookInfo.mChapterList.getLastChapterIndex();
      }
      if (bookInfo.mBookMeta != null) {
        site = bookInfo.mBookMeta.getSiteSite();
      }
    }
    String url;
    try
    {
      // Unlike the ten-slot URL, the current chapter index goes in as an Integer, and the site
      // fills the fourth and seventh slots.
      url = UrlConfigManager.getInstance().formatEncodedUrl("CHAPTERLISTURL", new Object[] { record.getId(), Integer.valueOf(record.getCidx()), URLEncoder.encode(record.getCname(), "UTF-8"), site, lastChapterURLId, lastChapterIndex, site, "" });
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      callback.onError(5);
      return null;
    }
    // The task checks the given bookInfo's age against the 5-second lifetime; a null bookInfo
    // always leads to a download into a new instance.
    ChapterListLoadTask task = new ChapterListLoadTask(this, callback, url, Book.BookInfo.class.getName(), 5, bookInfo, record);
    TaskUtils.executeTask(task);
    return task;
  }

  /**
   * Overwrites the stored chapter list only when the database already has one for the book and the
   * new list is non-empty, and returns whether it wrote. This method never writes the first list
   * for a book.
   */
  public boolean saveChapterListIfNotEmpty(String bookId, Book.ChapterList chapterList)
  {
    boolean written = false;
    if (this.database.hasChapterList(bookId) && (chapterList != null) && (chapterList.size() != 0))
    {
      this.database.storeChapterList(bookId, chapterList);
      written = true;
    }
    return written;
  }

  /**
   * Same conditions as saveChapterListIfNotEmpty, but it writes through putChapterList instead of
   * storeChapterList.
   */
  public boolean cacheChapterListIfNotEmpty(String bookId, Book.ChapterList chapterList)
  {
    boolean written = false;
    if (this.database.hasChapterList(bookId) && (chapterList != null) && (chapterList.size() != 0))
    {
      this.database.putChapterList(bookId, chapterList);
      written = true;
    }
    return written;
  }

  /**
   * chapterIndex is not used. Content is cached for 31536000 seconds (365 × 86400, one year). This URL
   * is built with formatUrl, not formatEncodedUrl.
   */
  public AsyncTask asyncGetChapterContent(String bookId, String chapterId, int chapterIndex, ResultCallback<Book.ChapterContent> callback) {
    String url = UrlConfigManager.getInstance().formatUrl("CHAPTERCONTENTURL", new Object[] { bookId, chapterId });
    CachedChapterLoadTask task = new CachedChapterLoadTask(this, callback, url, 31536000, bookId, chapterId);
    TaskUtils.executeTask(task);
    return task;
  }

  /**
   * The argument order is chapter id first, the reverse of deleteChapter.
   */
  public boolean isChapterCached(String chapterId, String bookId) {
    return this.database.isChapterCached(chapterId, bookId);
  }

  public boolean deleteChapter(String bookId, String chapterId) {
    return this.database.deleteChapter(bookId, chapterId);
  }

  public boolean isBookStored(String bookId) {
    return this.database.isBookStored(bookId);
  }

  /**
   * Takes chapter id before book id, as saveChapterText does.
   */
  public void saveChapterContent(String chapterId, String bookId, Book.ChapterContent content) {
    this.database.cacheChapterContent(chapterId, bookId, content);
  }

  public void saveChapterText(String chapterId, String bookId, String text) {
    this.database.saveChapterText(chapterId, bookId, text);
  }

  /**
   * Runs on a background thread and returns before it finishes: it removes the book's download job
   * first, then deletes the book's database rows.
   */
  public void deleteBook(final String bookId)
  {
    TaskUtils.runInBackground(new Runnable()
    {
      @Override
      public void run() {
        CacheController.getInstance().deleteJob(bookId);
        BookGetter.this.database.deleteBook(bookId);
      }
    });
  }

  /**
   * Makes the same database.deleteBook call as deleteBook, but synchronously on the calling thread
   * and without removing the download job.
   */
  public void clearBookCache(String bookId) {
    this.database.deleteBook(bookId);
  }

  /**
   * Calls database.clearBookCache, then turns the shelf record's local mode off and sets its cache
   * status to 0. A shelf record must exist for bookId, because the record is used directly.
   */
  public void resetBookLocalState(String bookId) {
    this.database.clearBookCache(bookId);
    DBReadRecord record = BookshelfController.getInstance().getRecord(bookId);
    record.updateLocalMode(false);
    record.updateCacheStatus(0);
  }

  public int getChapterCacheStatus(String bookId, String chapterId) {
    return this.database.getChapterCacheStatus(bookId, chapterId);
  }

  public int getChapterCount(String bookId, String sid) {
    return this.database.getChapterCount(bookId, sid);
  }

  /**
   * url is both the download address and the in-flight key. skipContentCache skips the
   * content cache. forceRefresh skips every local lookup and forces a download.
   */
  public AsyncTask asyncDownloadChapterContent(final String bookId, final String chapterId, final String url, final boolean skipContentCache, final boolean forceRefresh, final BookInfoCallback callback)
  {
    AsyncTask task = new AsyncTask()
    {
      // cached means the returned text did not come from this task's download; fresh becomes false
      // only when the parsed-content cache supplied the text.
      boolean cached = false;
      boolean fresh = true;
      // This status goes to onError: the downloader's status code after a download, 2 after an
      // exception, or 100 when another task owns the URL.
      int errorCode = 0;

      protected String fetchContent(Object[] params)
      {
        String storedText = null;
        // Lookup order is parsed chapter content, then stored chapter text, then the network.
        // forceRefresh skips both lookups, so storedText stays null.
        if (!forceRefresh) {
          if (!skipContentCache) {
            Book.ChapterContent chapterContent = BookGetter.this.database.getChapterContent(bookId, chapterId);
            if ((chapterContent != null) && (!TextUtils.isEmpty(chapterContent.mContent))) {
              this.cached = true;
              this.fresh = false;
              return chapterContent.mContent;
            }
          }
          // storedText is kept as the fallback. When it is empty, the failure paths below return
          // it, and deliverContent turns that into onError.
          storedText = BookGetter.this.database.getChapterText(bookId, chapterId);
          if (!TextUtils.isEmpty(storedText)) {
            this.cached = true;
            return storedText;
          }
        }
        // Claims the URL. If another task already holds it, this returns the fallback with code
        // 100, so the callback gets onError(100) instead of a second download starting.
        synchronized (BookGetter.this.activeKeys) {
          if (BookGetter.this.activeKeys.contains(url)) {
            this.errorCode = 100;
            this.cached = true;
            return storedText;
          }
          BookGetter.this.activeKeys.add(url);
        }
        String downloaded;
        try
        {
          PageDownloader.FetchResult fetchResult = PageDownloader.fetch(url);
          downloaded = fetchResult.content;
          this.errorCode = fetchResult.statusCode;
        }
        catch (Exception e) {
          // A download that throws reports code 2; the finally block still releases the URL.
          this.errorCode = 2;
          this.cached = true;
          return storedText;
        }
        finally
        {
          // The release runs on every path, including after the exception above, so a later call
          // can download the same URL again.
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(url);
          }
        }
        if (!TextUtils.isEmpty(downloaded)) {
          // Only non-empty downloads are stored, and they are returned with cached false.
          BookGetter.this.database.storeChapterText(chapterId, bookId, downloaded);
          return downloaded;
        }
        this.cached = true;
        return storedText;
      }

      @Override
      protected void onCancelled() {
        callback.onError(7);
      }

      @Override
      protected void onProgressUpdate(Object[] values) {
        deliverProgress((Integer[]) values);
      }

      // Only the first progress value is forwarded.
      protected void deliverProgress(Integer... progress) {
        if ((progress != null) && (progress.length > 0)) {
          callback.onProgress(progress[0].intValue());
        }
      }

      protected void deliverContent(String content) {
        // Empty text, which every failure path above produces, goes to onError with the recorded
        // code. Example: a forced refresh whose download throws gives onError(2).
        if (TextUtils.isEmpty(content)) {
          callback.onError(this.errorCode);
        }
        else if ((this.cached) && (content.startsWith("ErrCode="))) {
          try {
            int parseInt = Integer.parseInt(content.substring("ErrCode=".length(), "ErrCode=".length() + 3));
            callback.onError(parseInt);
          } catch (Exception e) {
            // an unreadable error code is reported as a parse failure
            callback.onError(4);
          }
        }
        else
          callback.onSuccess(content, this.cached, this.fresh);
      }

      @Override
      protected Object doInBackground(Object[] params)
      {
        return fetchContent(params);
      }

      @Override
      protected void onPostExecute(Object result) {
        deliverContent((String)result);
      }
    };
    TaskUtils.executeTask(task);
    return task;
  }

  /**
   * Maps the reply's errno to this class's codes: 0 stays 0, 14 to 18 give 2, any other value
   * gives 3 (a missing errno reads as -1, so it also gives 3), and a null object gives 2. Example:
   * errno 16 gives 2, errno 20 gives 3.
   */
  private int parseErrorCode(JSONObject json)
  {
    int code = 2;
    if (json != null) {
      int errno = json.optInt("errno", -1);
      if (errno != 0) {
        if ((errno < 14) || (errno > 18)) {
          code = 3;
        }
      } else {
        code = 0;
      }
    }
    return code;
  }

  /**
   * Concatenates the parts with no separator, and a null part is appended as the text null; an
   * empty array returns null. Example: ChapterList, 42, s1 gives ChapterList42s1.
   */
  private String joinObjects(Object[] parts)
  {
    int count = parts.length;
    String joined = null;
    if (count == 0) {
      return joined;
    }
    StringBuilder builder = new StringBuilder();
    for (int j = 0; j < parts.length; j++) {
      builder.append(parts[j]);
    }
    joined = builder.toString();
    return joined;
  }

  /**
   * forceRefresh forces a network request. allowSourceSwitch allows switching to the source
   * requestedSid. requestNewest becomes the seventh URL slot as 1 or 0. The in-flight key combines
   * book id and source.
   */
  public AsyncTask asyncGetChapterList(final String bookId, final String requestedSid, final boolean forceRefresh, final boolean allowSourceSwitch, final boolean requestNewest, final ResultCallback<Book.BookInfo> callback) {
    // The key contains no URL, so this call is deduplicated only against other asyncGetChapterList
    // calls for the same book and sid, not against the URL-keyed loaders.
    final String key = joinObjects(new Object[] { "ChapterList", bookId, requestedSid });
    LogUtils.Logger.debug("BookGetter", "asyncGetChapterLis bid:" + key);
    AsyncTask task = new AsyncTask()
    {
      // Stays 0 on a cache hit or a successful merge. It becomes 1 for an empty response, 2 for an
      // unparsable reply or a nonzero errno, 303 for an empty list from the server, 100 for a
      // duplicate, 7 on cancel, and 5 when onSuccess throws.
      private int resultCode;
      // True whenever the returned info is the database copy, including the failure paths that
      // fall back to it.
      private boolean fromCache = false;

      protected Book.BookInfo loadChapterList(Object[] params) {
        Book.BookInfo bookInfo = new Book.BookInfo();
        bookInfo.mBookMeta = BookGetter.this.database.getBookMeta(bookId);
        // The stored list is used only when meta exists and the list has entries; otherwise
        // mChapterList keeps whatever a new BookInfo starts with.
        if (bookInfo.mBookMeta != null) {
          Book.ChapterList chapterList = BookGetter.this.database.getChapterList(bookId);
          if ((chapterList != null) && (chapterList.size() > 0)) {
            bookInfo.mChapterList = chapterList;
          }
        }
        // A cache hit needs no forced refresh, a non-empty stored list, and either no requested
        // sid or a list that already belongs to that sid. Example: with stored sid s1, a request
        // for s1 hits and a request for s2 falls through.
        if ((!bookInfo.isChapterListEmpty()) && (!forceRefresh)) {
          if (TextUtils.isEmpty(requestedSid)) {
            fromCache = true;
            LogUtils.Logger.info("BookGetter", "hit cache");
            return bookInfo;
          }
          String sid = bookInfo.mChapterList.getSid();
          if ((sid != null) && (sid.equals(requestedSid))) {
            fromCache = true;
            LogUtils.Logger.info("BookGetter", "hit cache");
            return bookInfo;
          }
        }
        // A list of another source is dropped
        if ((allowSourceSwitch) && (!TextUtils.isEmpty(requestedSid)) && (!bookInfo.isChapterListEmpty())) {
          String sid = bookInfo.mChapterList.getSid();
          if ((sid != null) && (!sid.equals(requestedSid))) {
            bookInfo.mChapterList = new Book.ChapterList();
          }
        }
        // The key is claimed only after the cache checks, so a cache hit never adds it; a
        // duplicate returns null with code 100.
        synchronized (BookGetter.this.activeKeys) {
          if (BookGetter.this.activeKeys.contains(key)) {
            LogUtils.Logger.debug("BookGetter", "already call:" + key);
            this.resultCode = 100;
            return null;
          }
          BookGetter.this.activeKeys.add(key);
        }
        // A shelf record must exist for bookId; its chapter index and name go into the request.
        DBReadRecord record = BookshelfController.getInstance().getRecord(bookId);
        String response = BookGetter.this.buildChapterListUrl(bookId, requestedSid, record.getCidx(), record.getCname(), bookInfo, allowSourceSwitch, requestNewest);
        // Both failure branches keep the database copy as the result and mark it fromCache, so the
        // caller still gets onSuccess, with code 1 or 2.
        if (TextUtils.isEmpty(response)) {
          this.resultCode = 1;
          fromCache = true;
        } else {
          Book.BookInfo parsedInfo = BookGetter.this.parseAndSaveBookInfo(bookId, response, bookInfo);
          if (parsedInfo == null) {
            this.resultCode = 2;
            fromCache = true;
          } else {
            // An empty list from the server also deletes the stored list; the result is still
            // delivered through onSuccess with code 303.
            if (parsedInfo.isChapterListEmpty()) {
              BookGetter.this.database.deleteChapterList(bookId);
              this.resultCode = 303;
            }
            bookInfo = parsedInfo;
          }
        }
        return bookInfo;
      }

      protected void deliverInfo(Book.BookInfo bookInfo) {
        // A task that hit 100 never added the key, so it must not remove the owner's entry.
        if (this.resultCode != 100) {
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(key);
          }
        }
        // loadChapterList returns null only in the duplicate case, so this error always carries
        // 100.
        if (bookInfo == null) {
          callback.onError(this.resultCode);
        } else {
          try {
            // An exception thrown by the callback itself is turned into onError(5).
            callback.onSuccess(bookInfo, this.fromCache, this.resultCode);
          } catch (Exception e) {
            this.resultCode = 5;
            LogUtils.Logger.warn("BookGetter", e.toString());
            callback.onError(this.resultCode);
          }
        }
      }

      @Override
      protected void onCancelled()
      {
        if (this.resultCode != 100) {
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(key);
          }
        }
        this.resultCode = 7;
        callback.onError(this.resultCode);
      }

      @Override
      protected Object doInBackground(Object[] params) {
        return loadChapterList(params);
      }

      @Override
      protected void onPostExecute(Object result) {
        deliverInfo((Book.BookInfo)result);
      }
    };
    TaskUtils.executeTask(task);
    return task;
  }

  /**
   * Merges the response into bookInfo in place, and saves only when errno is 0. It returns null
   * when the response does not parse or errno is not 0.
   */
  private Book.BookInfo parseAndSaveBookInfo(String bookId, String response, Book.BookInfo bookInfo)
  {
    // A null response skips parsing and returns bookInfo unchanged; asyncGetChapterList calls this
    // only with a non-empty response.
    if (response != null) {
      try
      {
        JSONObject json = new JSONObject(response);
        if (parseErrorCode(json) == 0) {
          if (bookInfo.loadJsonWithNewData(json))
          {
            DBReadRecord record = BookshelfController.getInstance().getRecord(bookId);
            if (BookshelfController.getInstance().isCachedRecord(record))
            {
              // The record's cache info is reset only when loadJsonWithNewData reports new data
              // and the record is cached.
              record.resetCacheInfoAndSave();
            }
          }
          // Meta and list are saved whether or not loadJsonWithNewData reported new data.
          this.database.saveBookMeta(bookId, bookInfo.mBookMeta);
          this.database.storeChapterList(bookId, bookInfo.mChapterList);
        } else {
          return null;
        }
      }
      catch (Exception e)
      {
        LogUtils.Logger.info("BookGetter", e);
        return null;
      }
    }
    return bookInfo;
  }

  // Builds the chapter list request and returns the downloaded response
  private String buildChapterListUrl(String bookId, String sid, int chapterIndex, String chapterName, Book.BookInfo bookInfo, boolean allowSourceSwitch, boolean requestNewest) {
    // Without source switching, a non-empty list keeps its own sid; otherwise the requested sid is
    // used, and a null or empty one becomes an empty string. Example: list sid s1, requested s2,
    // switching off sends s1.
    if ((!allowSourceSwitch) && (!bookInfo.isChapterListEmpty())) {
      sid = bookInfo.mChapterList.getSid();
    } else if (TextUtils.isEmpty(sid)) {
      sid = "";
    }
    String lastChapterURLId = "";
    String site = "";
    String encodedTitle = "";
    String lastChapterIndex = "";
    if (!bookInfo.isChapterListEmpty()) {
      // chapterIndex is the reader's current chapter index; its title in the list takes precedence
      // over the raw record name.
      Book.ChapterMeta chapterMeta = bookInfo.mChapterList.getChapter(chapterIndex);
      if ((chapterMeta != null) && (!TextUtils.isEmpty(chapterMeta.title))) {
        try
        {
          encodedTitle = URLEncoder.encode(chapterMeta.title, "UTF-8");
        }
        catch (Exception e)
        {
          // the title stays empty
        }
      }
      // The site and last-chapter fields come only from a non-empty list; with an empty list they
      // stay empty and the record's chapter name is sent instead.
      site = bookInfo.mChapterList.getSite();
      lastChapterURLId = bookInfo.mChapterList.getLastChapterURLId();
      lastChapterIndex = bookInfo.mChapterList.getLastChapterIndex();
    } else if (!TextUtils.isEmpty(chapterName)) {
      try
      {
        encodedTitle = URLEncoder.encode(chapterName, "UTF-8");
      }
      catch (Exception e)
      {
        encodedTitle = "";
      }
    }
    // global is 0 only when meta is marked global, the list is non-empty, and sid is empty or the
    // text null; every other case sends 1. Example: a global book whose stored list has sid null
    // sends 0.
    int global = (bookInfo.mBookMeta != null) && (bookInfo.mBookMeta.getIsGlobal()) && (!bookInfo.isChapterListEmpty())
        && ((TextUtils.isEmpty(sid)) || ("null".equals(sid))) ? 0 : 1;
    // Slots: book id, chapter index, encoded title, site, last chapter URL id, last chapter index,
    // newest flag, empty, sid, global flag.
    return HttpUtils.getQuietly(UrlConfigManager.getInstance().formatEncodedUrl("WAP_CHAPTER_LIST_URL",
        new Object[] { bookId, String.valueOf(chapterIndex), encodedTitle, site, lastChapterURLId, lastChapterIndex,
            Integer.valueOf(requestNewest ? 1 : 0), "", sid, Integer.valueOf(global) }));
  }

  /**
   * resultCode carries the task's status even on success. Example: a loader that gets an empty
   * response but holds a cached value calls onSuccess with resultCode 1.
   */
  public interface ResultCallback<T>
  {
    void onSuccess(T result, boolean isLocal, int resultCode);

    void onError(int resultCode);
  }

  /**
   * Used by asyncDownloadChapterContent for raw chapter text; isFresh is false only when the
   * parsed-content cache supplied the text.
   */
  public abstract interface BookInfoCallback
  {
    public abstract void onError(int resultCode);

    public abstract void onSuccess(String text, boolean isLocal, boolean isFresh);

    public abstract void onProgress(int progress);
  }

  /**
   * Loads one chapter's content. Both doInBackground and loadInBackground are replaced by
   * loadContent, so the base class's lifetime check and parseResponse are not used here.
   * Subclasses supply getCachedContent and processContent.
   */
  class ChapterContentLoader extends BookGetter.BookInterfaceLoader<Book.ChapterContent>
  {

    /**
     * This hook runs on each successfully downloaded chapter; the default returns it unchanged.
     */
    protected Book.ChapterContent processContent(Book.ChapterContent content)
    {
      return content;
    }

    public ChapterContentLoader(BookGetter.ResultCallback<Book.ChapterContent> resultCallback, String chapterUrl, int cacheLifetime)
    {
      super(resultCallback, chapterUrl, Book.ChapterContent.class.getName(), cacheLifetime);
    }

    /**
     * With the default of no cache, every call downloads.
     */
    protected Book.ChapterContent getCachedContent()
    {
      return null;
    }

    protected final Book.ChapterContent loadContent(Object... params) {
      String chapterUrl = this.url;
      Book.ChapterContent content = getCachedContent();
      // A cached copy counts only if it is under one year old and its text is longer than 5
      // characters; otherwise it is kept as the fallback.
      if ((content != null) && (!content.isExpired(31536000)) && (!StringUtils.isEmpty(content.mContent)) && (content.mContent.length() > 5)) {
        LogUtils.Logger.info("BookGetter", "Hit chapter content cache, url=" + chapterUrl);
      }
      else
      {
        // duplicate is 1 when another task already holds this URL; then no download happens and
        // the cached copy, which may be null, is returned.
        int duplicate;
        synchronized (BookGetter.this.activeKeys) {
          if (BookGetter.this.activeKeys.contains(this.url)) {
            LogUtils.Logger.debug("BookGetter", "already call:" + this.url);
            duplicate = 1;
          }
          else
          {
            BookGetter.this.activeKeys.add(this.url);
            duplicate = 0;
          }
        }
        if (duplicate == 0)
        {
          Book.ChapterContent downloadedContent = downloadChapterContent(chapterUrl);
          // isLocal goes false only after a successful download; a failed download returns the
          // older cached copy and leaves isLocal true.
          if (downloadedContent != null)
            this.isLocal = false;
          else {
            downloadedContent = content;
          }
          synchronized (BookGetter.this.activeKeys) {
            BookGetter.this.activeKeys.remove(this.url);
            content = downloadedContent;
          }
        }
      }
      return content;
    }

    /**
     * Expects errno 0 and a data object whose err_code is 0, then parses the first element of
     * data.chapter. It sets errorCode to 1 for a null response; to 2 for a bad errno, missing
     * data, an err_code of 14 to 18, or any exception; and to 3 for any other err_code. Every
     * outcome reports a statistics event.
     */
    private Book.ChapterContent downloadChapterContent(String chapterUrl)
    {
      Book.ChapterContent result = null;
      LogUtils.Logger.info("BookGetter", "Downloading chapter content, url=" + chapterUrl);
      try {
        String response = HttpUtils.getQuietly(chapterUrl);
        if (response == null) {
          LogUtils.Logger.warn("BookGetter", "get fail:" + chapterUrl);
          com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", "data==null", 1);
          this.errorCode = 1;
        }
        else {
          Book.ChapterContent parsedContent = new Book.ChapterContent();
          JSONObject json = new JSONObject(response);
          JSONObject dataJson = json.optJSONObject("data");
          if ((json.optInt("errno", 1) != 0) || (dataJson == null))
          {
            this.errorCode = 2;
            com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", "err", 1);
          }
          else {
            // err_code is read from inside data here, whereas BookInterfaceLoader.parseResponse
            // reads it from the top level.
            int errCode = dataJson.optInt("err_code");
            if (errCode != 0)
              if ((errCode <= 18) && (errCode >= 14))
              {
                this.errorCode = 2;
                com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", "err", 1);
              }
              else {
                this.errorCode = 3;
                com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", "fatal", 1);
              }
            else {
              JSONArray chapters = dataJson.getJSONArray("chapter");
              parsedContent.loadJson(chapters.getJSONObject(0));
              // processContent runs before the result is returned, so a subclass override can
              // persist the chapter at this point.
              processContent(parsedContent);
              com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun002");
              result = parsedContent;
            }
          }
        }
      } catch (Exception e) {
        LogUtils.Logger.warn(getClass().getSimpleName(), e.toString());
        this.errorCode = 2;
        com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), "huancun001", e.getMessage(), 1);
        result = null;
      }
      return result;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      return loadContent(params);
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
   * The shared AsyncTask flow for loading one BookInterface value from a URL. It takes the
   * subclass's cached value and returns it while it is younger than cacheSeconds. Otherwise it
   * claims the URL in activeKeys, downloads, parses, passes the value through processLoaded and
   * reports through the callback. errorCode and isLocal are set during the background step and
   * read when delivering.
   */
  class BookInterfaceLoader<T extends Book.BookInterface> extends AsyncTask
  {
    protected ResultCallback<T> callback = null;
    /**
     * The fully qualified name used to create a new value by reflection when there is no cached
     * one; that class needs an accessible no-argument constructor.
     */
    protected String className = null;
    protected int cacheSeconds = 0;
    protected String url = null;
    protected int errorCode = 0;
    /**
     * Stays true unless a non-empty response was downloaded.
     */
    protected boolean isLocal = true;

    public BookInterfaceLoader(ResultCallback<T> resultCallback, String requestUrl, String valueClassName, int cacheLifetime)
    {
      this.callback = resultCallback;
      this.className = valueClassName;
      this.cacheSeconds = cacheLifetime;
      this.url = requestUrl;
    }

    /**
     * The default has no cache; subclasses override this.
     */
    protected T getCachedValue()
    {
      return null;
    }

    /**
     * Parses into the cached object when there is one, which updates it in place; otherwise it
     * parses into a new instance. It needs errno 0 and a data object. A top-level err_code of 14
     * to 18 gives 2, any other nonzero err_code gives 3, errno 100 gives 8, any other errno or
     * missing data gives 2, and a JSON failure gives 4; each of these returns null.
     */
    @SuppressWarnings("unchecked")
    protected T parseResponse(T bi, String response)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
      T result = bi;
      if (bi == null)
      {
        result = (T) Class.forName(this.className).newInstance();
      }

      try
      {
        JSONObject json = new JSONObject(response);
        if ((json.optInt("errno", 1) == 0) && (json.optJSONObject("data") != null)) {
          int errCode = json.optInt("err_code", 0);
          if (errCode != 0) {
            result = null;
            if ((errCode >= 14) && (errCode <= 18))
              this.errorCode = 2;
            else {
              this.errorCode = 3;
            }
          } else {
            result.loadJson(json);
          }
        } else {
          if (json.optInt("errno", 1) == 100)
            this.errorCode = 8;
          else {
            this.errorCode = 2;
          }
          result = null;
        }
      } catch (Exception e) {
        this.errorCode = 4;
        result = null;
      }
      return result;
    }

    /**
     * Runs on the background thread and returns the value to deliver, or null so that errorCode is
     * reported instead.
     */
    protected T loadInBackground(Object... params)
    {
      LogUtils.Logger.info("BookGetter", "doInBackground, url=" + this.url);
      T bi = getCachedValue();
      // Records whether this task added the URL, so the finally block removes only a key this task
      // owns.
      boolean claimed = false;
      try
      {
        // A cached value that has not expired is returned unchanged, with isLocal still true.
        if ((bi != null) && (!bi.isExpired(this.cacheSeconds)))
        {
          LogUtils.Logger.debug("BookGetter", "hit cache:" + this.url);
          return bi;
        }
        synchronized (BookGetter.this.activeKeys) {
          if (BookGetter.this.activeKeys.contains(this.url)) {
            LogUtils.Logger.debug("BookGetter", "already call:" + this.url);
            // Another task is loading the same URL; code 100 also tells onCancelled to leave that
            // task's key in place.
            this.errorCode = 100;
            return null;
          }
          BookGetter.this.activeKeys.add(this.url);
          claimed = true;
        }
        String response = HttpUtils.getQuietly(this.url);
        LogUtils.Logger.warn("BookGetter", "get from:" + this.url + " ,data_size:" + ((response != null) ? response.length() : 0));
        // On an empty reply this returns the cached value, possibly expired or null, with code 1;
        // a non-null one reaches onSuccess with resultCode 1.
        if (StringUtils.isEmpty(response))
        {
          LogUtils.Logger.warn("BookGetter", "get fail:" + this.url);
          this.errorCode = 1;
          return bi;
        }
        this.isLocal = false;
        T parsed = parseResponse(bi, response);
        LogUtils.Logger.verbose("BookGetter", "load data:" + this.url);
        // A parse error discards the cached value as well and reports the code set in
        // parseResponse.
        if (parsed == null)
        {
          return null;
        }
        // processLoaded returns null in this class, so a subclass must override it or every
        // successful load ends in onError.
        T processed = processLoaded(parsed);
        LogUtils.Logger.verbose("BookGetter", "set cache:" + this.url);
        return processed;
      }
      catch (Exception e)
      {
        // Any other exception falls back to the cached value with code 1.
        this.errorCode = 1;
        LogUtils.Logger.info("BookGetter", e);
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
     * Does nothing once the task is cancelled, because onCancelled reports instead; an exception
     * thrown inside onSuccess becomes onError(5).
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
        } catch (Exception e) {
          this.errorCode = 5;
          LogUtils.Logger.warn(getClass().getSimpleName(), e.toString());
          this.callback.onError(this.errorCode);
        }
      }
    }

    /**
     * The hook where subclasses save or replace the parsed value.
     */
    protected T processLoaded(T bi)
    {
      return null;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      return loadInBackground(params);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result)
    {
      deliverResult((T)result);
    }

    @Override
    protected void onCancelled() {
      // Leaves the key alone after a duplicate, since the other task owns it, then reports 7.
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
