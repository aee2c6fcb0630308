/*
 * Lists the books imported from local storage. Each resume reloads the list on a worker thread and
 * hands it to the main-thread Handler, which swaps the list and refreshes the adapter. A long
 * press opens a dialog that toggles the secret flag or deletes the book, using the list position
 * stored as the dialog tag. A tap opens the reader, or removes the entry if its file is gone. When
 * the list becomes empty, a delayed Handler message closes the activity.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.R;
import com.zalratec.control.ConfigManager;
import com.zalratec.localreader.LocalBookController;
import com.zalratec.localreader.LocalBookReaderActivity;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.utils.SystemBarTintManager;
import com.zalratec.widget.SelectDialog;
import com.utils.Date;
import com.utils.log.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BookShelfLocalBookActivity extends Activity {
	/**
	 * Index 0 labels the action for a non-secret book, index 1 the action for a secret one; the
	 * long-click handler picks between them.
	 */
	private static final String[] gSecretText = {
		"设为私密藏书",
		"取消私密藏书",	
	};
	
	private static final int gSelectItemSecret = 0;
	
	/**
	 * Dialog item order matters: index 0 (gSelectItemSecret) is the secret toggle, whose label is
	 * swapped per book, and index 1 is delete, matching case 1 in the dialog handler.
	 */
	private static final String[] gSelectItemText = {
		gSecretText[gSelectItemSecret],
		"删除",		
	};

	private ListView mListViewBookShelf;
	private ImageButton mBtnBack;
	private BookShelfListAdapter mAdapter;
	private List<LocalBook> mBookList = null;
	private SelectDialog mOperatorDialog = null;
	
	/**
	 * Created while the activity is constructed, so it runs on the main thread's looper. What 0
	 * carries a freshly loaded list and what 1 finishes the activity.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				List<LocalBook> loaded = (List<LocalBook>) msg.obj;
				// The loader's list object itself becomes mBookList, so later removals edit that
				// list directly.
				mBookList = loaded;
				mAdapter.notifyDataSetChanged();
				break;
			case 1:
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf_favorites_area);

		// An empty list, so the adapter reports zero rows until the first load arrives.
		mBookList = new ArrayList<LocalBook>();
		
		mListViewBookShelf = (ListView) findViewById(R.id.listview_bookshelf_favorites_area);
	    mBtnBack = (ImageButton) findViewById(R.id.btn_on_actionbar_favorites_back);
		TextView headText = (TextView) findViewById(R.id.text_on_actionbar_title);
		headText.setText(R.string.bookshelf_detail_local_area_title);
		
	    mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mOperatorDialog = new SelectDialog(this, null, gSelectItemText);
		mOperatorDialog.setOnClickLinstener(new SelectDialog.OnClickListener() {
			
			@Override
			public void onClick(int id) {
				// The position stored by the long-click handler as a boxed Integer tag; the book
				// is read from the current list at that index.
				final int pos = (Integer) mOperatorDialog.getTag();
				final LocalBook book = mBookList.get(pos);
				switch (id) {
				case gSelectItemSecret:
					// Passes the negation of the book's current flag, so each selection flips it.
					LocalBookController.getInstance().updateLocalBookSecret(book, !book.isSecret());
					// a book that just became secret leaves the list while secret books are hidden
					if (book.isSecret() && ConfigManager.isSecretHidden()) {
						mBookList.remove(pos);
						Toast.makeText(BookShelfLocalBookActivity.this, getString(R.string.bookshelf_operator_btn_set_secret_hint), Toast.LENGTH_SHORT).show();
					}
					mAdapter.notifyDataSetChanged();
					break;
				// Literal 1 is the index of the delete entry in gSelectItemText.
				case 1:
					LocalBookController.getInstance().deleteBook(book);
					// The record is deleted through the controller and the row removed locally, so
					// the UI updates without a reload.
					mBookList.remove(pos);
					
					mAdapter.notifyDataSetChanged();
					Toast.makeText(BookShelfLocalBookActivity.this, "<" + book.getBname() + ">" + getString(R.string.bookshelf_delete_msg_end), Toast.LENGTH_SHORT).show();
					
					if (mBookList.size() == 0) {
						// With no books left, message 1 finishes the activity 200 ms later;
						// onDestroy removes any still pending.
						mHandler.sendEmptyMessageDelayed(1, 200);
					}
					break;
				default:
					Log.error("error" , "error select dialog item");
					break;
				}
			}
		});
	    
		// The long-click listener returns true, so a long press never also triggers the click
		// listener.
		mListViewBookShelf.setOnItemLongClickListener(new onItemLongClickListener());
		mListViewBookShelf.setOnItemClickListener(new onItemClickListener());
	    // The adapter reads mBookList directly, so replacing or editing that field followed by
	    // notifyDataSetChanged is enough to refresh rows.
	    mAdapter = new BookShelfListAdapter(this);
		mListViewBookShelf.setAdapter(mAdapter);
		
	    SystemBarTintManager.useSystemBar(this, R.color.orange);
	}
	
	/**
	 * The worker thread loads a new list and posts it with what 0, so mBookList is replaced
	 * and the adapter refreshes on the main thread. The secret-hide flag is read at load time.
	 */
	private void getLocalBooks() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				LocalBookController controller = LocalBookController.getInstance();
				// The hide-secret setting is read each time a load runs, so a change takes effect
				// on the next resume.
				List<LocalBook> books = controller.getAllLocalBook(ConfigManager.isSecretHidden());
				mHandler.obtainMessage(0, books).sendToTarget();
			}
		};
		
		thread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		QHStatAgent.onResume(this);
		// Reloading on every resume picks up changes to books made while this activity was in the
		// background.
		getLocalBooks();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		QHStatAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending delayed finish so it cannot fire after the activity is destroyed.
		mHandler.removeMessages(1);
	}
	
	public class BookShelfListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private DecimalFormat mDecimalFormat;

		public BookShelfListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// Always two decimals with at least one integer digit: 0.5 formats as "0.50", 12.5 as
			// "12.50".
			mDecimalFormat = new DecimalFormat("#0.00");
		}

		@Override
		public int getCount() {
			if (mBookList != null) {
				return mBookList.size();
			}
			Log.debug("err", "mDataList is null");
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (mBookList != null) {
				return mBookList.get(position);
			}
			Log.debug("err", "mDataList is null");
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Standard row recycling: new rows are inflated and their views cached in a ViewHolder
			// tag, and recycled rows reuse that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.localbook_listview_bookshelf_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.mNameText = (TextView) convertView.findViewById(R.id.text_list_item_book_name);
				viewHolder.mCoverImage = (ImageView) convertView.findViewById(R.id.image_list_item_cover);
				viewHolder.mSecretFlag = (TextView) convertView.findViewById(R.id.text_list_secret_flag);
				viewHolder.mStatusText = (TextView) convertView.findViewById(R.id.text_list_item_book_status);
				viewHolder.mReadProgressText = (TextView) convertView.findViewById(R.id.text_list_item_book_progress);
				viewHolder.mReadTimeText = (TextView) convertView.findViewById(R.id.text_list_item_book_readtime);
				viewHolder.mCoverName = (TextView)convertView.findViewById(R.id.cover_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			LocalBook info = mBookList.get(position);
			viewHolder.mNameText.setText(info.getBname());
			viewHolder.mSecretFlag.setVisibility(info.isSecret() ? View.VISIBLE : View.GONE);
			//阅读状态
			viewHolder.mStatusText.setText(info.getChapterIndex() < 0 ? R.string.status_book_import : R.string.status_book_read);// 是否阅读过
			//阅读进度
			viewHolder.mReadProgressText.setText(info.getChapterIndex() < 0 ? getString(R.string.status_book_no_read) : getString(R.string.bookmark_progress, mDecimalFormat.format(info.getProgress() * 100.0) + "%"));
			viewHolder.mReadTimeText.setText(Date.getDateStringDisplay(info.getLastReadTime().getTime(), BookShelfLocalBookActivity.this));
			//封面
			viewHolder.mCoverImage.setImageResource(R.drawable.localbook_cover_txt);
			viewHolder.mCoverName.setText(info.getBname());
			return convertView;
		}

		private class ViewHolder {
			TextView mNameText;// 书名
			ImageView mCoverImage;// 图片
			TextView mStatusText;// 阅读状态（导入，最后阅读）
			TextView mReadProgressText; //阅读进度
			TextView mReadTimeText;//最后阅读时间
			TextView mSecretFlag;
			TextView mCoverName;
		}

	}

	private class onItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final LocalBook book = mBookList.get(position);
			mOperatorDialog.setTitle(book.getBname());
			mOperatorDialog.setTag(position);
			// Updates item 0's label to the action that applies to this book's current secret
			// state.
			mOperatorDialog.setItemText(gSelectItemSecret, book.isSecret() ? gSecretText[1] : gSecretText[0]);
			mOperatorDialog.show();
			return true;// true 消耗这个事件，后面OnClick不被调用
		}
	}

	private class onItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Goes through the adapter's getItem, so it reads the same mBookList entry at this
			// position.
			LocalBook info = (LocalBook)parent.getItemAtPosition(position);
			File file = new File(info.getBookPath());
			// A book whose file no longer exists is deleted and removed like a manual delete,
			// including the delayed finish when the list empties.
			if(!file.exists()) {
				LocalBookController.getInstance().deleteBook(info);
				mBookList.remove(position);
				
				mAdapter.notifyDataSetChanged();
				Toast.makeText(BookShelfLocalBookActivity.this, "<" + info.getBname() + ">" + getString(R.string.message_file_not_exists), Toast.LENGTH_SHORT).show();
				
				if (mBookList.size() == 0) {
					mHandler.sendEmptyMessageDelayed(1, 200);
				}
			} else if (info != null) {  
				LocalBookReaderActivity.launch(BookShelfLocalBookActivity.this, info.getBid());
			}
		}

	}
}
