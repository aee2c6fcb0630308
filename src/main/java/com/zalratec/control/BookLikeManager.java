/*
 * Keeps a liked flag for each book in the local user-behavior table through ORMLite and reports
 * each new like to the server. Every lookup takes a database helper from getDao and releases it in
 * a finally block, so each acquisition is paired with one release.
 */
package com.zalratec.control;

import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.modal.DBUserBehavior;
import com.zalratec.util.HttpUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

/**
 * 记录用户喜欢的书籍，并提交到服务器
 *
 */
public class BookLikeManager {

  /**
   * 查看是否喜欢该书籍
   * @param bookId
   * @return
   */
  public static boolean isLiked (String bookId) {
    if (TextUtils.isEmpty(bookId)) {
      // An empty id reports true, so callers see the book as liked; setLiked skips empty ids
      // entirely.
      return true; // if bookId is empty, return true
    }
    boolean rc = false;
    DBUserBehavior behavior;
    try {
      behavior = getDao().queryForId(bookId);
    } finally {
      OpenHelperManager.releaseHelper();
    }

    if (null != behavior) {
      rc = behavior.isLiked();
    }
    return rc;
  }

  /**
   * 设置为喜欢该书籍
   * @param bookId
   */
  public static void setLiked (final String bookId) {
    if (!TextUtils.isEmpty(bookId)) {
      DBUserBehavior behavior;
      try {
        behavior = getDao().queryForId(bookId);
      } finally {
        OpenHelperManager.releaseHelper();
      }
      // Only a change from no row, or from a row not yet liked, writes to the database and sends a
      // request; calling this again on a liked book does nothing.
      if (null == behavior || !behavior.isLiked()) {
        if (null == behavior) {
          behavior = new DBUserBehavior(bookId);
          behavior.setIsLiked(true);
          behavior.save();
        } else {
          behavior.updateIsLiked(true);
        }
        // 访问接口，提交到服务器
        TaskUtils.runInBackground(new Runnable() {
          @Override
          public void run() {
            // Runs on a background thread after the local flag has already been saved, and the
            // response is not used.
            String url = UrlConfigManager.getInstance().formatEncodedUrl("LIKE_BOOK", bookId);
            HttpUtils.getQuietly(url);
          }
        });
      }
    }
  }

  /**
   * Each call takes a helper reference from OpenHelperManager, so every caller must call
   * releaseHelper once afterwards, as both public methods do in finally.
   */
  private static RuntimeExceptionDao<DBUserBehavior, String> getDao() {
    DataBaseHelper openHelper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(),
        DataBaseHelper.class);
    return openHelper.getUserBehaviorDao();
  }

}
