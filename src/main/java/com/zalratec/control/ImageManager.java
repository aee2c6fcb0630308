/*
 * Loads images by URL for the UI. Decoded bitmaps are kept in a bounded, least-recently-used
 * memory cache of soft references, next to a per-URL status map that collects the callbacks
 * waiting on each load. asyncGetImg returns at once with a cached bitmap, a loading placeholder or
 * a default image, and on a first miss it queues an AsyncTask that tries the universal image
 * loader disk cache and then the network. At most three such tasks run at a time; each finished
 * task frees a slot and starts another from the waiting queue.
 */
package com.zalratec.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zalratec.R;
import com.zalratec.ReaderApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.modal.Book;
import com.zalratec.utils.BitmapUtils;
import com.zalratec.utils.CircleArray;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.Utils;
import com.utils.config.Config;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ImageManager {
	private static final String LOG_TAG="ImageManger";
	private static ImageManager sInstance=null;
	private Bitmap mDefaultImg=null;
	private final int MIN_CACHE_NUM=10;
	private Bitmap mLoadingImg=null;
	/**
	 * The memory cache bound starts at 100 and is halved by onMemLower; the status map may hold
	 * ten times the starting bound.
	 */
	private int mMaxCacheNum;
	private int mMaxCacheStatusNum;
	/**
	 * Counts the tasks started but not yet through onPostExecute; StartNextAsyncTask keeps it at
	 * or below sSyncNum.
	 */
	private int mCurSendNum=0;
	private static final int sSyncNum=3;
	/**
	 * Holds up to mMaxCacheNum queued tasks; a task that pushBack displaces is returned and
	 * cancelled by AddAsyncTask.
	 */
	private CircleArray<AsyncTask> mWaitingTask=null;
	
	public static ImageManager getInstance(){
		if(null==sInstance){
			sInstance = new ImageManager();
		}
		return sInstance;
	}
	
	private ImageManager(){
		// access-ordered maps, so the first entry is the least recently used one
		mMemoryMap=new LinkedHashMap<String,SoftReference<Bitmap>>(0,0.75f,true);
		mStatus =new LinkedHashMap<String, ImageManager.CacheStatus>(0,0.75f,true);
		mDefaultImg = BitmapFactory.decodeResource(
				ReaderApplication.getGlobalContext().getResources(), R.drawable.no_cover);
		mLoadingImg=BitmapFactory.decodeResource(
				ReaderApplication.getGlobalContext().getResources(), R.drawable.loading_img);
		mMaxCacheNum=100;
		mMaxCacheStatusNum=mMaxCacheNum*10;
		mCurSendNum=0;
		mWaitingTask=new CircleArray<AsyncTask>(mMaxCacheNum);
	}
	private void set(String key, Bitmap data){
		// Evicts the least recently used bitmap and drops its status, so a later
		// request loads it again.
		if(!mMemoryMap.containsKey(key) && mMemoryMap.size()>=mMaxCacheNum){
			//delete one
			Map.Entry<String, SoftReference<Bitmap>> delEntry=
					mMemoryMap.entrySet().iterator().next();
			// The bound is read from the current mMaxCacheNum, so a map already above a lowered
			// bound only stops growing: each new key evicts one entry and adds one.
			mStatus.remove(delEntry.getKey());
			mMemoryMap.remove(delEntry.getKey());
		}
		mMemoryMap.put(key, new SoftReference<Bitmap>(data));
	}
	private Bitmap get(String key){
		SoftReference<Bitmap> sf = mMemoryMap.get(key);
		if(null!=sf){
			// A reference the garbage collector has cleared counts as a miss, and its status is
			// dropped as well, so the image is loaded again.
			if(null!=sf.get())
				return sf.get();
			else{
				mStatus.remove(key);
				mMemoryMap.remove(key);
			}
		}
		return null;
	}
	private void addJob(String key,Callback cb){
		CacheStatus cs=mStatus.get(key);
		if(null==cs){		
			// When the status map is full, the least recently accessed status is dropped, and that
			// URL is then treated as never requested.
			if(mStatus.size()>=mMaxCacheStatusNum){
				Map.Entry<String, CacheStatus> delEntry=mStatus.entrySet().iterator().next();
				mStatus.remove(delEntry.getKey());
			}
			cs = new CacheStatus();
			cs.status=Status.Loading;
			mStatus.put(key, cs);
		}
		// Callbacks compare by id, so adding one whose id is already in the set keeps the earlier
		// object, and the new one is not notified.
		cs.callback_set.add(cb);
		
	}
	private void finishJob(String key, Bitmap data){
		CacheStatus cs=mStatus.get(key);
		// If the status was evicted while the load ran, no callback is notified here.
		if(null!=cs){
			set(key, data);
			cs.status=Status.Loaded;
			onJobSuccess(cs,data);
		}
	}
	private void onJobSuccess(CacheStatus cs, Bitmap data){
		if(cs.callback_set!=null){
			for(Callback cb:cs.callback_set){
				// Callbacks flagged mIsCancle are skipped, but they stay in the set.
				if(cb.mIsCancle)
					continue;
				cb.notifyDataChanged();
				cb.success(data);
			}
		}
	}
	private void finishJobFail(String key,int errCode, String msg){
		CacheStatus cs=mStatus.get(key);
		if(null!=cs){
			onJobFail(cs, errCode,msg);
			// Marking a failed load Loaded means later requests get the default image without a
			// retry until the status is evicted.
			cs.status=Status.Loaded;
		}		
		
	}
	private void onJobFail(CacheStatus cs,int errCode, String msg){
		if(cs.callback_set!=null){
			for(Callback cb:cs.callback_set){
				if(cb.mIsCancle)
					continue;
				cb.failure(errCode, msg);
			}
		}
	}
	private LinkedHashMap<String, SoftReference<Bitmap>> mMemoryMap;
	interface ErrCode{
		static final int NetInvalid=1;
	}
	interface Status{
		static final int Loading = 0, Loaded=1, Inited=2;
		
	}
	private class CacheStatus{
		CacheStatus(){
			
		}
		int status = Status.Inited;
		
		Set<Callback> callback_set=
				new HashSet<Callback>();
	}
	private LinkedHashMap<String, CacheStatus> mStatus;
	public static class Callback{
		private Callback(){
			
		}
		public Callback(String id){
			this();
			mId=id;
		}
		public void notifyDataChanged(){
			
		}
		public void success(Bitmap data){}
		public void failure(int errorCode, String msg){}
		@Override
		public boolean equals(Object object){
			if(object instanceof Callback){
				Callback cb = (Callback)object;
				// Equality and hash use only mId, so two callbacks with the same id, or two
				// without an id, count as one entry in a status's set.
				return (null==mId)?(null==cb.mId):mId.equals(cb.mId);
			}
			return false;
		}
		@Override
		public int hashCode(){
			return (null==mId)?0:mId.hashCode();
		}
		/**
		 * Subclasses can return their own fallback for failed loads; null selects the shared
		 * no-cover image.
		 */
		public Bitmap getDefaultImage(){
			return null;
		}
		boolean mIsCancle = false;
		String mId;		
	}
	public static class ImageOption{
		public IMAGE_QUALITY mImageQuality = IMAGE_QUALITY.IMAGE_QUALITY_MID;
	}
	public enum IMAGE_QUALITY{
		IMAGE_QUALITY_LOW,
		IMAGE_QUALITY_MID,
		IMAGE_QUALITY_HIGH
	}
	/**
	 * Inserts the quality parameters after the image server host in the url.
	 * @param url
	 * @param option
	 * @return the modified url, or the given one if it is not an image server url
	 */
	private String modifyImageFormat(String url, ImageOption option)
	{
		if(url.startsWith("http://p")){
			StringBuilder sb=new StringBuilder(url);
			int index=sb.indexOf(Config.IMAGE_SERVER_HOST);
			if(-1!=index){
				// A null option selects the low-quality parameters, while a default ImageOption
				// selects mid. Because the rewritten URL is the cache key, the same image at two
				// qualities is cached and loaded separately.
				if((null==option)||
						(option.mImageQuality==IMAGE_QUALITY.IMAGE_QUALITY_LOW)){
					sb.insert(index+Config.IMAGE_SERVER_HOST.length(), 
							Config.IMAGE_SERVER_PARAMS_LOW);
				}
				else if(option.mImageQuality==IMAGE_QUALITY.IMAGE_QUALITY_MID){
					sb.insert(index+Config.IMAGE_SERVER_HOST.length(), 
							Config.IMAGE_SERVER_PARAMS_MID);
				}
				else{
					sb.insert(index+Config.IMAGE_SERVER_HOST.length(), 
							Config.IMAGE_SERVER_PARAMS_HIGH);
				}
				url = sb.toString();
			}

		}
		return url;
	}
	private void AddAsyncTask(AsyncTask task){
		AsyncTask oldTask = mWaitingTask.pushBack(task);
		if(null!=oldTask){
			oldTask.cancel(true);
		}
	}
	private void StartNextAsyncTask(){
		// Each call starts at most one task, and only while fewer than sSyncNum are running.
		if(mCurSendNum<sSyncNum&& mWaitingTask.size()>0){
			AsyncTask task = mWaitingTask.popBack();
			Utils.startAsyncTask(task);
			mCurSendNum++;
		}
	}
	private Bitmap getImg(String url){
		Bitmap dSrc=null;
		try {
			// Any network or decode exception yields null, which the caller reports as a failed
			// load.
			dSrc=BitmapUtils.fromStream(HttpUtils.getStream(url));
		} catch (Exception e) {
		}
		return dSrc;
	}
	public Bitmap asyncGetImg(final String url,final Callback cb,final String bookId){
		ImageOption option = new ImageOption();
		// Requests tied to a book use high quality; all others use mid.
		if(!StringUtils.isEmpty(bookId)){
			option.mImageQuality=IMAGE_QUALITY.IMAGE_QUALITY_HIGH;
		}
		return asyncGetImg(url, cb, bookId, option);
	}
	public Bitmap asyncGetImg(final String url,final Callback cb,
			final String bookId,final ImageOption option){
		// An empty URL returns the no-cover image without touching the caches or registering the
		// callback.
		if(null==url||url.length()==0)
			return mDefaultImg;
		final String imgUrl = modifyImageFormat(url, option);
		Bitmap ret=get(imgUrl);
		if(null!=ret){
			return ret;
		}
		CacheStatus status = mStatus.get(imgUrl);
		if(null==status){
			addJob(imgUrl,cb);
			// The caller shows the loading image until the callback's success method delivers the
			// bitmap.
			ret = mLoadingImg;
			
			AsyncTask<Object,Object,Bitmap> task=new AsyncTask<Object, Object, Bitmap>(){
				private int mErrCode=0;
				@Override
				protected Bitmap doInBackground(Object... arg0) {
					// Runs off the UI thread and touches only the disk cache and the network; the
					// maps are changed in onPostExecute, which runs on the UI thread.
					Bitmap bitmap = getFromOtherCache(imgUrl);
					if (null == bitmap) {
						bitmap = getImg(imgUrl);
						// Only images fetched for a book are written to the disk cache.
						if (null != bitmap && null != bookId) {
							setToOtherCache(bookId, imgUrl, bitmap);
						}
	
					}
					return bitmap;
				}
				@Override
				protected void onPostExecute(Bitmap result){
					try{
					if(null==result){
						finishJobFail(imgUrl, mErrCode,"");
					}
					else{
						finishJob(imgUrl, result);
						set(imgUrl, result);
					}
					}
					finally{
						// The slot is freed and the next task started even if a callback throws.
						mCurSendNum--;
						StartNextAsyncTask();
					}
				}		
				@Override
				protected void onCancelled(){
					// Code 100 marks cancellation, while a completed failed load reports
					// mErrCode's initial 0.
					mErrCode=100;
					finishJobFail(imgUrl, mErrCode,"");
				}
			};
			AddAsyncTask(task);
			StartNextAsyncTask();
			
			
		}
		else if(status.status==Status.Loading){
			status.callback_set.add(cb);
			ret = mLoadingImg;
		}
		else if(Status.Loaded==status.status){
			// A Loaded status with no cached bitmap means the earlier load failed, because a
			// successful load stays cached until its eviction also drops its status.
			ret = cb.getDefaultImage();
			if(null==ret){
				ret = mDefaultImg;
			}
		}
		
		return ret;
	}
	private Bitmap getFromOtherCache(String key){
		java.io.File c = ImageLoader.getInstance().getDiskCache().get(key);
		// Decodes the cached file on the calling thread and returns null when there is no entry or
		// no file.
		return null!=c&&c.exists()?BitmapFactory.decodeFile(c.getPath()):null;
	}
	private void setToOtherCache(String bookId, String key, Bitmap bitmap){
		try { ImageLoader.getInstance().getDiskCache().save(key, bitmap); } catch (java.io.IOException e) { e.printStackTrace(); }
	}
	public void	onMemLower(){
		// Halving stops once half the bound would be 10 or less, giving 100, 50, 25, 12; nothing
		// already cached is evicted here.
		if(mMaxCacheNum/2>MIN_CACHE_NUM)
			mMaxCacheNum/=2;
			
	}
}
