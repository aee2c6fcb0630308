/*
 * Shows two grids of book categories, one filled from the boy_favorite_category string array and
 * one from girl_favorite_category, and opens the book list for the category the user taps. Both
 * grids get their adapter from the same makeAdapter factory and share this activity as their click
 * listener. A click reads the label shown in the tapped cell and passes it as both the query and
 * the name to BookListActivity. The status bar is tinted orange after the grids are set up, and
 * QHStatAgent is told about resume and pause.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.R;
import com.zalratec.utils.SystemBarTintManager;
import com.zalratec.widget.NoScrollingGridView;
import com.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookCategoryActivity extends Activity implements AdapterView.OnItemClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_category);
		init();
        SystemBarTintManager.useSystemBar(this, R.color.orange);
	}

    @Override
    protected void onResume() {
        super.onResume();
        QHStatAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        QHStatAgent.onPause(this);
    }

	private void init(){
		NoScrollingGridView mBoyGridView = (NoScrollingGridView)findViewById(R.id.book_category_grid_view_boy_favorite);
		mBoyGridView.setAdapter(makeAdapter(getResources().getStringArray(R.array.boy_favorite_category)));
		mBoyGridView.setOnItemClickListener(this);
		
		NoScrollingGridView mGirlGridView = (NoScrollingGridView)findViewById(R.id.book_category_grid_view_girl_favorite);
		mGirlGridView.setAdapter(makeAdapter(getResources().getStringArray(R.array.girl_favorite_category)));
		mGirlGridView.setOnItemClickListener(this);
	}
	
	/**
	 * Each string becomes a one-entry map under the key "name". SimpleAdapter binds that entry to
	 * the category_grid_view_button text in each grid cell. An empty array gives an empty grid.
	 */
	private SimpleAdapter makeAdapter(String[] categoryNames){
		List<HashMap<String,Object>> dataList=new ArrayList<HashMap<String,Object>>();
		for (String categoryName : categoryNames) {
			HashMap<String,Object> category=new HashMap<String,Object>();
			category.put("name", categoryName);
			dataList.add(category);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, 
				dataList, 
				R.layout.gridview_item_category, 
				new String[]{"name"}, 
				new int[]{R.id.category_grid_view_button});
		return adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.info(LOG_TAG,"onItemSelected, position=" + position);
		
		// The label is read back from the tapped cell rather than from the adapter data, so
		// whatever text the cell shows becomes the search query.
		TextView button = (TextView)view.findViewById(R.id.category_grid_view_button);
		String query = button.getText().toString();
		
		Intent intent = new Intent(this, BookListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("query", query);
		bundle.putString("name", query);
		// The extras are wrapped in an inner Bundle stored under "bundle", so the receiving
		// activity must read that key first.
		intent.putExtra("bundle", bundle);
		startActivity(intent);
	}
	
	private static final String LOG_TAG = BookCategoryActivity.class.getName();
}
