/*
 * Shows a titled multiple-choice list in a BaseDialog. setItems fills the list and checks every
 * row. The confirm button collects the checked rows, closes the dialog and hands their positions
 * to the listener. The positions index the names array last passed to setItems.
 */
package com.zalratec.widget;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/** Lists the files of a download, all checked at first; the button imports the checked ones. */
public class ImportDialog extends BaseDialog {

	public interface OnItemsChosenListener {
		void onItemsChosen(List<Integer> chosens);
	}

	private final TextView titleView;
	private final ListView listView;
	private final TextView confirmView;
	private OnItemsChosenListener listener;

	public ImportDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_dialog);
		titleView = (TextView) findViewById(R.id.list_dialog_title);
		listView = (ListView) findViewById(R.id.list_dialog_list);
		// Multiple-choice mode makes the ListView keep a checked state for each row, which the
		// click handler reads back.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		confirmView = (TextView) findViewById(R.id.list_dialog_button);
		confirmView.setVisibility(View.VISIBLE);
		confirmView.setText(R.string.confirm);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> chosens = new ArrayList<Integer>();
				// Rows whose state was never set read as false, and scanning 0 to count−1 yields
				// the positions in ascending order: names {a, b, c} with b unchecked give [0, 2].
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < listView.getCount(); i++) {
					if (checked.get(i)) {
						chosens.add(i);
					}
				}
				// The dialog closes before the listener runs, and an empty list is still delivered
				// when nothing is checked.
				dismiss();
				if (listener != null) {
					listener.onItemsChosen(chosens);
				}
			}
		});
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setConfirmText(int resId) {
		confirmView.setText(resId);
	}

	public void setItems(String[] names) {
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
		// Checking happens after setAdapter so every row starts out chosen.
		for (int i = 0; i < names.length; i++) {
			listView.setItemChecked(i, true);
		}
	}

	public void setOnItemsChosenListener(OnItemsChosenListener listener) {
		this.listener = listener;
	}
}
