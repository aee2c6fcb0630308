/*
 * Fetches text from a URL on an Android AsyncTask, serving fresh copies from a shared LRU memory
 * cache keyed by URL. The caller's callback parses the string on the background thread. Its
 * success or failure then runs on the main thread, chosen by whether parse returned null. remove
 * drops one cached URL so the next request goes to the network.
 */
package com.zalratec.control;

import android.os.AsyncTask;

import com.zalratec.modal.CacheNode;
import com.zalratec.util.HttpUtils;
import com.utils.cache.LimitedSizeLruMemCacher;
import com.utils.log.Log;

public class ComDataGetter
{
    private static ComDataGetter sInstance;
    private static final String LOG_TAG = ComDataGetter.class.getName();

    public static interface InerCallback<E>
    {
        public void success(E data);
        public void failure(String reason);
        public E parse(String data);
    }

    public abstract static class Callback implements InerCallback<String>
    {
        @Override
        public final String parse(String data)
        {
            return data;
        }

        @Override
        public abstract void success(String data);

        @Override
        public abstract void failure(String reason);
    }

    /**
     * Cache size is weighed by the character length of each cached string.
     */
    private LimitedSizeLruMemCacher<String, CacheNode> mCache = 
            new LimitedSizeLruMemCacher<String, CacheNode>(20, 1){
        @Override
        protected int getSize(CacheNode data)
        {
            return data.data.length();
        }
    };

    /**
     * Created lazily on first call; every caller then shares this one instance and its cache.
     */
    public static ComDataGetter getInstance()
    {
        if(sInstance==null)
            sInstance = new ComDataGetter();
        return sInstance;
    }

    private ComDataGetter()
    {

    }

    public void remove(String url)
    {
        if(mCache!=null)
            mCache.remove(url);
    }

    public <E> AsyncTask asyncGet(String url, final InerCallback<E> callback, int expire)
    {
    	Log.info(LOG_TAG, "asyncGet: " + url);
        // Passing 0 selects the default of 86400 (24*60*60), which is handed to
        // CacheNode.isExpired.
        final int expire_interval = expire!=0 ? expire : 24*60*60 ;

        AsyncTask<String, Object, E> task = new AsyncTask<String, Object, E>(){

            // Reported when data ends up null without an exception, e.g. a null HTTP result.
            private String mErr = "unkown";

            @Override
            protected E doInBackground(String... params)
            {
                final String url = params[0];

                String data = null;
                try {
                    CacheNode node = mCache.get(url);
                    if(node!=null && !node.isExpired(expire_interval))
                    {
                        data = node.data;
                    }
                    else
                    {
                        // A null response is not cached, so the next call for this URL retries the
                        // network.
                        data = HttpUtils.getString(url);
                        if(data!=null)
                        {
                            mCache.put(url, new CacheNode(data));
                        }
                    }
                } catch (Exception e) {
                    // After an exception data stays null, yet parse is still called with it.
                    mErr = "net err!";
                }

                Log.error(LOG_TAG, "asyncGet net finish");

                // Callback returns the string unchanged, so a null here leads to failure.
                return callback.parse(data);
            }

            @Override
            protected void onPostExecute(E data)
            {
                if(data==null)
                {
                    callback.failure(mErr);
                }
                else
                {
                    callback.success(data);
                }
            }
        };

        task.execute(url);
        return task;
    }

}
