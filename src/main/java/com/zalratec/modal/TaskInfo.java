package com.zalratec.modal;

/**
 * A task as TaskView shows it: name, exp it gives, status 0 to do or 1 done.
 */
public class TaskInfo {

	private String mTaskName;
	private int mTaskExp;
	private int mTaskStatus;

	public String getmTaskName() {
		return mTaskName;
	}

	public int getmTaskExp() {
		return mTaskExp;
	}

	public int getmTaskStatus() {
		return mTaskStatus;
	}
}
