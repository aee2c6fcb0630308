/*
 * Lists the reading records of one shelf area by name and opens a tapped record in
 * ContentActivity. onCreate wires the title bar and the list. onResume fetches the area's records
 * from BookshelfController again each time and rebuilds the adapter from them. A subclass picks
 * another area only by changing mArea and mTitleRes before onCreate runs.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.modal.DBReadRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The books of one shelf area, the fat area (1) here; a tap opens the book for reading.
 */
public class BookShelfFatAreaActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * The area number passed to BookshelfController. Instance initializers in subclasses run
	 * before onCreate, so values set there are used for the title and the query.
	 */
	protected int mArea = 1;
	protected int mTitleRes = R.string.bookshelf_yangfei_area_title;
	private List<DBReadRecord> mRecords = new ArrayList<DBReadRecord>();
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf_favorites_area);
		((TextView) findViewById(R.id.text_on_actionbar_title)).setText(mTitleRes);
		findViewById(R.id.btn_on_actionbar_favorites_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView = (ListView) findViewById(R.id.listview_bookshelf_favorites_area);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, as books may have left the area meanwhile.
		mRecords = BookshelfController.getInstance().getRecordsByArea(mArea);
		List<String> names = new ArrayList<String>();
		for (DBReadRecord record : mRecords) {
			names.add(record.getName());
		}
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mRecords directly. This holds because the adapter's names were built
		// from the same list, in the same order, in onResume.
		ContentActivity.launch(this, mRecords.get(position).getId());
	}
}
