/*
 * Tracks the book download jobs that are running, at most one per book id, in a list that all of
 * its methods share. start registers the book on the bookshelf, saves its metadata and launches a
 * BookDownloadJob with a wrapped listener. When the job reports its end, the wrapper forwards the
 * event and then drops the job from the list. setListener lets a caller attach to a running job
 * later and immediately hands it the current progress.
 */
package com.zalratec.control;

import com.zalratec.modal.Book;

import java.util.ArrayList;
import java.util.List;

public class DownloadJobManager {
	private static DownloadJobManager sInstance=null;
	public static DownloadJobManager getInstance(){
		if(null==sInstance){
			sInstance = new DownloadJobManager();
		}
		return sInstance;
	}
	/**
	 * Holds the jobs whose start returned 0 and that have not yet reported their end; every lookup
	 * is a linear scan by book id.
	 */
	private List<BookDownloadJob> mJobList=new ArrayList<BookDownloadJob>();
	public boolean isBookDownloading(String bookId){
		return getJob(bookId)!=null;
	}
	public void setListener(String bookId, BookDownloadJob.BookDownloadListener l){
		if(null!=l){
			BookDownloadJob job=getJob(bookId);
			if(null!=job){
				job.setListener(new WrapedBookDownloadListener(l,bookId));
				// Gives the new listener the job's current finished and total counts at once.
				l.onDownloading(job.getFinishTaskNum(), job.getTotalTaskCount());
			}
		}
	}
	private BookDownloadJob getJob(String bookId){
		for(BookDownloadJob job:mJobList){
			if(job.getBookId().equals(bookId))
				return job;
		}
		return null;
	}
	private boolean removeJob(String bookId){
		for(int i=0;i<mJobList.size();i++){
			BookDownloadJob job = mJobList.get(i);
			if(job.getBookId().equals(bookId)){
				mJobList.remove(i);
				return true;
			}
		}
		return false;
	}
	/**
	 * 
	 * @param minfo
	 * @param start
	 * @param l
	 * @return false means something wrong!
	 */
	public boolean start(Book.BookInfo minfo, int start, BookDownloadJob.BookDownloadListener l){
		String bookId =minfo.mBookMeta.getId();
		// A book already in the list is refused before any bookshelf or metadata change is made.
		if(isBookDownloading(bookId)){
			return false;
		}
		boolean ret = false;
		if(!BookshelfController.getInstance().addBook(bookId))
			return false;
		BookGetter.getInstance().saveBookMeta(bookId, minfo.mBookMeta);
		WrapedBookDownloadListener wl = new WrapedBookDownloadListener(l, bookId);
		BookDownloadJob job = new BookDownloadJob(minfo, start, wl);
		int res = job.start();
		// Result 0 adds the job to the list, so isBookDownloading now sees it; result 2 returns
		// true without adding it; any other result returns false.
		switch(res){
		case 0:
			ret = true;
			mJobList.add(job);
			break;
		case 2:
			ret = true;
			break;
		}
		return ret;
	}
	public class WrapedBookDownloadListener implements BookDownloadJob.BookDownloadListener{
		private BookDownloadJob.BookDownloadListener mListener = null;
		private String mBookId = null;
		public WrapedBookDownloadListener(BookDownloadJob.BookDownloadListener l, String bookId){
			mListener = l;
			mBookId = bookId;
		}
		@Override
		public void onDownloadStart() {
			if(null!=mListener)
				mListener.onDownloadStart();
		}

		@Override
		public void onDownloading(int finishedTask,int totalTaskNum) {
			if(null!=mListener)
				mListener.onDownloading(finishedTask,totalTaskNum);
		}

		@Override
		public void onDownloadEnd(Book.ChapterList mdc, boolean isAllDone, String err) {
			if(null!=mListener)
				mListener.onDownloadEnd(mdc, isAllDone, err);
			// The job is removed only after forwarding, so inside its own onDownloadEnd the
			// listener still sees the book as downloading.
			if(null!=mBookId){
				removeJob(mBookId);
			}
		}
		
	}
}
