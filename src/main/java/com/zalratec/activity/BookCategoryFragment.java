/*
 * Displays one book category parsed from the "book_category" bytes in the fragment arguments. The
 * list shows one row per second-level category, and each row holds a grid of that category's
 * items. Tapping a grid item opens BookTagsListActivity with the item name as both query and name,
 * plus the serialized item under "item". The fragment itself is the click listener of every grid.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;

import java.util.List;

import proto.ReaderConfig;
import proto.ReaderConfig.BookCategory;
import proto.ReaderConfig.BookCategorySecond;
import proto.ReaderConfig.CategoryItem;

public class BookCategoryFragment extends Fragment implements OnItemClickListener {
	private View rootView = null;
	private ReaderConfig.BookCategory category;
	private BookCategoryAdapter adapter;
	protected ListView listView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_list, container, false);
		listView = (ListView) rootView.findViewById(R.id.list_view);
		Bundle args = getArguments();
		// If the arguments are missing or parsing fails, the exception is dropped and category
		// stays null, which gives an adapter with zero rows.
		if (args != null) {
			try {
				category = ReaderConfig.BookCategory.parseFrom(args.getByteArray("book_category"));
			} catch (Exception e) {
			}
		}
		adapter = new BookCategoryAdapter(getActivity(),category);
		listView.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// parent is a row's GridView, whose CategoryItemAdapter returns CategoryItem objects, so
		// the cast holds. The list view itself gets no click listener here.
		CategoryItem categoryItem = (CategoryItem) parent.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), BookTagsListActivity.class);
		intent.putExtra("query", categoryItem.getItemname());
		intent.putExtra("name", categoryItem.getItemname());
		intent.putExtra("item", categoryItem.toBuilder().build().toByteArray());
		startActivity(intent);
	}

	public class BookCategoryAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private BookCategory category;

		public BookCategoryAdapter(Context context, BookCategory category) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			this.category = category;
		}

		@Override
		public int getCount() {
			// Returning zero when category is null keeps getSecondCategory, which reads category
			// directly, from ever being called.
			return category == null ? 0 : category.getSecondcategoryCount();
		}

		@Override
		public Object getItem(int position) {
			return getSecondCategory(position);
		}

		public BookCategorySecond getSecondCategory(
				int position) {
			return category.getSecondcategoryList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holderView = null;
			// View holder reuse: a newly inflated row stores its child views in its tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_category_list, parent, false);
				holderView = new ViewHolder();
				holderView.titleView = (TextView) convertView.findViewById(R.id.category_list_text_list_type);
				holderView.gridView = (GridView) convertView.findViewById(R.id.category_list_grid_view);
				holderView.divider = convertView.findViewById(R.id.top_divider);
				convertView.setTag(holderView);
			} else {
				holderView = (ViewHolder) convertView.getTag();
			}
			BookCategorySecond vo = getSecondCategory(position);
			holderView.titleView.setText(vo.getName());
			// A new grid adapter is made on every bind, so a recycled row shows the items of the
			// category now at its position.
			holderView.gridView.setAdapter(new CategoryItemAdapter(vo.getCategoryitemsList()));
			holderView.gridView.setOnItemClickListener(BookCategoryFragment.this);
			return convertView;
		}

		private class ViewHolder {
			TextView titleView;
			View divider;
			GridView gridView;
		}
	}

	private class CategoryItemAdapter extends BaseAdapter {
		List<CategoryItem> items;

		public CategoryItemAdapter(List<CategoryItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return getCategoryItem(position);
		}

		public CategoryItem getCategoryItem(int position) {
			// Returns null only when items is null. getCount is then 0, so the grid never asks for
			// an item.
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated with no parent, so the layout_ attributes on the item layout's root are
				// not applied. The TextView is looked up again on every bind.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gridview_item_category, null);
			}
			TextView txtName = (TextView) convertView.findViewById(R.id.category_grid_view_button);
			txtName.setText(items.get(position).getItemname());
			return convertView;
		}
	}
}
