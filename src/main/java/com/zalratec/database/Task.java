package com.zalratec.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.control.TaskManager;
import com.zalratec.modal.PersonalInfo;
import com.utils.TimeUtils;

/**
 * A daily personal task (table Task), one row per id of TaskManager's tables. The progress counts
 * for the day in mDate (yyyyMMdd); mLastTime is when it last counted, in seconds. Target and exp
 * come from TaskManager.TASK_TARGETS through setTarget.
 */
@DatabaseTable(tableName = "Task")
public class Task {

    @DatabaseField(id = true)
    int mTaskId;
    @DatabaseField
    int mProgress;
    @DatabaseField
    int mDate;
    @DatabaseField
    int mLastTime;

    private int mTotal = 1;
    private int mExp;

    Task() {
    }

    Task(int taskId) {
        mTaskId = taskId;
    }

    public void setTarget(int total, int exp) {
        mTotal = total;
        mExp = exp;
    }

    /**
     * Counts one more step for today and gives its exp to the user, up to the day's target.
     */
    public void applyPersonalInfo(PersonalInfo info) {
        int today = TimeUtils.getToday();
        if (mDate != today) {
            mDate = today;
            mProgress = 0;
        }
        if (mProgress >= mTotal) {
            return;
        }
        mProgress++;
        mLastTime = TimeUtils.currentTimeSeconds();
        info.addExperience(mExp);
        TaskManager.getInstance().saveTask(this);
    }

    public int getTaskId() {
        return mTaskId;
    }

    public int getTaskType() {
        return mTaskId;
    }

    public int getUnitType() {
        return mTaskId;
    }

    public String getName() {
        return TaskManager.TASK_NAMES[mTaskId];
    }

    public int getExp() {
        return mExp;
    }

    public int getTotal() {
        return mTotal;
    }

    /**
     * Today's progress; 0 when the stored one is of another day.
     */
    public int getProgress() {
        return mDate == TimeUtils.getToday() ? mProgress : 0;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public boolean isFinished() {
        return getProgress() >= mTotal;
    }

    public void setDate(int date) {
        mDate = date;
    }

    public int getLastTime() {
        return mLastTime;
    }

    public void setLastTime(int lastTime) {
        mLastTime = lastTime;
    }
}
