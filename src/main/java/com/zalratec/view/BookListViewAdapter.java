/*
 * Binds TopListBookInfo entries to list rows that show a cover, a name, an author line, a
 * description and an optional info line. What the info line shows depends on the sort mode. The
 * author line depends on whether the list is a publish list. Both are plain fields read during
 * getView. Neither setter refreshes the rows that are already on screen, so the caller has to
 * notify the adapter afterwards. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.utils.ImageDisplayOptions;
import com.zalratec.util.StringUtils;
import com.utils.Date;
import com.utils.ReaderImageLoader;

import java.util.List;

public class BookListViewAdapter extends BaseAdapter {
	
	private static final String LOG_TAG = BookListViewAdapter.class.getName();
	
	/**
	 * These modes choose what the info line shows: nothing, page views, potential, update time or
	 * collect count.
	 */
	public static final int SORT_MODE_NONE = 0;
	
	public static final int SORT_MODE_PV = 1;
	
	public static final int SORT_MODE_POTENTIAL = 2;
	
	public static final int SORT_MODE_UPDATE = 3;
	
	public static final int SORT_MODE_COLLECT = 4;
	
	private int mSortMode = SORT_MODE_NONE; 
	
	private boolean mIsPublishBookList = false; 
	
	private Context mContext;
	
	private List<TopListBookInfo> mDataList;
	
	private LayoutInflater mInflater;
	
	public BookListViewAdapter(Context context, List<TopListBookInfo> dataList) {
		mContext = context;
	
		mInflater = LayoutInflater.from(mContext);
		
		mDataList = dataList;

	}
	
	/**
	 * The value is not checked, and any unknown mode hides the info line.
	 */
	public void setSortMode(int mode){
		mSortMode = mode; 
	}
	
	/**
	 * When true, rows omit the finished or not-finished status from the author line.
	 */
	public void setIsPublishBookList(boolean flag) {
		mIsPublishBookList = flag;
	}

	@Override
	public long getItemId(int pos) { 
		return pos;
	}

	@Override
	public Object getItem(int pos) { 
		return mDataList.get(pos);
	}

	@Override
	public int getCount() {  
		return mDataList.size();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup p) { 
		ViewHolder holder = null;
		
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.listview_item_book_list, p, false);

			holder = new ViewHolder();

			holder.mImageViewCover = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
			
			holder.mTextViewBookName = (TextView) convertView.findViewById(R.id.text_view_book_name);

			holder.mTextViewAuthor = (TextView) convertView.findViewById(R.id.text_view_book_author);
			
			holder.mTextViewDescription = (TextView) convertView.findViewById(R.id.text_view_book_description);
			
			holder.mTextViewInfo = (TextView) convertView.findViewById(R.id.text_view_book_info);
			
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}
		
		TopListBookInfo item = (TopListBookInfo) getItem(pos);
		
		holder.mTextViewBookName.setText(item.name);
		
        ReaderImageLoader.getInstance().displayImage(item.cover, holder.mImageViewCover, ImageDisplayOptions.bookCoverImageOptions);
        
        // A publish list shows "author/classify". Otherwise a status is appended: 0 gives the
        // not-finished string and any other value gives the finished string. For example, author
        // A, classify B and status 0 give "A/B/" followed by the not-finished text.
        holder.mTextViewAuthor.setText(mIsPublishBookList ? 
        		String.format("%s/%s", item.author, item.classify) :
        		String.format("%s/%s/%s", item.author, item.classify, item.status == 0 ? 
        				mContext.getString(R.string.book_status_not_finished) : mContext.getString(R.string.book_status_finished)
        		)
        	);
        
        // description must not be null, because trim() is called on it.
        holder.mTextViewDescription.setText(item.description.trim());
        
        // Each case sets the visibility itself, because a recycled row may still be hidden or
        // shown from the position it last displayed.
        switch (mSortMode) { 
		
        	case SORT_MODE_NONE:
        		
        		holder.mTextViewInfo.setVisibility(View.GONE);
        		
        		break;
        		
        	case SORT_MODE_PV: 
        		
        		holder.mTextViewInfo.setVisibility(View.VISIBLE);
        		
        		// pvnum is formatted by StringUtils.getNumberInDisplay and then placed into the
        		// hot-label string.
        		holder.mTextViewInfo.setText(mContext.getString(R.string.book_list_sort_hot_label, StringUtils.getNumberInDisplay(mContext, item.pvnum)));
		        
        		break;	
        		
        	case SORT_MODE_POTENTIAL: 
        		
        		// A future value of 0 or less hides the line. For 35, the potential label is
        		// formatted with 35 and a "%" is appended after it.
        		if (item.future > 0) {
        			
        			holder.mTextViewInfo.setVisibility(View.VISIBLE);
        			
	        		holder.mTextViewInfo.setText(mContext.getString(R.string.book_list_sort_potential_label, item.future) + "%");
	        		
        		} else
        			holder.mTextViewInfo.setVisibility(View.GONE);
        		
        		break;
        		
        	case SORT_MODE_UPDATE: 
        		
        		holder.mTextViewInfo.setVisibility(View.VISIBLE);
        		
        		// updatetime is turned into display text by Date.getDateStringDisplay.
        		holder.mTextViewInfo.setText(Date.getDateStringDisplay(item.updatetime, mContext));
        		        		
        		break;
        		
        	case SORT_MODE_COLLECT: 

	    		holder.mTextViewInfo.setVisibility(View.VISIBLE);
	    		
        		// The collect count goes through the same number formatting as the page-view
        		// count.
        		holder.mTextViewInfo.setText(mContext.getString(R.string.book_list_sort_collect_label, StringUtils.getNumberInDisplay(mContext, item.collect)));

        		break;
        		
        	default:
        		
        		holder.mTextViewInfo.setVisibility(View.GONE);
        		
        		break;
        
        }

		return convertView;
	}

	private static class ViewHolder { 

		ImageView mImageViewCover;

		TextView mTextViewBookName, mTextViewAuthor, mTextViewDescription, mTextViewInfo;

	}
}
