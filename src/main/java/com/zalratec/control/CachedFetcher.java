/*
 * Runs HTTP GETs on AsyncTask and keeps response bodies in an LRU cache keyed by URL with the
 * encode_id part removed. fetchAsync looks up the cache on the background thread and fetches again
 * on a miss or expiry. It then lets the caller's ResultCallback convert the body. On the UI thread
 * it reports onSuccess for a non-null result and onError with the recorded error type otherwise.
 */
package com.zalratec.control;

import android.os.AsyncTask;

import com.zalratec.modal.CacheNode;
import com.zalratec.util.HttpUtils;
import com.utils.log.Log.LogUtils;
import com.utils.cache.LruCache;

/**
 * 对系统的AsyncTask进行封装
 * 
 */
public class CachedFetcher {
    private static CachedFetcher instance;
    private static final String TAG = CachedFetcher.class.getName();
    /**
     * 网络数据缓存
     */
    private LruCache<String, CacheNode> cache = new LruCache<String, CacheNode>(20, 1) {
        @Override
        protected int sizeOf(final CacheNode value) {
            return value.data.length();
        }
    };

    /**
     * 去掉URL中的encode_id参数，作为缓存的键
     */
    private String stripEncodeId(final String url) {
        // Everything from the first "&encode_id" onward is dropped, including any later
        // parameters. For example, "a?x=1&encode_id=9&y=2" becomes "a?x=1". A match at index 0
        // leaves the URL unchanged.
        final int idx = url.indexOf("&encode_id");
        if (idx > 0) {
            return url.substring(0, idx);
        }
        return url;
    }

    public static CachedFetcher getInstance() {
        if (instance == null) {
            instance = new CachedFetcher();
        }
        return instance;
    }

    private CachedFetcher() {
    }

    /**
     * Uses the same stripped key as fetchAsync, so removing any URL variant clears the shared
     * entry.
     */
    public void remove(final String url) {
        if (this.cache != null) {
            this.cache.remove(this.stripEncodeId(url));
        }
    }

    /**
     * 使用http get方式返回结果
     * 
     * @param urlAddr
     *            URL
     * @param cb
     *            回调，对返回结果做转换
     * @param expire
     *            缓存有效期，0时使用86400
     * @return 运行的任务，可能中间会有数据缓存的内容
     */
    public <E> AsyncTask fetchAsync(
            final String urlAddr,
            final ResultCallback<E> cb,
            int expire) {
        LogUtils.Logger.debug(TAG, "asyncGet: " + urlAddr);
        if (expire == 0) {
            expire = 86400;
        }
        final int _expire = expire;
        final AsyncTask task = new AsyncTask<String, Object, E>() {

            // Stays "unknown" when the body was read but convert returned null.
            protected String errorType = "unknown";

            @Override
            protected E doInBackground(String... arg0) {
                return this.fetch(arg0);
            }

            protected E fetch(String... urlAddrs) {
                final String url = urlAddrs[0];
                String data = null;
                try {
                    CacheNode cached = CachedFetcher.this.cache.get((CachedFetcher.this.stripEncodeId(url)));
                    if (cached == null || cached.isExpired(_expire)) {
                        data = HttpUtils.getQuietly(url);
                        // Failed requests are never cached. convert gets null and onError reports
                        // "neterr".
                        if (data == null) {
                            this.errorType = "neterr";
                            return cb.convert(null);
                        }
                        CachedFetcher.this.cache.put((CachedFetcher.this.stripEncodeId(url)), new CacheNode(data));
                    } else {
                        data = cached.data;
                    }
                } catch (Exception e) {
                    this.errorType = "servererr";
                }
                LogUtils.Logger.debug(CachedFetcher.TAG, "asyncGet net finish");
                return cb.convert(data);
            }

            @Override
            protected void onPostExecute(E result) {
                if (result == null) {
                    cb.onError(this.errorType);
                } else {
                    cb.onSuccess(result);
                }
            }
        };
        task.execute(new String[]{urlAddr});
        return task;
    }

    public interface ResultCallback<E> {
        void onSuccess(E result);
        void onError(String errorType);
        E convert(String response);
    }

    /**
     * convert returns the body unchanged, and onSuccess casts it to String and forwards it to
     * onResult. Subclasses still implement onError.
     */
    public static abstract class StringCallback implements ResultCallback {

        @Override
        public void onSuccess(Object o) {
            this.onResult((String) o);
        }

        @Override
        public Object convert(String s) {
            return this.passThrough(s);
        }

        public final String passThrough(String s) {
            return s;
        }

        public abstract void onResult(String v);
    }
}
