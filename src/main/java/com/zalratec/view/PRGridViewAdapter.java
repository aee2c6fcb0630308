/*
 * Adapts a list of SuggestBook entries to a grid whose cells show each book's name and a cover
 * loaded through ReaderImageLoader. Data arrives either as SuggestBook objects, whose list is kept
 * by reference, or as TopListBookInfo objects wrapped one by one into new SuggestBook instances.
 * Item ids are simply positions.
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
import com.zalratec.modal.SuggestBooks;
import com.zalratec.modal.SuggestBooks.SuggestBook;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.utils.ImageDisplayOptions;
import com.utils.ReaderImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 热门榜单gridView适配器
 */
public class PRGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<SuggestBook> mBookList;
	private static final String LOG_TAG = BookGridViewAdapter.class.getName();

	public PRGridViewAdapter(Context context, List<SuggestBook> data) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mBookList = data;
	}

	/**
	 * The int argument is never read. It only gives this constructor a signature distinct from the
	 * other, since both List parameters erase to the same type.
	 */
	public PRGridViewAdapter(Context context, List<TopListBookInfo> data, int i) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		setData(data);
	}

	/**
	 * Replaces the list with freshly built wrappers but does not call notifyDataSetChanged, so an
	 * attached grid refreshes only if the caller does that.
	 */
	public void setData(List<TopListBookInfo> data) {
		mBookList = new ArrayList<SuggestBooks.SuggestBook>();
		for (TopListBookInfo bookinfo : data) {
			SuggestBook sbook = new SuggestBook(bookinfo);
			mBookList.add(sbook);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mBookList.get(position);
	}

	@Override
	public int getCount() {
		return mBookList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cell and its child lookups are created only when no recycled view is offered;
		// recycled views reuse the holder stored in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.gridview_item_top_list, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.mTextViewBookName = (TextView) convertView
					.findViewById(R.id.top_list_book_name_in_grid_view);
			holder.mImageViewCover = (ImageView) convertView
					.findViewById(R.id.top_list_cover_in_grid_view);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		SuggestBook itemData = (SuggestBook) getItem(position);
		holder.mTextViewBookName.setText(itemData.getName());
		
		ReaderImageLoader.getInstance().displayImage(itemData.getCover(), holder.mImageViewCover,
				ImageDisplayOptions.bookCoverImageOptions);
		return convertView;
	}

	private static class ViewHolder {
		TextView mTextViewBookName;
		TextView mTextViewAuthor;
		ImageView mImageViewCover;
	}

}
