/*
 * Fetches, caches and posts book reviews and replies through one review URL template, and
 * remembers locally which reviews the user has voted for. Every request builds its URL in
 * getRequestUrl, which adds a check token from getTk, the current timestamp and the user id. List
 * fetches go through asyncGet, which serves results from the shared mReplies map, or downloads and
 * parses them with the caller's callback and then caches them. Publishing a reply puts the new
 * entry at the front of a cached reply list. Callbacks are called back through AsyncTask, so
 * results reach them on the main thread.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalratec.Global;
import com.zalratec.ReaderApplication;
import com.zalratec.modal.BookReview;
import com.zalratec.modal.ModelBase;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.Date;
import com.utils.Utils;
import com.utils.config.UrlConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookReviewManager {
    private static final int E_CMD_COMMENT_ADD = 2;

    private static final int E_CMD_COMMENT_QUERY_GID = 5;    //根据图书ID查话题
    private static final int E_CMD_COMMENT_QUERY_PID = 6;    //根据话题ID查回复
    private static final int E_CMD_COMMENT_QUERY_AID = 7;    //根据账号ID查话题
    private static final int E_CMD_COMMENT_VOTE = 8;

    private static final String PREFERENCE_NAME = "review-vote-info";
    /**
     * Holds one boolean per voted review, keyed by the review id as a string.
     */
    private SharedPreferences mPreference = null;

    /**
     * Cache of parsed lists keyed by strings such as "rv…", "rp…" or "jdrv…". It is read and
     * written from background tasks and from main-thread callbacks, so every access locks on the
     * map itself.
     */
    private LinkedHashMap<String, BookReviewCacheNode> mReplies = null;

    private static BookReviewManager sInstance = null;

    private BookReviewManager() {
        mPreference = ReaderApplication.getGlobalContext().getSharedPreferences(
                PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        mReplies = new LinkedHashMap<String, BookReviewCacheNode>();
    }

    /**
     * Lazily creates the single instance on first call. The constructor reads SharedPreferences
     * from the application's global context, so that context must already exist.
     */
    public static BookReviewManager getInstance() {
        if (sInstance == null) {
            sInstance = new BookReviewManager();
        }
        return sInstance;
    }

    /**
     * Builds the token from the package versionCode, the timestamp and a digest of gid followed by
     * uid. intValue keeps only the low 32 bits of the long sum, so the token is always a signed
     * int.
     */
    String getTk(int now, String gid, String uid) {
        long checkNum = 47633 + ReaderApplication.getPackageInfo().versionCode * now;
        Long tk = checkNum + Utils.digest32(gid + uid);
        return String.valueOf(tk.intValue());
    }

    /**
     * Arguments are passed to the "REVIEW_URL" template by position, so their order must match the
     * template. Note that num is passed before start.
     */
    private String getRequestUrl(int cmd, String gid, int pid, int cmid, int start, int num, String subtitle, int order, int cur_vote_val, int cur_vote_val_num, int gid_extra) {
        final int now = Date.getTimestamp();
        final String ret = UrlConfigManager.getInstance().getFormatUrl("REVIEW_URL",
                cmd,
                getTk(now, gid, Global.getUid()), now, Global.getUid(),
                gid,
                pid,
                cmid,
                num,
                start,
                subtitle,
                order,
                cur_vote_val,
                cur_vote_val_num,
                gid_extra);
        return ret;
    }

    public void clearVoteInfo() {
        // commit writes synchronously here, while addVote uses the asynchronous apply.
        SharedPreferences.Editor editor = mPreference.edit();
        editor.clear();
        editor.commit();
    }

    public boolean isVote(int reviewId) {
        // Ids never added read as false.
        return mPreference.getBoolean(String.valueOf(reviewId), false);
    }

    public void addVote(int reviewId) {
        SharedPreferences.Editor editor = mPreference.edit();
        editor.putBoolean(String.valueOf(reviewId), true);
        editor.apply();
    }

    /**
     * When force is true the cache is not read, but a fresh result is still stored under cacheKey.
     * The url parameter is handed to execute and read back from params[0].
     */
    private AsyncTask asyncGet(final String url, final String cacheKey, final InerCallback<ArrayList<BookReview>> callback, final boolean force) {
        AsyncTask<String, Object, ArrayList<BookReview>> task = new AsyncTask<String, Object, ArrayList<BookReview>>() {
            private String mErr = "unkown";

            @Override
            protected ArrayList<BookReview> doInBackground(String... params) {
                String url = params[0];
                BookReviewCacheNode cacheNode = null;
                try {
                    if (!force) {
                        synchronized (mReplies) {
                            cacheNode = mReplies.get(cacheKey);
                        }
                    }
                    // The cached node is reused only while isExpired(3600) from ModelBase is
                    // false. Otherwise the list is fetched again.
                    if (cacheNode == null
                            || cacheNode.isExpired(3600)) {
                        String data = HttpUtils.getString(url);
                        if (data != null) {
                            ArrayList<BookReview> list = callback.parse(data);
                            // A null from parse, such as a non-zero status, ends in failure with
                            // the default "unkown" message. An empty list counts as success and is
                            // cached.
                            if (list != null) {
                                cacheNode = new BookReviewCacheNode(list);
                                synchronized (mReplies) {
                                    mReplies.put(cacheKey, cacheNode);
                                }
                                return list;
                            }
                        }

                    } else {
                        synchronized (mReplies) {
                            return cacheNode.replies;
                        }
                    }
                } catch(Exception e) {
                    // Any exception, whether from the network, parsing or the callback, is
                    // reported as "net err!".
                    mErr = "net err!";
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<BookReview> data) {
                // onPostExecute runs on the main thread, so success and failure callbacks may
                // touch the UI.
                if (data == null) {
                    callback.failure(mErr);
                } else {
                    callback.success(data);
                }
            }
        };
        task.execute(url);
        return task;
    }

    public AsyncTask aysncGetBookReviewTopList(
            String gid,
            final ReviewListCallback callback) {

        // Asks for 3 entries with start -1 and order 1, cached per book under "jdrv" plus the gid.
        String url = getRequestUrl(E_CMD_COMMENT_QUERY_GID, gid, 0, 0, -1, 3, "", 1, -1, 0, 1);
        return asyncGet(
                url,
                String.format("jdrv%s", gid),
                callback,
                false);
    }

    /**
     * @param sort_mode 排序模式：0 按照添加时间 1 按照票数
     * @param filter_type 过滤类型：0 按照图书ID 1 按照发评论人ID
     * @param cur_vote_val 当前投票数值
     */
    public AsyncTask aysncGetBookReviewList(
            String gid,
            int start,
            int reqnum,
            int sort_mode,
            int filter_type,
            boolean forceupdate,
            final ReviewListCallback callback,
            int cur_vote_val,
            int cur_vote_val_num
    ) {
        String url = null;
        // Any filter_type other than 0 or 1 leaves url null.
        if (filter_type == 0){
            url = getRequestUrl(E_CMD_COMMENT_QUERY_GID, gid, 0, 0, start, reqnum, "", sort_mode, cur_vote_val, cur_vote_val_num, 0);
        }else if(filter_type == 1){
            url = getRequestUrl(E_CMD_COMMENT_QUERY_AID, gid, 0, 0, start, reqnum, "", sort_mode, cur_vote_val, cur_vote_val_num, 0);
        }
        return asyncGet(
                url,
                String.format("rv%s:%d:%d:%d", gid, start, sort_mode, filter_type),
                callback,
                forceupdate);
    }

    public AsyncTask aysncGetBookReviewReply(
            String gid,
            int topicid,
            int start,
            int reqnum,
            final ReviewListCallback callback) {
        // The topic id travels in the pid slot. For gid "42", topic 7, start 0 the cache key is
        // "rp42:7:0".
        String url = getRequestUrl(E_CMD_COMMENT_QUERY_PID, gid, topicid, 0, start, reqnum, "", 0, -1, 0, 0);
        return asyncGet(
                url,
                String.format("rp%s:%d:%d", gid, topicid, start),
                callback,
                false);
    }

    public AsyncTask aysncPublishBookReview(
            final String gid,
            final String title,
            final String content,
            final PublishCallback callback) {
        // A null cacheKey means no cached list is touched, and success receives null.
        return aysncPublishBookReview(gid, 0, title, content, callback, null);
    }

    public AsyncTask aysncPublishReviewReply(
            final String gid,
            final int topicid,
            final String content,
            final PublishCallback callback) {
        // Uses start -1 in the key, so for gid "42" and topic 7 it is "rp42:7:-1". It therefore
        // only matches a reply list that was fetched with start -1.
        return aysncPublishBookReview(gid, topicid, "", content, callback, String.format("rp%s:%d:%d", gid, topicid, -1));
    }

    private AsyncTask aysncPublishBookReview(
            final String gid,
            final int topicid,
            final String title,
            final String content,
            final PublishCallback callback,
            final String cacheKey) {
        String titleInUrl;
        try {
            // Only the title goes into the URL and so needs encoding. If UTF-8 is somehow
            // unsupported, the raw title is used.
            titleInUrl = URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            titleInUrl = title;
        }
        final String url = getRequestUrl(E_CMD_COMMENT_ADD, gid, topicid, 0, -1, 0, titleInUrl, 0, -1, 0, 0);
        AsyncTask < Object, Object, Integer > task =
                new AsyncTask < Object, Object, Integer > () {
                    @Override
                    protected Integer doInBackground(Object... objects) {
                        try {
                            Map< String, String > params = new HashMap< String, String >();
                            params.put("content", content);
                            // The content is sent as a POST form field rather than in the URL.
                            // 3000 is the timeout value passed to HttpUtils.
                            String rsp = HttpUtils.postData(url, params, 3000);

                            boolean hasFailed = false;
                            JSONObject publishRt = null;
                            if (StringUtils.isEmpty(rsp)) {
                                hasFailed = true;
                            } else {
                                publishRt = new JSONObject(rsp);
                                if (publishRt.getInt("status") != 0) {
                                    hasFailed = true;
                                }
                            }

                            // A successful response must have status 0 and a "cmid". The new id is
                            // returned, and -1 marks any failure, including exceptions.
                            return hasFailed ? -1 : publishRt.getInt("cmid");
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -1;
                        }
                    }

                    @Override
                    public void onPostExecute(Integer reviewId) {
                        // Only positive ids count as success, so a cmid of 0 is reported as
                        // "failed".
                        if (reviewId > 0) {
                            if (!StringUtils.isEmpty(cacheKey)) {
                                BookReviewCacheNode cacheNode;
                                synchronized (mReplies) {
                                    cacheNode = mReplies.get(cacheKey);
                                }
                                // Builds a local copy of the posted review from the sent fields
                                // and the current user, so it can be shown without fetching again.
                                BookReview review = new BookReview();
                                review.setTitle(title);
                                review.setReviewId(reviewId);
                                review.setContent(content);
                                review.setUserName(Global.getPersonalInfo().getUserName());
                                review.setUid(Global.getUid());

                                ArrayList<BookReview> replies = new ArrayList<BookReview>();
                                replies.add(review);

                                if (cacheNode == null
                                        ||cacheNode.isExpired(3600)) {
                                    cacheNode = new BookReviewCacheNode(replies);
                                } else {
                                    synchronized (mReplies) {
                                        // The new review goes first and the older cached entries
                                        // follow. The list is swapped under the map lock because
                                        // background tasks read cacheNode.replies.
                                        replies.addAll(cacheNode.replies);
                                        cacheNode.replies = replies;
                                    }
                                }
                                callback.success(replies);
                            } else {
                                callback.success(null);
                            }
                        } else {
                            callback.failure("failed");
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // asyncGet tasks do not override onCancelled, so only publish tasks report
                        // "cancelled".
                        callback.failure("cancelled");
                    }
                };
        task.execute();
        return task;
    }

    public void asyncVote(
            String gid,
            int reviewId) {
        // The review id is sent in the cmid slot of the URL.
        final String url = getRequestUrl(E_CMD_COMMENT_VOTE, gid, 0, reviewId, -1, 0, "", 0, -1, 0, 0);
        // The response is ignored and addVote is not called here, so callers that track votes
        // locally must call addVote themselves.
        new AsyncTask< Object, Object, String >() {
            @Override
            protected String doInBackground(Object... objects) {
                try {
                    return HttpUtils.getString(url);
                } catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }.execute();
    }

    /**
     * A non-static inner class, so each node holds a reference to the manager. The replies field
     * is public because publish replaces it directly.
     */
    private class BookReviewCacheNode extends ModelBase {
        private static final long serialVersionUID = -8879285075258021745L;
        public ArrayList<BookReview> replies = null;
        public BookReviewCacheNode(ArrayList<BookReview> replies) {
            this.replies = replies;
        }
    }

    public interface InerCallback <E> {
        /**
         * Called on the background thread inside asyncGet, while success and failure run on the
         * main thread.
         */
        E parse(String str);

        void success(E e);

        void failure(String str);
    }

    public interface PublishCallback {
        void success(ArrayList<BookReview> replies);

        void failure(String err);
    }

    public static abstract class ReviewListCallback implements InerCallback<ArrayList<BookReview>> {
        /**
         * Returns null for empty input, a non-zero status or any JSON error. A missing "records"
         * array yields an empty list, and entries whose isValid is false are dropped.
         */
        public ArrayList<BookReview> parse(String str) {
            try {
                if (StringUtils.isEmpty(str)) {
                    return null;
                }
                final JSONObject rootObj = new JSONObject(str);
                if (rootObj.getInt("status") != 0) {
                    return null;
                }

                final ArrayList<BookReview> list = new ArrayList<BookReview>();

                final JSONArray list4TopEntries = rootObj.optJSONArray("records");
                if (list4TopEntries != null) {
                    final int numGidEntries = list4TopEntries.length();
                    for (int i = 0; i < numGidEntries; i++) {
                        final BookReview entry = new BookReview(list4TopEntries.optJSONObject(i));
                        if (entry.isValid()) {
                            list.add(entry);
                        }
                    }
                }

                return list;
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
