/*
 * Adapts a list of TopListActivity topics into rows, each holding a title, a nested grid of books
 * and a "more" link. The context must be a TopListActivity, since getView casts it to look up each
 * topic's list name, query and more-text by the topic's index. Grid taps open an author detail
 * screen when the topic is an author list and otherwise go to the activity itself. The more link
 * starts BookListActivity with the topic's name and query.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.activity.AuthorDetailActivity;
import com.zalratec.activity.BookListActivity;
import com.zalratec.activity.TopListActivity;
import com.zalratec.modal.TopListBookInfo;

import java.util.List;

public class TopListListViewAdapter extends BaseAdapter {

  private static final String LOG_TAG = TopListListViewAdapter.class.getName();

  private LayoutInflater mInflater;

  private List<TopListActivity.TopicInfo> mDataList;
  private Activity mContext;

  public TopListListViewAdapter(Context context,
      List<TopListActivity.TopicInfo> dataList) {
    mContext = (Activity) context;
    mInflater = LayoutInflater.from(context);
    this.mDataList = dataList;
  }

  @Override
  public int getCount() {
    return mDataList.size();
  }

  @Override
  public TopListActivity.TopicInfo getItem(int position) {
    return mDataList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are plain positions, so an id does not follow an item if the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Rows are recycled: a new row is inflated and its child views cached in a ViewHolder set as
    // the tag, while a reused row takes its holder back from the tag.
    ViewHolder holder = null;
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.listview_item_top_list, parent, false);
      holder = new ViewHolder();
      holder.mTextView = (TextView) convertView.findViewById(R.id.top_list_text_list_type);
      holder.mGridView = (GridView) convertView.findViewById(R.id.top_list_grid_view);
      holder.mLayoutMore = convertView.findViewById(R.id.top_list_layout_more);
      holder.mTextViewMore = (TextView) convertView.findViewById(R.id.top_list_text_view_more);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    TopListActivity.TopicInfo item = getItem(position);
    final List<TopListBookInfo> itemData = item.getBooks();
    final int index = item.getIndex();
    // Both lookups are keyed by the topic's own index, not by the list position.
    final String name = ((TopListActivity)mContext).getBookListName(index);
    final String query = ((TopListActivity)mContext).getQuery(index);
    holder.mTextView.setText(name);
    // A fresh grid adapter and click listener are set on every bind, so a recycled row never keeps
    // the books or handler of the topic it showed before.
    holder.mGridView.setAdapter(new BookGridViewAdapter(mContext, itemData));

    if (item.isAuthorList()) {
      holder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
          TopListBookInfo info = (TopListBookInfo) parent.getItemAtPosition(position);
          AuthorDetailActivity.start(mContext, info.cover, info.name, info.author, info.classify, info.description);
        }
        
      });
    } else {
      holder.mGridView.setOnItemClickListener((TopListActivity)mContext);
    }
    
    holder.mTextViewMore.setText(((TopListActivity) mContext).getMore(index));
    // name and query are final locals captured by the listener, so each row's link opens the list
    // for the topic bound at that time.
    holder.mLayoutMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The list name and query travel in a nested Bundle stored under the "bundle" extra, with
        // keys "name" and "query".
        Intent intent = new Intent(mContext, BookListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("query", query);
        intent.putExtra("bundle", bundle);
        mContext.startActivity(intent);
      }
    });

    return convertView;
  }

  /**
   * Caches a row's child views so getView avoids repeated findViewById lookups.
   */
  private static class ViewHolder {
    TextView mTextView;
    GridView mGridView;
    View mLayoutMore;
    TextView mTextViewMore;
  }
}
