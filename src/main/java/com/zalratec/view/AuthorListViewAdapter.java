/*
 * Binds a list of TopListBookInfo entries to rows that show a head image, a name and a
 * description. The adapter keeps the list reference it is given, so later changes to that list
 * show up on the next bind. getView inflates a row only when no recycled view is offered; it
 * caches the row's child views in a ViewHolder stored as the view tag and then fills them from the
 * item at that position.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.utils.ImageDisplayOptions;
import com.zalratec.widget.ImgAdapter;
import com.utils.ReaderImageLoader;

import java.util.List;

public class AuthorListViewAdapter extends ImgAdapter {
	
	private static final String LOG_TAG = AuthorListViewAdapter.class.getName();
	
	private Context mContext;
	
	private List<TopListBookInfo> mDataList;
	
	private LayoutInflater mInflater;
	
	public AuthorListViewAdapter(Context context, List<TopListBookInfo> dataList) {
		mContext = context;
	
		mInflater = LayoutInflater.from(mContext);
		
		mDataList = dataList;
		
		// Passes the default head drawable to the ImgAdapter base.
		setDefaultImgRes(R.drawable.default_head);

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
			
			// Inflating with the parent and false lets the parent's layout params apply without
			// attaching the row twice.
			convertView = mInflater.inflate(R.layout.listview_item_author_list, p, false);

			holder = new ViewHolder();

			holder.mImageViewCover = (ImageView) convertView.findViewById(R.id.image_view_author_head);
			
			holder.mTextViewBookName = (TextView) convertView.findViewById(R.id.text_view_author_name);

			holder.mTextViewDescription = (TextView) convertView.findViewById(R.id.text_view_author_description);

			convertView.setTag(holder);

		} else {

			// A recycled row already carries its holder, so the findViewById lookups are skipped.
			holder = (ViewHolder) convertView.getTag();

		}
		
		TopListBookInfo item = (TopListBookInfo) getItem(pos);
		
		holder.mTextViewBookName.setText(item.name);
		
        // The image loader fills the head view from the cover URL, using the user-head display
        // options.
        ReaderImageLoader.getInstance().displayImage(item.cover, holder.mImageViewCover, ImageDisplayOptions.userHeadOptions);
        
        // description must not be null here, because trim() is called on it.
        holder.mTextViewDescription.setText(item.description.trim());

		return convertView;
	}

	private static class ViewHolder { 

		ImageView mImageViewCover;

		/**
		 * mTextViewBookName holds the author-name view from the row layout.
		 */
		TextView mTextViewBookName, mTextViewDescription;
	}
}
