/*
 * Loads ranking book lists, category book lists and ranking sub-categories over HTTP on
 * AsyncTasks, and delivers the results to callbacks in onPostExecute. All tasks share one
 * in-memory LRU cache keyed by request URL: book lists are stored as JSON text (cache type 1) and
 * categories as protobuf bytes (cache type 2). A task reuses a cached entry unless it is missing,
 * expired for the given max age, or of the other type. Fresh results are cached only when they are
 * non-empty.
 */
package com.zalratec.control;

import android.os.AsyncTask;

import com.zalratec.modal.CacheNode;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import proto.TopListMessage.TopListCategory;

public class TopListLoader {
    private static final String TAG = TopListLoader.class.getName();

    private static TopListLoader instance;

    /**
     * Used whenever a caller passes a page size of zero or less.
     */
    private static int DEFAULT_PAGE_SIZE = 6;

    /**
     * An entry's size is its text length for type 1, its byte count for type 2, and 0 for any
     * other type.
     */
    private com.utils.cache.LruCache<String,CacheNode> cache = new com.utils.cache.LruCache<String, CacheNode>(10,1) {
        @Override
        protected int sizeOf(CacheNode entry) {
            int size = 0;
            if(entry.getCacheType()==1)
                size = entry.data.length();
            else if(entry.getCacheType()==2)
                size = entry.byteData.length;
            return size;

        }
    };

    public static TopListLoader getInstance(){
        if(instance==null)
            instance = new TopListLoader();
        return instance;
    }

    private TopListLoader(){}

    public interface BookListCallback{
        void onSuccess(List<TopListBookInfo> mBooks, int totalCount);
        void onFailure(String message);
    }

    public interface CategoryCallback{
        void onSuccess(TopListCategory category);
        void onFailure(String message);
    }

    /**
     * 获取排行榜书籍列表
     */
    public AsyncTask loadTopList(String topType,int pageIndex,int pageSize,BookListCallback callback,int loadMaxAge){
        Logger.debug(TAG, "asyncGet");
        // A max age of zero or less becomes 24*60*60 = 86400.
        if(loadMaxAge<=0)
            loadMaxAge = 24*60*60;
        if(pageSize<=0 )
            pageSize = DEFAULT_PAGE_SIZE;
        // loadTopCategories builds its URL from the same template and arguments, so both requests
        // can share a cache key; the type checks in the two tasks keep each from using the other's
        // entry.
        String url = UrlConfigManager.getInstance().formatUrl("TOPLIST_CATEGORY_URL", new Object[]{topType,pageIndex,pageSize});
        BookListTask task = new BookListTask(callback,loadMaxAge);
        task.execute(new String[]{url});
        return task;
    }

    /**
     * 获取分类书籍列表
     */
    public AsyncTask loadBookCategoryList(String category, String subCategory, String type, String order,
                                           int pageIndex,int pageSize,BookListCallback callback,int loadMaxAge){
        Logger.debug(TAG, "asyncGetBookCategoryList");
        if(loadMaxAge<=0)
            loadMaxAge = 24*60*60;
        if(pageSize<=0)
            pageSize = DEFAULT_PAGE_SIZE;
        // The order of these six values has to match the placeholders of the BOOKLIST_CATEGORY_URL
        // template.
        String url = UrlConfigManager.getInstance().formatUrl("BOOKLIST_CATEGORY_URL", new Object[]{category,subCategory,type,order,pageIndex,pageSize});
        Logger.debug(TAG, "url:"+url);
        BookListTask task = new BookListTask(callback,loadMaxAge);
        task.execute(new String[]{url});
        return task;
    }

    /**
     * 获取分类下的子分类
     */
    public AsyncTask loadTopCategories(String topType,int pageIndex,int pageSize,CategoryCallback callback,int loadMaxAge){
        Logger.debug(TAG, "asyncGetTopCategory");
        if(loadMaxAge<=0)
            loadMaxAge = 24*60*60;
        if(pageSize<=0 )
            pageSize = DEFAULT_PAGE_SIZE;
        String url = UrlConfigManager.getInstance().formatUrl("TOPLIST_CATEGORY_URL", new Object[]{topType,pageIndex,pageSize});
        CategoryTask task = new CategoryTask(callback,loadMaxAge);
        task.execute(url);
        return task;
    }

    /**
     * errorMessage and totalCount are written during the background load and read in
     * onPostExecute, so each task instance carries the state of exactly one request.
     */
    private class BookListTask extends AsyncTask{
        private BookListCallback callback = null;
        private int maxAge = 0;
        private String errorMessage = "Unknown error";
        private int totalCount = 0;
        public BookListTask(BookListCallback callback,int maxAge){
            this.callback = callback;
            this.maxAge = maxAge;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBookList((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverList((List<TopListBookInfo>)o);
        }

        protected List<TopListBookInfo> loadBookList(String... params){
            Logger.debug(TAG, "doInBackground:" + params[0]);
            String url = params[0];
            String data = null;
            boolean isNew = false;
            CacheNode cachedValue = cache.get(url);
            // A byte entry stored by a category request under the same URL is treated as no cache
            // at all.
            if (cachedValue != null && cachedValue.getCacheType() != 1) {
                cachedValue = null;
            }
            // If the fetch throws or returns empty text, stale cached data is used when present;
            // with no cache at all the result is null, and the callback gets onFailure with
            // "Unknown error".
            if (cachedValue == null || cachedValue.isExpired(maxAge)) {
                try {
                    data = HttpUtils.get(url);
                } catch (Exception e) {
                    Logger.error(TAG, "Get failed: " + e.getMessage());
                    e.printStackTrace();
                }
                if (StringUtils.isEmpty(data)) {
                    if (null == cachedValue) {
                        return null;
                    }
                    data = cachedValue.data;
                } else {
                    isNew = true;
                }
            } else {
                data = cachedValue.data;
            }
            List<TopListBookInfo> infos = null;
            try {

                // The response must hold a "data" array and a "total" number; if either is
                // missing, infos stays null and the callback gets onFailure with the exception
                // message.
                JSONObject wrapper = new JSONObject(data);
                JSONArray array = wrapper.getJSONArray("data");
                totalCount = wrapper.getInt("total");
                infos = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    TopListBookInfo info = new TopListBookInfo();
                    info.loadJson(array.getJSONObject(i));
                    infos.add(info);
                }
                // Only non-empty, freshly fetched lists are cached.
                if (isNew && !infos.isEmpty()) {
                    cache.put(url, new CacheNode(data));
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
            return infos;
        }

        /**
         * A null list goes to onFailure; otherwise onSuccess gets the list together with the total
         * read from the same response.
         */
        protected void deliverList(List<TopListBookInfo> list){
            if(list==null){
                callback.onFailure(errorMessage);
            }else{
                Logger.debug(TAG,"onPostExecute, resultSize:" + list.size() + ", totalCount:" + totalCount);
                callback.onSuccess(list,totalCount);
            }
        }
    }

    private class CategoryTask extends AsyncTask{
        private CategoryCallback callback = null;
        private int maxAge = 0;
        private String errorMessage = "Unknown error";
        public CategoryTask(CategoryCallback callback,int maxAge){
            this.callback = callback;
            this.maxAge = maxAge;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCategory(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverCategory((TopListCategory)o);
        }

        /**
         * No stale fallback exists here: isNew is set before the fetch, and if getBytes throws,
         * category stays null and the callback gets the exception message.
         */
        protected TopListCategory loadCategory(Object[] params){
            boolean isNew = false;
            TopListCategory category = null;
            String url = (String)params[0];
            byte[] data = null;
            CacheNode cachedValue = cache.get(url);
            try {
                // An entry of any type other than 2, such as JSON from a book list request, forces
                // a new byte fetch.
                if (cachedValue == null || cachedValue.isExpired(maxAge) || cachedValue.getCacheType()!=2) {
                    data = HttpUtils.getBytes(url);
                    isNew = true;
                } else {
                    data = cachedValue.byteData;
                }
                if(data!=null){
                    category = TopListCategory.parseFrom(data);
                    // A nonzero result code replaces the error with the server's message and
                    // discards the parsed result; only successful responses with at least one top
                    // list are cached.
                    if(category.getRescode()!=0){
                        errorMessage = category.getMsg();
                        category = null;
                    }else{
                        if(isNew && category.getToplistsCount()>0)
                            cache.put(url, new CacheNode(data));
                    }
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }

            return category;
        }

        protected void deliverCategory(TopListCategory category){
            // With no callback the result is dropped.
            if(callback!=null){
                if(category==null)
                    callback.onFailure(errorMessage);
                else
                    callback.onSuccess(category);
            }
        }
    }
}
