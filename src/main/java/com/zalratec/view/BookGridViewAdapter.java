/*
 * Binds a list of TopListBookInfo entries to grid cells that show a book name and a cover image.
 * The adapter keeps the caller's list reference and reads it directly for count and items. Cells
 * are recycled: the child views are looked up once, kept in a ViewHolder tag and rebound for each
 * position.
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

public class BookGridViewAdapter extends ImgAdapter {
	
	private static final String LOG_TAG = BookGridViewAdapter.class.getName();
	
	private Context mContext;
	
	private List<TopListBookInfo> mDataList;
	
	private LayoutInflater mInflater;
	
	public BookGridViewAdapter(Context context, List<TopListBookInfo> dataList) {
		mContext = context;
	
		mInflater = LayoutInflater.from(mContext);
		
		mDataList = dataList;

	}

	@Override
	public long getItemId(int pos) { 
		// The position is returned as the id, so an id follows the slot and not the book.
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
			
			// The cell is inflated against the parent so its layout params apply, but it is not
			// attached here; the grid attaches it.
			convertView = mInflater.inflate(R.layout.gridview_item_top_list, p, false);

			holder = new ViewHolder();

			holder.mTextViewBookName = (TextView) convertView.findViewById(R.id.top_list_book_name_in_grid_view);

			holder.mImageViewCover = (ImageView) convertView.findViewById(R.id.top_list_cover_in_grid_view);

			convertView.setTag(holder);

		} else {

			// A reused cell brings its holder back from the tag.
			holder = (ViewHolder) convertView.getTag();

		}
		
		TopListBookInfo item = (TopListBookInfo) getItem(pos);
		
		holder.mTextViewBookName.setText(item.name);
		
        // Loads the cover asynchronously with the book-cover display options; a recycled cell's
        // image view is handed the new URL.
        ReaderImageLoader.getInstance().displayImage(item.cover, holder.mImageViewCover, ImageDisplayOptions.bookCoverImageOptions);

		return convertView;
	}

	private static class ViewHolder { 

		ImageView mImageViewCover;

		TextView mTextViewBookName, mTextViewAuthor;
	}
}
