/*
 * Builds one task list row from a TaskInfo: the constructor inflates the row layout and fills the
 * name, experience and status once, and reset later updates only the status label. Callers place
 * the row in a container through getView.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.modal.TaskInfo;

public class TaskView {

  private static final int TODO_TEXT_COLOR = R.color.green;
  private static final int DONE_TEXT_COLOR = R.color.gray;

  RelativeLayout mBase;
  TextView mTaskStatus;
  private Context mContext;

  public TaskView(Context context, TaskInfo info) {
    mContext = context;

    init(info);
  }

  public void reset(final TaskInfo info) {
    setTaskStatus(info.getmTaskStatus());
  }

  @SuppressLint("InflateParams")
  private void init(final TaskInfo info) {
    // Inflated without a parent, so the returned root has no layout params until a caller adds it
    // to a container.
    mBase = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.listview_item_task,
      null);
    TextView textName = (TextView) mBase.findViewById(R.id.text_view_task_name);
    textName.setText(info.getmTaskName());
    TextView textExp = (TextView) mBase.findViewById(R.id.text_view_task_exp);
    // The experience value is appended to a fixed text prefix.
    textExp.setText("经验+" + info.getmTaskExp());

    mTaskStatus = (TextView) mBase.findViewById(R.id.text_view_task_status);
    setTaskStatus(info.getmTaskStatus());
  }

  /**
   * Status 0 shows the to-do text in green and 1 shows the done text in gray, both on a
   * transparent background; any other value leaves the label as it was.
   */
  public void setTaskStatus(int status) {
    if (0 == status) {
      mTaskStatus.setText(mContext.getString(R.string.task_status_todo));
      mTaskStatus.setTextColor(mContext.getResources().getColor(TODO_TEXT_COLOR));
      mTaskStatus.setBackgroundColor(0);
    } else if (1 == status) {
      mTaskStatus.setText(mContext.getString(R.string.task_status_done));
      mTaskStatus.setTextColor(mContext.getResources().getColor(DONE_TEXT_COLOR));
      mTaskStatus.setBackgroundColor(0);
    }
  }

  public View getView() {
    return mBase;
  }
}
