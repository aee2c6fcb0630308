/*
 * Inflates and fills one task list row from a Task: its name, an experience reward line, and a
 * status area that shows a to-do badge, a progress count or nothing extra, depending on the task's
 * state. The row is built once in the constructor and handed out through getView.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.TaskManager;
import com.zalratec.database.Task;

public class TaskItemView {

	private Context context;
	RelativeLayout itemView;
	TextView statusView;
	TextView expView;

	public TaskItemView(Context context, Task task) {
		this.context = context;
		bindTask(task);
	}

	@SuppressLint("InflateParams") private void bindTask(Task task) {
		// Inflated without a parent, so the root's XML layout params are not applied until the
		// caller adds the view to a container.
		itemView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listview_item_task, null);

		TextView txvTaskName = (TextView) itemView.findViewById(R.id.text_view_task_name);
		txvTaskName.setText(task.getName());

		expView = (TextView) itemView.findViewById(R.id.text_view_task_exp);
		// getUnitType is used as an index into TASK_UNITS and must fall within that array.
		expView.setText("+" + task.getExp() + "经验" + TaskManager.TASK_UNITS[task.getUnitType()]);

		statusView = (TextView) itemView.findViewById(R.id.text_view_task_status);
		bindStatus(task);
	}

	@SuppressWarnings("deprecation") private void bindStatus(Task task) {
		Resources resources = context.getResources();
		int orangeColor = resources.getColor(R.color.orange);
		// Finished tasks only recolor the reward line; the status view keeps its layout defaults.
		if (task.isFinished()) { // already done
			expView.setTextColor(orangeColor);
		} else if (task.getTotal() <= 1) { // status view
			statusView.setText(context.getString(R.string.task_status_todo));
			statusView.setTextColor(resources.getColor(R.color.gray));
			statusView.setBackgroundResource(R.drawable.background_border_gray);
		} else { // progress view
			// Example: progress 3 of total 5 reads "3 / 5" with only the 3 in orange; the span's
			// exclusive end keeps the appended text out of it.
			SpannableStringBuilder builder = new SpannableStringBuilder(String.valueOf(task.getProgress()));
			builder.setSpan(new ForegroundColorSpan(orangeColor), 0, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.append(" / ");
			builder.append(String.valueOf(task.getTotal()));
			statusView.setText(builder);
			statusView.setTextColor(resources.getColor(R.color.gray));
			statusView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public View getView() {
		return itemView;
	}

}
