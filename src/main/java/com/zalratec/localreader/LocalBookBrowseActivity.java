/*
 * Lets the user browse external storage, tick files that are not yet imported and import them as
 * local books, or open a book that is already imported. onCreate loads the imported book list,
 * picks the storage root and wires up the list. Tapping a directory moves the adapter there
 * through showDirectory, which also drops the selection. Tapping a file either opens an action
 * sheet for a known book or toggles that row in selectedFiles, and refreshSelectionState keeps the
 * toolbar, import count and select-all label in step. Import passes the selection to
 * LocalBookImportTask, whose success callback reloads the book list.
 */
package com.zalratec.localreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.BaseActivity;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.widget.ActionSheet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalBookBrowseActivity extends BaseActivity implements View.OnClickListener {
	private ListView fileListView;
	private View scanView, gotoParentView,bottomToolView;
	private TextView importView,selectAllView,currentPathView;
	/**
	 * rootDir is the directory shown first; parentRootDir is the one above it and is the highest
	 * directory navigation can reach.
	 */
	private File rootDir, currentDir,parentRootDir; 
	private List<LocalBook> books ;
	private LocalBookFileAdapter adapter;
	/**
	 * Selection is keyed by adapter position, so it only has meaning for the directory currently
	 * shown; every directory change clears it.
	 */
	private HashMap<Integer, File> selectedFiles;
	private ActionSheet actionSheet;
	/**
	 * Holds the adapter's text-file count for the current directory, which is compared with the
	 * selection size to choose between select all and cancel.
	 */
	private int selectedCount ;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_book_browser);
		// The book list is loaded before initViews because the adapter and findBook both read it.
		books = LocalBookController.getInstance().getAllLocalBook(false);
		selectedFiles = new HashMap<Integer, File>();
		initLoadingView();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	private void initLoadingView() {
		// If /mnt/sdcard exists as a directory, parentRootDir becomes /mnt; otherwise the platform
		// external storage directory is used, with / as the upper limit.
		File sdDir = new File("/mnt/sdcard");
		if (sdDir.exists() && sdDir.isDirectory())  {
			rootDir = sdDir;
			parentRootDir = rootDir.getParentFile();
		} else {
			rootDir = Environment.getExternalStorageDirectory();
			parentRootDir = new File("/");
		}
	}

	private void initViews() {
		fileListView = (ListView) findViewById(R.id.dir);
		scanView = findViewById(R.id.scan_view);
		currentPathView = (TextView)findViewById(R.id.current_path);
		gotoParentView = findViewById(R.id.goto_parent_path);
		gotoParentView.setOnClickListener(this);
		findViewById(R.id.btn_on_actionbar_back).setOnClickListener(this);
		bottomToolView = findViewById(R.id.bottom_tool_view);
		importView = (TextView) findViewById(R.id.import_view);
		selectAllView = (TextView)findViewById(R.id.select_all_view);
		importView.setOnClickListener(this);
		selectAllView.setOnClickListener(this);
		// When no upper limit is known, the list gets no adapter, no item listener and no path
		// text.
		if (parentRootDir == null) {
			return;
		}
		currentDir = rootDir; 
		adapter = new LocalBookFileAdapter(this, rootDir, books);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = adapter.getItem(position);
				if (file.isDirectory()) {
					showDirectory(file);
					QHStatAgent.onEvent(LocalBookBrowseActivity.this, "bendi004");
				} else {
					onFileItemClick(view, file,position );
				}
			}
		});
		currentPathView.setText(currentDir.getAbsolutePath());	
		scanView.setOnClickListener(this);
	} 
	
	private void showDirectory(File dir) {
		currentDir = dir;
		currentPathView.setText(currentDir.getAbsolutePath());
		adapter.setRootFile(currentDir);
		adapter.notifyDataSetChanged();
		// The up button hides only at parentRootDir, so the user can climb one level above
		// rootDir, for example from /mnt/sdcard to /mnt.
		gotoParentView.setVisibility(parentRootDir.equals(currentDir) ? View.INVISIBLE : View.VISIBLE);
		selectedFiles.clear();
		bottomToolView.setVisibility(View.GONE);
	}
	
	/**
	 * Handler for the up button: climbs one level unless already at parentRootDir, and returns
	 * false when nothing changed.
	 */
	private boolean goToParentDirectory() {
		boolean result =  false;
		if (parentRootDir.equals(currentDir)) {
			return result;
		}
		File parentFile = currentDir.getParentFile();
		if (parentFile != null) {
			showDirectory(parentFile);
			result = true;
		} 
		return result;
	}

	/**
	 * The back-key variant also stops at rootDir, so pressing back at rootDir closes the activity
	 * instead of climbing higher.
	 */
	private boolean goUpDirectory() {
		boolean result =  false;
		if (rootDir.equals(currentDir) || parentRootDir.equals(currentDir)) {
			return result;
		}
		File parentFile = currentDir.getParentFile();
		if (parentFile != null) {
			showDirectory(parentFile);
			result = true;
		} 
		return result;
	}

	/**
	 * Imported books are never selectable; a tap on one opens the read sheet, but only while no
	 * selection is active, and is ignored otherwise.
	 */
	private void onFileItemClick(View view, File file, int position) {
		LocalBook b = findBook(file);
		if (b != null) {
			if (bottomToolView.getVisibility() == View.GONE) {
				showBookActions(b);
				QHStatAgent.onEvent(this, "bendi005");
			}
			return;
		}
		// The checkbox is flipped through the row's ViewHolder tag so it changes at once, without
		// rebinding the list.
		LocalBookFileAdapter.ViewHolder holder = (LocalBookFileAdapter.ViewHolder)view.getTag();
		boolean checked;
		if (selectedFiles.containsKey(position)) {
			checked = false;
			holder.checkBox.setChecked(checked);
			selectedFiles.remove(position);
		} else {
			checked = true;
			holder.checkBox.setChecked(checked);
			selectedFiles.put(position, file);
		}
		refreshSelectionState();
	}
	/**
	 * This sheet has one entry: index 0 launches the reader with the book id, and cancelling only
	 * reports an analytics event.
	 */
	private void showBookActions(final LocalBook b) {
		actionSheet = new ActionSheet(this, new String[]{getString(R.string.read_local_immediate)});
		actionSheet.setListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onItemSelected(int which) {
				if (which == 0) {
					LocalBookReaderActivity.launch(LocalBookBrowseActivity.this, b.getBid());
					QHStatAgent.onEvent(LocalBookBrowseActivity.this, "bendi006");
				}
			}
		});
		actionSheet.setOnCancelListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onItemSelected(int index) {
				QHStatAgent.onEvent(LocalBookBrowseActivity.this, "bendi007");
			}
		});
		actionSheet.show(0);
	}
	
	/**
	 * The label follows the counts: with 5 text files and 5 selected it reads cancel, and with 3
	 * of 5 it reads select all; an empty map hides the toolbar.
	 */
	private void refreshSelectionState() {
		bottomToolView.setVisibility(selectedFiles.size() == 0 ? View.GONE : View.VISIBLE);
		importView.setText(getString(R.string.btn_import_number_label, selectedFiles.size()));
		selectedCount = adapter.getDirTextFileNumber();
		adapter.setSelectedData(selectedFiles.keySet());
		selectAllView.setText(selectedCount == selectedFiles.size()? R.string.cancel : R.string.btn_select_all);
	}
	
	
	private void clearSelection() {
		selectedFiles.clear();
		bottomToolView.setVisibility(View.GONE);
	}
	
	/**
	 * Each plain file taken up to the first other entry, and not already imported or selected, is
	 * added under its list index, so its key matches the positions used by row taps.
	 */
	private void setAllSelected(boolean isSelected) {
		int size;
		File file;
		if (isSelected) {
			size = this.adapter.getListData().size();
			for (int i=0; i<size; i++ ) {
				file = this.adapter.getListData().get(i);
				// stop at the first entry that is not a regular file
				if (!file.isFile()) {
					break;
				}
				if (findBook(file) ==null && !selectedFiles.containsValue(file)) {
					selectedFiles.put(i, file);
				}
			}
			QHStatAgent.onEvent(this, "bendi010");
		} else {
			selectedFiles.clear();
		}
		refreshSelectionState();
		adapter.setSelectedData(selectedFiles.keySet());
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * After a successful import the selection is dropped and the book list reloaded, so the new
	 * files become known books and can no longer be selected. A failed import changes nothing.
	 */
	private LocalBookImportTask.ImportLocalBookListener importCallback = new LocalBookImportTask.ImportLocalBookListener() {
		@Override
		public void onImportSuccess() {
			clearSelection();
			books = LocalBookController.getInstance().getAllLocalBook(false);
			adapter.resetLocalBookList(books);
			selectedCount = adapter.getDirTextFileNumber();
			Toast.makeText(LocalBookBrowseActivity.this, R.string.message_imported_success, Toast.LENGTH_SHORT).show();
		}
		@Override
		public void onImportFail(String error) {
		}
	};
	
	@Override
	public void onClick(View view) {
		Intent i;
		switch (view.getId()) {
		case R.id.btn_on_actionbar_back:
			finish();
			break;
		case R.id.scan_view:
			 i = new Intent(this, LocalBookScanActivity.class);
			// The scan screen starts from the directory currently being viewed.
			i.putExtra("scanPath",currentDir.getAbsolutePath());
			startActivity(i);
			QHStatAgent.onEvent(this, "bendi002");
			break;
		case R.id.goto_parent_path:
			goToParentDirectory();
			QHStatAgent.onEvent(this, "bendi003");
			break;
		case R.id.select_all_view:
			// Toggles the selection: with 4 text files and 4 selected it clears everything, and
			// with 1 of 4 selected it selects the rest.
			selectedCount = adapter.getDirTextFileNumber();
			setAllSelected( !(selectedCount == selectedFiles.size()));
			break;
		case R.id.import_view:
			importSelected();
			QHStatAgent.onEvent(this, "bendi011");
			break;
		}
	}

	private void importSelected() {
		final ArrayList<File> files = new ArrayList<File>();
		// The list order follows the HashMap's iteration order, not the on-screen positions.
		files.addAll(selectedFiles.values());
		new LocalBookImportTask().importLocalBook(files, importCallback);
	}
	
	/**
	 * Back first cancels an active selection, then climbs directories, and only closes the
	 * activity once at rootDir or parentRootDir.
	 */
	@Override
	public void onBackPressed(){
		if (bottomToolView.getVisibility() == View.VISIBLE) {
			selectedCount = adapter.getDirTextFileNumber();
			setAllSelected(false);
			return;
		}
		if (!goUpDirectory()) {
			super.onBackPressed();
		}
	}
	
	// Returns the already imported book stored at the file's path, or null.
	private LocalBook findBook(File file) {
		for (LocalBook b : books) {
			if (b.getBookPath().equals(file.getAbsolutePath())) {
				return b;
			}
		}
		return null;
	}
}
