/*
 * Walks the directory tree named by the "scanPath" intent extra on a background thread, lists
 * qualifying text files, and lets the user select files not yet in the library and import them.
 * ScanThread posts each hit to the main-thread Handler, which appends it to foundFiles, refreshes
 * the adapter and updates a progress dialog whose stop button cancels the walk. Selections live in
 * checkedFiles keyed by list position, while files already in localBooks open a read menu instead.
 * onDestroy cancels the thread and purges queued messages so no pending work reaches a finished
 * screen.
 */
package com.zalratec.localreader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.BaseActivity;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.widget.ActionSheet;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class LocalBookScanActivity extends BaseActivity implements View.OnClickListener {

	private ListView dirList;

	private View refreshView;

	private View bottomToolView;

	private TextView importView;

	// 本地已导入书籍
	private List<LocalBook> localBooks;

	// 记录已选择文件
	private HashMap<Integer, File> checkedFiles;

	private TextView selectAllView;

	private File scanRoot;

	private LocalBookFileAdapter adapter;

	private TextView scanInfoView;

	private WarningDialog scanDialog;

	private ArrayList<File> foundFiles;

	private ScanThread scanThread;

	/**
	 * Text-file count reported by the adapter; comparing it with checkedFiles.size() decides
	 * whether the select-all button selects or clears.
	 */
	private int selectedCount;

	/**
	 * On success the library is reloaded from the controller so findBookByPath recognises the
	 * newly imported files, and the adapter gets the fresh list.
	 */
	private LocalBookImportTask.ImportLocalBookListener importCallback = new LocalBookImportTask.ImportLocalBookListener() {

		@Override
		public void onImportSuccess() {
			clearSelection();
			localBooks = LocalBookController.getInstance().getAllLocalBook(false);
			adapter.resetLocalBookList(localBooks);
			selectedCount = adapter.getDirTextFileNumber();
			Toast.makeText(LocalBookScanActivity.this, R.string.message_imported_success, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onImportFail(String path) {

		}
	};

	/**
	 * The suffix test here is case-sensitive, so a name ending ".TXT" is filtered out before
	 * classifyFile ever sees it; directories pass so the walk can descend.
	 */
	private FilenameFilter fileFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {

			File file = new File(dir.getAbsolutePath() + "/" + filename);

			if (filename.endsWith(".txt") || file.isDirectory()) {
				return true;
			}

			return false;
		}
	};

	/**
	 * Set by ScanThread.run and cleared by the stop button and onDestroy; while false the handler
	 * drops queued MSG_APPEND_FILE messages.
	 */
	private boolean scanning = false;

	/**
	 * Incremented on each progress tick; buildScanMessage turns it into a cycling run of dots.
	 */
	private int dotCount = 0;

	private static final int MSG_START_SCAN = 1001;
	private static final int MSG_APPEND_FILE = 1002;
	private static final int MSG_SHOW_SCAN_DIALOG = 1005;
	private static final int MSG_SCAN_COMPLETE = 1004;
	private static final int MSG_SCAN_UPDATE_MSG = 1003;

	/**
	 * Built without a Looper argument, so it binds to the thread creating the activity; every UI
	 * change caused by the scan runs here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case MSG_START_SCAN:
				// Clears previous results so a rescan starts its count at zero.
				foundFiles.clear();
				refreshView.setVisibility(View.GONE);
				scanInfoView.setText(getString(R.string.scan_result, foundFiles.size()));
				startScan();
				// Starts the dot animation; the tick below only reschedules itself while the
				// dialog is showing, so dismissing the dialog ends the loop.
				sendEmptyMessageDelayed(MSG_SCAN_UPDATE_MSG, 1000);
				break;

			case MSG_SHOW_SCAN_DIALOG: {
				showScanDialog();
			}
				break;

			case MSG_APPEND_FILE:
				if (scanning) {
					File file = (File) msg.obj;
					foundFiles.add(file);
					adapter.setData(foundFiles);
					adapter.notifyDataSetChanged();
					// Scrolls to the newest entry so the user sees files as they arrive.
					dirList.setSelection(adapter.getCount() - 1);
					scanInfoView.setText(getString(R.string.scan_result, foundFiles.size()));
					if (scanDialog != null && scanDialog.isShowing()) {
						scanDialog.setMessage(buildScanMessage());
					}
				}
				break;

			case MSG_SCAN_UPDATE_MSG:
				if (scanning) {
					if (scanDialog != null && scanDialog.isShowing()) {
						scanDialog.setMessage(buildScanMessage());
						sendEmptyMessageDelayed(MSG_SCAN_UPDATE_MSG, 1500);
						dotCount++;
					}
				}
				break;

			case MSG_SCAN_COMPLETE:
				// The dialog is posted 200 ms after the thread starts, so a scan finishing sooner
				// never opens it.
				removeMessages(MSG_SHOW_SCAN_DIALOG);
				removeMessages(MSG_SCAN_UPDATE_MSG);
				if (scanDialog != null && scanDialog.isShowing()) {
					scanDialog.dismiss();
				}

				// No hits shows a toast; otherwise the refresh button appears so the user can
				// rescan.
				if (foundFiles.size() == 0) {
					Toast.makeText(LocalBookScanActivity.this, R.string.scan_none_message, Toast.LENGTH_SHORT).show();
				} else {
					refreshView.setVisibility(View.VISIBLE);
				}
				foundFiles.clear();
				dotCount = 0;
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_book_scan);

		String scanDirPath = getIntent().getStringExtra("scanPath");
		// A missing or empty path closes the screen before any view or scan is set up.
		if (TextUtils.isEmpty(scanDirPath)) {
			finish();
		} else {
			scanRoot = new File(scanDirPath);
			localBooks = LocalBookController.getInstance().getAllLocalBook(false);
			checkedFiles = new HashMap<Integer, File>();
			foundFiles = new ArrayList<File>();
			initLoadingView();
			handler.sendEmptyMessageDelayed(MSG_START_SCAN, 100);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops a running scan and drops what it queued, so nothing reaches the closed screen.
		if (scanThread != null) {
			scanThread.cancel();
		}
		scanning = false;
		// A null token removes every pending callback and message, including delayed dialog and
		// tick messages.
		handler.removeCallbacksAndMessages(null);
		if (scanDialog != null && scanDialog.isShowing()) {
			scanDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initLoadingView() {
		dirList = (ListView) findViewById(R.id.dir);
		scanInfoView = (TextView) findViewById(R.id.current_scan_info);

		refreshView = findViewById(R.id.scan_refesh);
		refreshView.setOnClickListener(this);
		findViewById(R.id.btn_on_actionbar_back).setOnClickListener(this);
		bottomToolView = findViewById(R.id.bottom_tool_view);
		importView = (TextView) findViewById(R.id.import_view);
		selectAllView = (TextView) findViewById(R.id.select_all_view);

		importView.setOnClickListener(this);
		selectAllView.setOnClickListener(this);

		adapter = new LocalBookFileAdapter(this, localBooks);
		dirList.setAdapter(adapter);
		dirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
				final File file = adapter.getItem(pos);
				// Clicks on directory entries are ignored.
				if (file.isFile()) {
					handleItemClick(view, file, pos);
				}
			}
		});
	}

	private void handleItemClick(View itemView, final File file, int position) {

		final LocalBook book = findBookByPath(file);
		// Imported books open the read menu only while no selection is in progress, i.e. the
		// bottom bar is hidden.
		if (book != null) {
			if (bottomToolView.getVisibility() == View.GONE) {
				showReadMenu(book);
			}
		} else {
			LocalBookFileAdapter.ViewHolder holder = (LocalBookFileAdapter.ViewHolder) itemView.getTag();
			if (checkedFiles.containsKey(position)) {
				holder.checkBox.setChecked(false);
				checkedFiles.remove(position);
			} else {
				holder.checkBox.setChecked(true);
				checkedFiles.put(position, file);
			}
			updateBottomBar();
		}

	}

	private ActionSheet readMenuDialog;

	private void showReadMenu(final LocalBook book) {
		String[] menus = new String[] { getString(R.string.read_local_immediate) };

		readMenuDialog = new ActionSheet(this, menus);
		readMenuDialog.setListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onItemSelected(int optionId) {
				if (optionId == 0) {
					LocalBookReaderActivity.launch(LocalBookScanActivity.this, book.getBid());
				}
			}
		});
		readMenuDialog.show(0);
	}

	private void updateBottomBar() {
		// Example: three files checked out of three text files shows the bar, labels import with
		// 3, and turns select-all into cancel.
		bottomToolView.setVisibility(checkedFiles.size() == 0 ? View.GONE : View.VISIBLE);

		importView.setText(getString(R.string.btn_import_number_label, checkedFiles.size()));

		selectedCount = adapter.getDirTextFileNumber();
		adapter.setSelectedData(checkedFiles.keySet());
		selectAllView
				.setText(selectedCount == checkedFiles.size() ? R.string.cancel : R.string.btn_select_all);
	}

	private void clearSelection() {
		checkedFiles.clear();
		bottomToolView.setVisibility(View.GONE);
	}

	private
	void selectAll(boolean select) {
		if (select) {
			int size = adapter.getListData().size();
			for (int i = 0; i < size; i++) {
				File file = adapter.getListData().get(i);
				// Stops at the first non-file entry, so any files listed after it are left
				// unselected.
				if (!file.isFile()) {
					break;
				}
				LocalBook book = this.findBookByPath(file);
				// Imported books and files already checked are skipped.
				if (book == null && !this.checkedFiles.containsValue(file)) {
					checkedFiles.put(i, file);
				}
			}
			QHStatAgent.onEvent(this, "bendi010");
		} else {
			checkedFiles.clear();
		}
		updateBottomBar();
		adapter.setSelectedData(checkedFiles.keySet());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_on_actionbar_back:
			finish();
			break;

		case R.id.select_all_view:
			selectedCount = adapter.getDirTextFileNumber();
			// When everything is already selected this clears; otherwise it selects all.
			selectAll(selectedCount != checkedFiles.size());
			break;

		case R.id.import_view:
			importSelected();
			QHStatAgent.onEvent(this, "bendi012");
			break;

		case R.id.scan_refesh:
			handler.sendEmptyMessageDelayed(MSG_START_SCAN, 100);
			QHStatAgent.onEvent(this, "bendi009");
			break;
		}
	}

	private void importSelected() {
		ArrayList<File> list = new ArrayList<File>();
		// Order follows HashMap iteration, not list order.
		list.addAll(checkedFiles.values());
		LocalBookImportTask importer = new LocalBookImportTask();
		importer.importLocalBook(list, importCallback);
	}

	private void startScan() {
		// Each scan creates a new thread; the field only ever refers to the latest one.
		scanThread = new ScanThread(scanRoot);
		scanThread.start();
	}

	private class ScanThread extends Thread {

		private static final int APPEND_FILE = 1001;
		private static final int APPEND_DIir = 1002;
		private static final int DISCARD = 1003;

		private File rootDir;

		/**
		 * Volatile because cancel() runs on the main thread while the scanner reads it.
		 */
		private volatile boolean cancelled;

		public ScanThread(File file) {
			this.rootDir = file;
			this.cancelled = false;
		}

		public void cancel() {
			this.cancelled = true;
		}

		@Override
		public void run() {
			scanning = true;
			handler.sendEmptyMessageDelayed(MSG_SHOW_SCAN_DIALOG, 200);
			scanDirectory(rootDir);
			// Sent even after cancellation, so the dialog is closed and dotCount reset either way.
			handler.sendEmptyMessage(MSG_SCAN_COMPLETE);
		}

		// breadth-first walk of the directory tree
		private void scanDirectory(File rootDir) {

			Queue<File> dirs = new LinkedList<File>();
			dirs.offer(rootDir);
			while (dirs.size() != 0 && !cancelled) {
				File dir = dirs.poll();
				File[] files = dir.listFiles(fileFilter);
				// listFiles returns null for unreadable directories or I/O errors; such
				// directories are skipped.
				if (files == null) {
					continue;
				}
				for (File file : files) {
					// Checking per entry lets a stop take effect midway through a large directory.
					if (cancelled) {
						return;
					}

					int result = classifyFile(file);

					if (result == APPEND_FILE) {
						Message msg = handler.obtainMessage(MSG_APPEND_FILE);
						msg.obj = file;
						handler.sendMessage(msg);
					} else if (result == APPEND_DIir) {
						dirs.offer(file);
					}
				}
			}
		}

		private int classifyFile(File file) {

			// Example: "novel.txt" of 20480 bytes is kept; "chatlog.txt" is dropped for containing
			// "log"; an 8 KB file is dropped as 10 KB or smaller.
			boolean isTextFile = file.isFile() && !file.getName().contains("log") && !file.getName().startsWith(".")
					&& file.length() > 10 * 1024 && file.getName().toLowerCase().endsWith(".txt");

			// Hidden directories are not descended into.
			boolean isFilderFile = file.isDirectory() && !file.getName().startsWith(".");

			if (isTextFile) {
				return APPEND_FILE;
			} else if (isFilderFile) {
				return APPEND_DIir;
			} else {
				return DISCARD;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With a selection active, back clears it instead of leaving the screen.
		if (bottomToolView.getVisibility() == View.VISIBLE) {
			selectedCount = adapter.getDirTextFileNumber();
			selectAll(false);
		} else {
			super.onBackPressed();
		}
	}

	private LocalBook findBookByPath(File file) {
		LocalBook targetBook = null;
		// Compares absolute path strings one by one and returns null when none match.
		for (LocalBook book : localBooks) {
			if (book.getBookPath().equals(file.getAbsolutePath())) {
				targetBook = book;
				break;
			}
		}
		return targetBook;
	}

	private void showScanDialog() {
		// Built once and reused across rescans.
		if (scanDialog == null) {
			scanDialog = new WarningDialog(this);
			scanDialog.setTitle(R.string.scan_title);
			scanDialog.setMessage(R.string.scan_message);
			scanDialog.setSecondButton(R.string.message_stop, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing scanning makes the handler drop appends still queued; the thread
					// still posts MSG_SCAN_COMPLETE.
					if (scanThread != null) {
						scanThread.cancel();
						scanning = false;
					}
					if (scanDialog != null && scanDialog.isShowing()) {
						scanDialog.dismiss();
					}
					refreshView.setVisibility(View.VISIBLE);
					QHStatAgent.onEvent(LocalBookScanActivity.this, "bendi008");
				}

			});
			// Not cancelable, so only the stop button closes it during a scan.
			scanDialog.setCancelable(false);
		}
		scanDialog.show();
	}

	private String buildScanMessage() {

		String base = getString(R.string.scan_message_number, foundFiles.size());
		StringBuilder builder = new StringBuilder(base);
		builder.append(".");

		int max = 4;

		// Example: dotCount 5 gives 5 % 4 = 1 extra dot, two dots in total; the count cycles
		// through one to four dots.
		for (int i = 0; i < (dotCount % max); i++) {
			builder.append(".");
		}

		return builder.toString();
	}
}
