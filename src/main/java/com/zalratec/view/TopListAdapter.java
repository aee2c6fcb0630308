/*
 * Supplies book names and covers to a list or grid view from a list of SuggestBook items, which
 * are either given directly or converted one by one from TopListBookInfo entries. getView reuses
 * recycled item views through a ViewHolder kept in each view's tag, sets the name and hands the
 * cover URL to ImageLoaderHelper.
 */
package com.zalratec.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.modal.SuggestBooks.SuggestBook;
import com.zalratec.modal.TopListBookInfo;
import com.zalratec.util.ImageOptions;
import com.utils.ImageLoader.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class TopListAdapter extends BaseAdapter {
	private static class ViewHolder {
		TextView  nameView;
		ImageView coverView;
	}
	private LayoutInflater inflater;
	private Context        context;
	private final static String tag = TopListGridAdapter.class.getName();
	private List<SuggestBook> books;				//存储"相关书籍"
	
	/**
	 * Keeps the caller's list itself, so later changes to it show up in the adapter's count and
	 * items.
	 */
	public TopListAdapter(Context context, List<SuggestBook> books) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.books = books;
	}
	
	public TopListAdapter(Context context, List<TopListBookInfo> infos, int order) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		setBooksFromTopList(infos);
	}
	
	/**
	 * Replaces the current list with a new one holding one SuggestBook per entry, in input order.
	 */
	public void setBooksFromTopList(List<TopListBookInfo> infos) {
		books = new ArrayList<SuggestBook>();
		for (TopListBookInfo b : infos) {
			SuggestBook book = new SuggestBook(b);
			books.add(book);
		}
	}
	
	
	@Override
	public long getItemId(int position) {
		// Item ids are positions, so an id follows the slot, not the book, when the list changes.
		return position;
	}
	
	@Override
	public Object getItem(int position) {
		return books.get(position);
	}
	
	@Override
	public int getCount() {
		return books.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a newly inflated view needs its children looked up; recycled views already carry a
		// ViewHolder in their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_item_top_list, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.top_list_book_name_in_grid_view);
			viewHolder.coverView = (ImageView) convertView.findViewById(R.id.top_list_cover_in_grid_view);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();
		
		SuggestBook book = (SuggestBook) getItem(position);
		viewHolder.nameView.setText(book.getName());
		ImageLoaderHelper.getInstance().displayImage(book.getCover(), viewHolder.coverView, ImageOptions.coverOptions);

		return convertView;
	}
}
