/*
 * Fetches ranking and category book lists on AsyncTasks and hands them to callbacks on the main
 * thread, with one in-memory LRU cache keyed by request URL. asyncGet and asyncGetBookCategoryList
 * parse JSON into TopListBookInfo lists through TopListInfoAsyncGet, which stores text nodes.
 * asyncGetTopCategory parses a protobuf TopListCategory through TopListCategoryAsyncTask, which
 * stores byte nodes. Each task ignores nodes of the other kind, so asyncGet and
 * asyncGetTopCategory, which build the same URL from the same arguments, overwrite each other's
 * entry.
 */
package com.zalratec.control;

import android.os.AsyncTask;

import com.zalratec.modal.CacheNode;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.cache.LimitedSizeLruMemCacher;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proto.TopListMessage;

public class TopListController {

    /**
     * Item count used when a caller passes a count of zero or less.
     */
    private static int mDefaultMaxItemCount = 6;
    private static TopListController sInstance = null;
    /**
     * Entries are sized by getSize: text length for type 1 nodes, byte length for type 2 nodes,
     * and 0 for any other type.
     */
    private LimitedSizeLruMemCacher<String, CacheNode> mCache = new LimitedSizeLruMemCacher<String, CacheNode>(10, 1) {
        protected int getSize(CacheNode data) {
            int size = 0;
            if (data.getCacheType() == 1) {
                size = data.data.length();
            } else if (data.getCacheType() == 2) {
                size = data.byteData.length;
            }
            return size;
        }
    };
    private static final String LOG_TAG = TopListController.class.getName();

    public interface Callback {
        void success(List<TopListBookInfo> topListBookInfos, int toltalCount);

        void failure(String reason);
    }

    public interface TopListCallback {
        void success(TopListMessage.TopListCategory category);

        void failure(String reason);
    }

    private TopListController() {
    }

    public static TopListController getInstance() {
        if (null == sInstance) {
            sInstance = new TopListController();
        }
        return sInstance;
    }

    /**
     * A non-positive expire becomes 86400 (60*60*24) and a non-positive count becomes 6, so
     * asyncGet(cat, 0, 0, cb, 0) asks for six items from offset 0.
     */
    public AsyncTask asyncGet(String topCategory, int start, int count, Callback callback, int expire) {
        Log.info(LOG_TAG, "asyncGet");
        TopListInfoAsyncGet task;
        if (expire <= 0) {
            expire = 60 * 60 * 24;
        }
        if (count <= 0) {
            count = mDefaultMaxItemCount;
        }
        String url = UrlConfigManager.getInstance().getFormatUrl("TOPLIST_CATEGORY_URL", topCategory, start, count);
        task = new TopListInfoAsyncGet(callback, expire);
        task.execute(url);
        return task;
    }

    /**
     * Same defaults as asyncGet; the six filter and paging values fill the BOOKLIST_CATEGORY_URL
     * template in order, and the reply goes through the same JSON task and cache.
     */
    public AsyncTask asyncGetBookCategoryList(String category, String tag, String state, String sort, int start,
                                              int count, Callback callback, int expire) {
        Log.info(LOG_TAG, "asyncGetBookCategoryList");
        TopListInfoAsyncGet task;
        if (expire <= 0) {
            expire = 60 * 60 * 24;
        }
        if (count <= 0) {
            count = mDefaultMaxItemCount;
        }
        String url = UrlConfigManager.getInstance().getFormatUrl("BOOKLIST_CATEGORY_URL", category, tag, state, sort, start, count);
        Log.info(LOG_TAG, "url:" + url);
        task = new TopListInfoAsyncGet(callback, expire);
        task.execute(url);
        return task;
    }

    /**
     * Builds the same URL as asyncGet for the same arguments, but reads the reply as protobuf
     * bytes.
     */
    public AsyncTask asyncGetTopCategory(String topCategory, int start, int count, TopListCallback callback, int expire) {
        Log.info(LOG_TAG, "asyncGetTopCategory");
        AsyncTask task;
        if (expire <= 0) {
            expire = 60 * 60 * 24;
        }
        if (count <= 0) {
            count = mDefaultMaxItemCount;
        }
        String url = UrlConfigManager.getInstance().getFormatUrl("TOPLIST_CATEGORY_URL", topCategory, start, count);
        task = new TopListCategoryAsyncTask(callback, expire);
        task.execute(url);
        return task;
    }

    private class TopListCategoryAsyncTask extends AsyncTask<Object, Object, TopListMessage.TopListCategory> {
        private TopListCallback mCallback = null;
        private int mExpire = 0;
        /**
         * Sent to the callback when no result is produced, unless a server message or exception
         * text replaces it first.
         */
        private String mErrorReason = "Unknown error";


        public TopListCategoryAsyncTask(TopListCallback callback, int expire) {
            mCallback = callback;
            mExpire = expire;
        }

        @Override
        protected TopListMessage.TopListCategory doInBackground(Object... params) {
            String url = (String) params[0];
            CacheNode cache = mCache.get(url);
            byte[] pbResult;
            TopListMessage.TopListCategory result = null;

            try {
                boolean isFromNet = false;
                // A hit needs a node that is unexpired and holds bytes; unlike the JSON task, an
                // expired node is never used as a fallback.
                if (cache != null && !cache.isExpired(mExpire) && cache.getCacheType() == 2) {
                    pbResult = cache.byteData;
                } else {
                    pbResult = HttpUtils.getByteData(url);
                    isFromNet = true;
                }

                if (pbResult != null) {
                    result = TopListMessage.TopListCategory.parseFrom(pbResult);
                    // A non-zero rescode turns a parsed reply into a failure that carries the
                    // server's msg, and such replies are not cached.
                    if (result.getRescode() != 0) {
                        mErrorReason = result.getMsg();
                        result = null;
                    } else if (isFromNet && result.getToplistsCount() > 0) {
                        mCache.put(url, new CacheNode(pbResult));
                    }
                }
            } catch (Exception e) {
                // An exception thrown by the fetch or by parseFrom comes before result is set, so
                // result stays null and the callback gets failure with this message.
                mErrorReason = e.getMessage();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(TopListMessage.TopListCategory topListCategory) {
            // The callback is optional for this task.
            if (null != mCallback) {
                if (topListCategory == null) {
                    mCallback.failure(mErrorReason);
                    Log.error("TCL", "mError:" + mErrorReason);
                } else {
                    mCallback.success(topListCategory);
                    Log.error("TCL", "success:" + topListCategory.getRescode());
                }
            }
        }
    }

    private class TopListInfoAsyncGet extends AsyncTask<String, Object, List<TopListBookInfo>> {

        private Callback mCallback = null;
        private int mExpire = 0;
        private int mTotalCount = 0;
        private String mErrorReason = "Unknown error";

        public TopListInfoAsyncGet(Callback callback, int expire) {
            mCallback = callback;
            mExpire = expire;
        }

        @Override
        protected List<TopListBookInfo> doInBackground(String... params) {
            Log.info(LOG_TAG, "doInBackground:" + params[0]);
            String url = params[0];

            String content = null;
            boolean isNew = false;
            CacheNode cache = mCache.get(url);
            // A byte node stored by the protobuf task counts as no cache.
            if (cache != null && cache.getCacheType() != 1) {
                cache = null;
            }
            if (cache == null || cache.isExpired(mExpire)) {//no valid cache
                try {
                    content = HttpUtils.getString(url);
                } catch (Exception e) {
                    Log.error(LOG_TAG, "Get failed: " + e.getMessage());
                    e.printStackTrace();
                }
                if (StringUtils.isEmpty(content)) {//from network failure
                    // A failed or empty fetch falls back to an expired text node when one exists;
                    // with none, null is returned and the callback gets the default "Unknown
                    // error".
                    if (cache != null) {//use expired cache
                        content = cache.data;
                    } else {//nothing to do
                        return null;
                    }
                } else {
                    isNew = true;
                }
            } else {//use cache
                content = cache.data;
            }

            List<TopListBookInfo> result = null;
            try {
                JSONObject jsonObject = new JSONObject(content);
                JSONArray dataArray = jsonObject.getJSONArray("data");// 相关数据
                // data and total are read before the list is created, so if either key is missing,
                // result stays null and failure is reported.
                mTotalCount = jsonObject.getInt("total");// 总数量

                result = new ArrayList<TopListBookInfo>();
                // A JSONException while reading items leaves the items read so far in result, and
                // they are delivered through success.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObject = dataArray.getJSONObject(i);
                    TopListBookInfo bookInfo = new TopListBookInfo();
                    bookInfo.loadJson(dataObject);
                    result.add(bookInfo);
                }
                // 只缓存非空结果, and only freshly fetched ones
                if (isNew && !result.isEmpty()) {
                    mCache.put(url, new CacheNode(content));
                }
            } catch (JSONException e) {
                mErrorReason = e.getMessage();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<TopListBookInfo> topListBookInfos) {
            // mCallback is used without a null check, so this task needs a non-null callback.
            if (null == topListBookInfos) {
                mCallback.failure(mErrorReason);
            } else {
                Log.info(LOG_TAG, "onPostExecute, resultSize:" + topListBookInfos.size() + ", totalCount:" + mTotalCount);
                mCallback.success(topListBookInfos, mTotalCount);
            }
        }

    }

}
