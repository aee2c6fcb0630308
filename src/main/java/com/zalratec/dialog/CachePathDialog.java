/*
 * Shows one single-choice row per available app files directory, as reported by
 * getExternalFilesDirs, with the current cache path checked. A tap closes the dialog. When the
 * path has changed, the tap also stores the path in ConfigManager, closes BookGetter and tells the
 * listener.
 */
package com.zalratec.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.control.BookGetter;
import com.zalratec.control.ConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Lets the user choose on which storage the chapters are cached (phone storage or a card). */
public class CachePathDialog extends BaseDialog implements AdapterView.OnItemClickListener {

	public interface PathSelectListener {
		void onPathSelected(String newPath);
	}

	/**
	 * Holds the absolute paths in the same order as the list rows, so a row position indexes it
	 * directly.
	 */
	private final List<String> paths = new ArrayList<String>();
	private PathSelectListener listener;

	public CachePathDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_dialog);
		((TextView) findViewById(R.id.list_dialog_title)).setText(R.string.cache_path_dialog_title);
		List<String> names = new ArrayList<String>();
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 0; i < dirs.length; i++) {
			// Storage that is not available gives a null entry, which gets no row.
			if (dirs[i] == null) {
				continue;
			}
			paths.add(dirs[i].getAbsolutePath());
			// Naming uses the index in dirs, not in paths, so with dirs [A, null, C] the rows read
			// internal, then card 2.
			names.add(i == 0 ? context.getString(R.string.cache_path_dialog_internal)
					: context.getString(R.string.cache_path_dialog_external, i));
		}
		ListView listView = (ListView) findViewById(R.id.list_dialog_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, names));
		listView.setOnItemClickListener(this);
		int current = paths.indexOf(ConfigManager.getCurCachePath());
		// A stored path that matches no directory checks the first row.
		listView.setItemChecked(current < 0 ? 0 : current, true);
	}

	public void setListener(PathSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = paths.get(position);
		// The dialog is dismissed before the check, so choosing the current path just closes it.
		dismiss();
		if (path.equals(ConfigManager.getCurCachePath())) {
			return;
		}
		ConfigManager.setCurCachePath(path);
		// The new path is committed before BookGetter is closed.
		ConfigManager.commit();
		// The chapter database opens again in the new place.
		BookGetter.getInstance().close();
		// The listener is optional and is called last, after the switch.
		if (listener != null) {
			listener.onPathSelected(path);
		}
	}
}
