/*
 * Runs named batches of HTTP downloads, each batch on its own background thread, and reports
 * progress and per-task results back through a static Handler. download registers a
 * DownloadContext under the batch name, refusing a name that is still registered, and starts a
 * DownloadThread over the task list. Each task either streams a URL into a file through a
 * temporary copy or fetches the body as a string. The thread posts DownloadResult messages; the
 * handler unpacks them, calls the thread's on* methods, which forward to the DownloadCallback, and
 * unregisters the batch name when it handles the finish message.
 */
package com.zalratec.control;

import android.os.Handler;
import android.os.Message;

import com.zalratec.util.HttpUtils;
import com.utils.io.CloseUtil;
import com.utils.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DownloadManager {
	private static DownloadManager sInstance = null;
	/**
	 * These are the error codes that DownloadCallback.onFail receives.
	 */
	public static final int Download_OK=0;
	public static final int Download_ERR_STOPED=1;
	public static final int Download_ERR_NET=2;
	public static final int Download_ERR_DISK=3;
	
	public static DownloadManager getInstance(){
		if(null==sInstance){
			sInstance = new DownloadManager();
		}
		return sInstance;
	}
	private DownloadManager(){
		mDownloadTasks = new HashMap<String, DownloadContext>();
	}
	public DownloadContext download(String downloadName, List<DownloadTask> taskList, DownloadCallback cb){
		DownloadContext ret=null;
		DownloadContext context = mDownloadTasks.get(downloadName);
		// A name that is still registered returns null and starts nothing; the entry goes away
		// when its finish message is handled, or through removeDownload.
		if(null!=context){
			return ret;
		}
		DownloadThread thread = new DownloadThread(downloadName, taskList, cb);
		ret = new DownloadContext(thread);
		// The context is registered before the thread starts, so a second call with the same name
		// is refused even before run begins.
		mDownloadTasks.put(downloadName, ret); 
		thread.start();
		return ret;
	}
	public DownloadContext download(String downloadName, DownloadTask task, DownloadCallback cb){
		List<DownloadTask> tasks = new ArrayList<DownloadTask>(1);
		tasks.add(task);
		return download(downloadName, tasks, cb);
	}
	public void removeDownload(String downloadName){
		mDownloadTasks.remove(downloadName);
	}

	private HashMap<String, DownloadContext> mDownloadTasks=null;
	private static final String LOG_TAG="download manager";
	private static final int MSG_PROGRESS=0;
	private static final int MSG_FAIL=1;
	private static final int MSG_SUCCESS=2;
	private static final int MSG_FINISH=3;
	private class DownloadThread extends Thread{

		/**
		 * These flags are set from other threads through DownloadContext, hence volatile. The stop
		 * flag is checked between buffer reads; the pause flag only between tasks.
		 */
		private volatile boolean mRequestStop = false;
		private volatile boolean mRequestPause = false;
		private String mTaskName=null;
		private List<DownloadTask> mTasks=null;
		private int mCurTaskNo=0;
		private int mFailTaskNum = 0;
		private DownloadCallback mCallback=null;
		/**
		 * mLastProgress is the last value actually posted, and sendProgress uses it to throttle.
		 */
		private int mCurProgress=0, mLastProgress=0;
		public DownloadThread(String taskName, List<DownloadTask> tasks, DownloadCallback cb){
			mTaskName= taskName;
			mTasks = tasks;
			mCallback = cb;
		}
		public int getProgress(){
			return mCurProgress;
		}
		@Override
		public void start(){
			// With a null or empty list the thread is not started, so no callback fires.
			if(mTasks==null||mTasks.size()==0)
				return;
			super.start();
		}
		@Override
		public void run(){
			int taskCount=mTasks.size();
			// Each pass handles one task; a pause or a stop ends the loop at the next task
			// boundary.
			while(mCurTaskNo<taskCount&&(!mRequestStop)&&(!mRequestPause)){
				// Progress is the share of finished tasks as a percentage; for example, task 1 of
				// 4 starts at 25.
				mCurProgress=(int)(((float)mCurTaskNo/taskCount)*100);
				sendProgress();
				DownloadTask task = mTasks.get(mCurTaskNo);
				do{
					// A task with no URL breaks out of the single-pass do/while and counts as
					// neither a success nor a failure.
					if(null==task.mUrl||task.mUrl.length()==0)
						break;
					if(null!=task.mDest){
						InputStream is=null;
						FileOutputStream os=null;
						try {
							HttpResponse res = HttpUtils.getResponse(task.mUrl, 
									new HttpGet(task.mUrl), 5000);
							if(res==null)
								throw new Exception();
							long length = res.getEntity().getContentLength();
							is = res.getEntity().getContent();
							// download into a temporary file, renamed to the destination once complete
							File t = new File(task.mDest+"_temp");
							// A temporary file left from an earlier attempt is deleted first.
							if(t.exists()){
								t.delete();
							}
							os=new FileOutputStream(t);
							int readedNum = 0, numread=0;
							byte buffer[] = new byte[512];
							do{
								numread=is.read(buffer);
								if(numread<=0)
									break;
								readedNum+=numread;
								mCurProgress=(int)(((float)mCurTaskNo/taskCount)*100);
								// Adds the fraction of the current file already read, scaled to
								// one task's share. With 4 tasks, task 1 with half its bytes read
								// gives 25 + 12 = 37.
								mCurProgress+=(int)(((float)readedNum/length/taskCount*100));
								sendProgress();
								os.write(buffer, 0, numread);
							}while(!mRequestStop);
							os.close();
							// The byte count must equal Content-Length exactly. A short read,
							// including one cut off by a stop, is reported as a failure:
							// Download_ERR_STOPED if a stop was requested, otherwise
							// Download_ERR_NET.
							if(readedNum!=length){
								Log.debug(LOG_TAG, "read fail:"+String.valueOf(readedNum)+" vs "+length);
								int errCode = Download_ERR_NET;
								if(mRequestStop)
									errCode=Download_ERR_STOPED;
								sendFail(mCurTaskNo, errCode);
							}
							else{
								File dest = new File(task.mDest);
								// Only a complete file is renamed to its destination, and the
								// success data is the destination path.
								t.renameTo(dest);
								mCurProgress=(int)(((float)(mCurTaskNo+1)/taskCount)*100);
								sendProgress();
								sendSuccess(mCurTaskNo, dest.getPath());
							}
						} catch (Exception e) {
							sendFail(mCurTaskNo, Download_ERR_NET);
							e.printStackTrace();
						}
						finally{
							CloseUtil.close(os);
							HttpUtils.freeStream(is);
						}
						
					}
					else{
						try {
							// A task without a destination passes the response body itself as the
							// success data.
							String data = HttpUtils.getString(task.mUrl);
							sendSuccess(mCurTaskNo, data);
						} catch (Exception e) {
							sendFail(mCurTaskNo, Download_ERR_NET);
							e.printStackTrace();
						}
					}
				}while(false);
				mCurTaskNo++;
			}
			// A paused thread meets neither condition, so it posts no finish and its name stays
			// registered. The finish reports all-success only when no task failed.
			if(mRequestStop||(mCurTaskNo==taskCount)){
				sendFinish(0==mFailTaskNum);
			}
		}
		public void stopThread(){
			mRequestStop=true;
		}
		public void stopAndWait(){
			stopThread();
			try {
				// join blocks the caller until run returns, which can take up to one more blocking
				// read after the stop flag is set.
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		public void pause(boolean isPause){
			mRequestPause=isPause;
		}
		private void sendFail(int taskNo, int errCode){
			if(null!=mCallback){
				Message msg=sHandler.obtainMessage(
						MSG_FAIL, 
						new DownloadResult(this, taskNo, errCode));
				sHandler.sendMessage(msg);
			}
			// The failure count grows even when there is no callback, because it decides the
			// finish result.
			mFailTaskNum++;
		}
		protected void onFail(int taskNo, int errCode){
			if(null!=mCallback){
				mCallback.onFail(taskNo, errCode);
			}
		}
		private void sendSuccess(int taskNo, String data){
			if(null!=mCallback){
				Message msg = sHandler.obtainMessage(
						MSG_SUCCESS, 
						new DownloadResult(this,taskNo,data));
				sHandler.sendMessage(msg);
			}
		}
		protected void onSuccess(int taskNo, String data){
			if(null!=mCallback){
				mCallback.onSuccess(taskNo, data);
			}			
		}
		private void sendFinish(boolean isAllSuccess){
			if(null!=mCallback){
				Message msg = sHandler.obtainMessage(
						MSG_FINISH, 
						new DownloadResult(this, mTaskName,isAllSuccess));
				sHandler.sendMessage(msg);
			}
		}
		protected void onFinish(boolean isAllSuccess){
			if(null!=mCallback){
				mCallback.onFinish(isAllSuccess);
			}			
		}
		private void sendProgress(){
			if(null!=mCallback){
				// Posts only when progress has risen by at least 2 points since the last post. For
				// example, 10 to 11 is held back and 10 to 12 is sent, which limits messages per
				// buffer read.
				if(mCurProgress-mLastProgress>1){
					Message msg = sHandler.obtainMessage(
							MSG_PROGRESS,
							new DownloadResult(this, mCurProgress));
					sHandler.sendMessage(msg);
					mLastProgress=mCurProgress;
				}
			}			
		}
		protected void onProgress(int progress){
			if(null!=mCallback){
				mCallback.onProgress(progress);
			}
		}
	}
	/**
	 * Created when the class is initialized, so it is bound to the looper of whichever thread
	 * first uses DownloadManager, and every callback runs on that thread.
	 */
	static Handler sHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			DownloadResult dr = (DownloadResult)msg.obj;
			switch(msg.what){
			case MSG_PROGRESS:{
				// The payload layouts follow the send methods: progress holds one Integer, success
				// holds taskNo and data, fail holds taskNo and code, and finish holds the name and
				// the all-success flag.
				int progress = (Integer)dr.getParam(0);
				dr.getThread().onProgress(progress);
			}
			break;
			case MSG_SUCCESS:{
				int taskNo = (Integer)dr.getParam(0);
				String data = (String)dr.getParam(1);
				dr.getThread().onSuccess(taskNo, data);
			}
			break;
			case MSG_FAIL:{
				int taskNo = (Integer)dr.getParam(0);
				int errCode = (Integer)dr.getParam(1);
				dr.getThread().onFail(taskNo, errCode);
			}
			break;
			case MSG_FINISH:{
				String taskName = (String)dr.getParam(0);
				boolean isAllSuc = (Boolean)dr.getParam(1);
				dr.getThread().onFinish(isAllSuc);
				// Unregistering comes after onFinish, so a download with the same name started
				// from inside onFinish returns null.
				getInstance().removeDownload(taskName);
			}
			break;
			default:{
				
			}
			}
		}
	};
	private class DownloadResult{
		/**
		 * Carries the posting thread so the handler can call back into that thread's on* methods.
		 */
		public DownloadResult(DownloadThread thread, Object...data){
			mThread=thread;
			mData=data;
		}
		public DownloadThread getThread() {
			return mThread;
		}
		public Object getParam(int index){
			return mData[index];
		}
		DownloadThread mThread;
		Object[] mData;
	}
	public static interface DownloadCallback{
		public void onProgress(int progress);
		public void onSuccess(int taskNo, String data);
		public void onFail(int taskNo, int errCode);
		public void onFinish(boolean isAllSuccess);
	}
	/**
	 * Given to callers to control one batch's thread; pase sets or clears its pause flag.
	 */
	public static class DownloadContext{
		private DownloadThread mDownloadThread=null;
		DownloadContext(DownloadThread thread){
			mDownloadThread = thread;
		}
		public void pase(boolean isPause){
			mDownloadThread.pause(isPause);
		}
		public void stop(){
			mDownloadThread.stopThread();
		}
		public void stopAndWait(){
			mDownloadThread.stopAndWait();
		}
		public int getProgress(){
			return mDownloadThread.getProgress();
		}
	}
	/**
	 * A null mDest means the URL is fetched as a string; otherwise mDest is the path the file is
	 * written to.
	 */
	public static class DownloadTask{
		private String mUrl = null;
		private String mDest=null;
		public DownloadTask(String url, String name){
			mUrl = url;
			mDest = name;
		}
	}
}
