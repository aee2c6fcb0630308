/*
 * Single-choice dialog built from the list_dialog layout: a title, platform single-choice rows for
 * the items, and the first checked row set in the constructor. Clicking a row dismisses the dialog
 * and passes the row's position to the listener, if one is set.
 */
package com.zalratec.widget;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.dialog.BaseDialog;

/** A dialog with one choice out of a list; the choice is told to the listener and closes it. */
public class FatSettingDialog extends BaseDialog implements AdapterView.OnItemClickListener {

	public interface FatSettingListener {
		void onSelected(int position);
	}

	private final ListView listView;
	private FatSettingListener listener;

	public FatSettingDialog(Context context, String title, String[] items, int checked) {
		super(context);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_dialog);
		((TextView) findViewById(R.id.list_dialog_title)).setText(title);
		listView = (ListView) findViewById(R.id.list_dialog_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items));
		listView.setOnItemClickListener(this);
		setChecked(checked);
	}

	public void setListener(FatSettingListener listener) {
		this.listener = listener;
	}

	public void setChecked(int position) {
		// In single-choice mode, checking one row unchecks the one checked before.
		listView.setItemChecked(position, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no listener, the dialog still closes and the choice is dropped.
		dismiss();
		if (listener != null) {
			listener.onSelected(position);
		}
	}
}
