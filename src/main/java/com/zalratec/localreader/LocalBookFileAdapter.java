/*
 * A list adapter that shows the .txt files and subdirectories of a folder, marking text files as
 * imported when their absolute path equals the bookPath of some LocalBook in the supplied list.
 * setRootFile or setData fill the item list and recount the text files not yet imported, a number
 * callers read through getDirTextFileNumber. Row selection is a set of list positions that the
 * caller hands over through setSelectedData. getView shows a checkbox only for text files that are
 * not imported, and ticks it when that row's position is in the set. getListData returns the
 * adapter's own list, not a copy.
 */
package com.zalratec.localreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.localreader.modal.LocalBook;
import com.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class LocalBookFileAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<File> mFiles;
	/**
	 * Number of text files in mFiles whose path matches no book in mLocalBookList.
	 */
	private int mCurrentDirTextFileNumber;

	private List<LocalBook> mLocalBookList;
	/**
	 * Holds indices into mFiles. It belongs to the caller and is read while rows are bound.
	 */
	private Set<Integer> mSelectedSet;

	// Accepts .txt files and directories
	private FilenameFilter mTxtFileFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			// The full path is needed to test isDirectory. The extension check ignores case, so
			// "NOTES.TXT" passes.
			File file = new File(dir.getAbsolutePath() + "/" + filename);
			return filename.toLowerCase().endsWith(".txt") || file.isDirectory();
		}
	};

	/**
	 * The list starts empty until setData or setRootFile fills it.
	 */
	public LocalBookFileAdapter(Context context, List<LocalBook> localBookList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mLocalBookList = localBookList;
		mFiles = new ArrayList<File>();
	}

	public LocalBookFileAdapter(Context context, File rootFile, List<LocalBook> localBookList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mLocalBookList = localBookList;
		setRootFile(rootFile);
	}

	public int getDirTextFileNumber() {
		return mCurrentDirTextFileNumber;
	}

	/**
	 * Rebuilds the list from rootFile's direct children. listFiles returns null when rootFile is
	 * not a readable directory, which leaves the list empty and the count at 0.
	 */
	public void setRootFile(File rootFile) {
		mCurrentDirTextFileNumber = 0;
		if (mFiles == null) {
			mFiles = new ArrayList<File>();
		} else {
			mFiles.clear();
		}

		File[] files = rootFile.listFiles(mTxtFileFilter);

		if (files == null) {
			return;
		}

		ArrayList<File> dirs = new ArrayList<File>();

		// Text files keep the order listFiles gives them, while directories are gathered
		// separately so they can be sorted.
		for (File file : files) {
			if (file.isFile()) {
				mFiles.add(file);
				if (!isFileImported(file)) {
					mCurrentDirTextFileNumber++;
				}
			} else {
				dirs.add(file);
			}
		}

		// Compares whole paths in lower case, so "/sd/Books" sorts before "/sd/comics".
		Collections.sort(dirs, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getPath().toLowerCase().compareTo(rhs.getPath().toLowerCase());
			}
		});

		// Files first, then directories sorted by path
		mFiles.addAll(dirs);
	}

	public void resetLocalBookList(List<LocalBook> localBookList) {
		mLocalBookList = localBookList;
		mSelectedSet.clear();
		notifyDataSetChanged();
	}

	/**
	 * Copies the given files into the adapter's own list and recounts the unimported text files.
	 * Unlike resetLocalBookList, it does not call notifyDataSetChanged.
	 */
	public void setData(ArrayList<File> data) {
		mCurrentDirTextFileNumber = 0;
		mFiles.clear();
		mFiles.addAll(data);

		for (File file : mFiles) {
			if (file.isFile() && !isFileImported(file)) {
				mCurrentDirTextFileNumber++;
			}
		}
	}

	public void setSelectedData(Set<Integer> selectedSet) {
		mSelectedSet = selectedSet;
	}

	public ArrayList<File> getListData() {
		return mFiles;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public File getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A recycled row reuses the ViewHolder kept in its tag, so findViewById runs only once per
	 * inflated row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.localbook_file_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		applyData(holder, mFiles.get(position), position);
		return convertView;
	}

	/**
	 * Folder rows show how many .txt files and subfolders lie directly inside, with the checkbox
	 * and status both hidden.
	 */
	private void applyData(ViewHolder holder, File file, int position) {
		boolean isTxtFile = file.isFile();
		holder.icon.setImageResource(isTxtFile ? R.drawable.ic_file_txt : R.drawable.ic_file_folder);
		holder.filename.setText(isTxtFile ? getFileName(file) : file.getName());

		if (isTxtFile) {
			holder.info1.setText(mContext.getString(R.string.txt_file_label) + " / " + Utils.getReadableSize(file.length()));
			if (isFileImported(file)) {
				holder.checkBox.setVisibility(View.GONE);
				holder.status.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.status.setVisibility(View.GONE);
				if (mSelectedSet != null) {
					holder.checkBox.setChecked(mSelectedSet.contains(position));
				}
			}
		} else {
			holder.info1.setText(mContext.getString(R.string.file_sub_number, getDirSubFileCount(file)));
			holder.checkBox.setVisibility(View.GONE);
			holder.status.setVisibility(View.GONE);
		}
	}

	/**
	 * Cuts off the last extension. The end > 0 check keeps a name like ".txt", whose only dot is
	 * at index 0, whole.
	 */
	private String getFileName(File file) {
		int end = file.getName().lastIndexOf(".");
		return end > 0 ? file.getName().substring(0, end) : file.getName();
	}

	/**
	 * A linear scan over the book list, run for each text file in setRootFile and setData and for
	 * each bound row.
	 */
	private boolean isFileImported(File file) {
		boolean imported = false;
		for (LocalBook book : mLocalBookList) {
			if (book.getBookPath().equals(file.getAbsolutePath())) {
				imported = true;
				break;
			}
		}
		return imported;
	}

	/**
	 * Uses the same filter as the listing, and returns 0 when the folder cannot be listed.
	 */
	private int getDirSubFileCount(File file) {
		File[] files = file.listFiles(mTxtFileFilter);
		return null == files ? 0 : files.length;
	}

	public class ViewHolder {
		ImageView icon;
		TextView filename;
		TextView info1;
		CheckBox checkBox;
		TextView status;

		public ViewHolder(View root) {
			icon = (ImageView) root.findViewById(R.id.file_icon);
			filename = (TextView) root.findViewById(R.id.file_name);
			info1 = (TextView) root.findViewById(R.id.info_1);
			checkBox = (CheckBox) root.findViewById(R.id.check_box);
			status = (TextView) root.findViewById(R.id.text_view_status);
		}
	}

}
