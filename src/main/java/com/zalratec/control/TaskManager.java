/*
 * Reads and updates the user's task rows through an ORMLite DAO, and attaches to each row the two
 * target values from a static table indexed by task id. TASK_NAMES, TASK_UNITS and TASK_TARGETS
 * are parallel arrays of seven entries, and every method skips ids outside that range. toString
 * and restoreTasks turn progress into a text of the form "today@id:progress:lastTime;..." and
 * back, and the text is only restored on the day it was written. resetTasks clears progress on
 * every in-range task and saves each one.
 */
package com.zalratec.control;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;
import com.zalratec.database.Task;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.util.StringUtils;
import com.utils.TimeUtils;
import com.utils.log.Log.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {
    private static final String TAG = TaskManager.class.getSimpleName();

    private static TaskManager instance = null;

    /**
     * Index i in each of these three arrays describes the task whose id is i.
     */
    public static final String[] TASK_NAMES = {"每日登陆","阅读书籍","发帖","回帖","发书评","点赞","分享"};
    public static final String[] TASK_UNITS = {"/天","/章","/篇","/条","/篇","/次","/次"};
    /**
     * Each row gives the two values passed to Task.setTarget for the task with that id.
     */
    public static final int[][] TASK_TARGETS = {
            {1,20},
            {50,1},
            {2,10},
            {10,2},
            {2,20},
            {10,1},
            {1,20}
    };

    private RuntimeExceptionDao<Task, Integer> taskDao = null;

    private TaskManager() {
        taskDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(),DataBaseHelper.class).getTaskDao();
    }

    public static TaskManager getInstance(){
        if(instance==null){
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Rows whose id is outside the target table are left out, and the targets set here live only
     * on the returned objects.
     */
    public List<Task> getAllTasks(){
        List<Task> all = taskDao.queryForAll();
        List<Task> target = new ArrayList<>();
        for(Task t:all){
            int i = t.getTaskId();
            if(i<0||i>=TASK_TARGETS.length)
                continue;

            t.setTarget(TASK_TARGETS[i][0], TASK_TARGETS[i][1]);
            target.add(t);
        }
        return target;
    }

    /**
     * Does nothing for an out-of-range id, while no user is logged in, or when no row exists for
     * the id.
     */
    public void refreshTask(int taskId){
        if(taskId<0||taskId>=TASK_TARGETS.length)
            return;

        PersonalInfo p = UserManager.getInstance().getPersonalInfo();
        if(!p.isLogin()){
            return;
        }

        Task task = taskDao.queryForId(taskId);
        if(task!=null){
            task.setTarget(TASK_TARGETS[taskId][0], TASK_TARGETS[taskId][1]);
            task.applyPersonalInfo(p);
        }

    }

    /**
     * Update failures are logged and swallowed, so callers get no error signal.
     */
    public void saveTask(Task task){
        try{
            taskDao.update(task);
        }catch (Exception e){
            Logger.debug("task", e);
        }
    }

    public Task getTask(int id){
        return taskDao.queryForId(id);
    }

    public void resetTasks() {
        List<Task> list = getAllTasks();
        for(Task t:list){
            t.setProgress(0);
            t.setDate(0);
            t.setLastTime(0);
            saveTask(t);
        }
    }

    @Override
    public String toString() {
        // For today's value D and two tasks this yields "D@0:1:5;1:30:7;", one
        // "id:progress:lastTime;" record per in-range task.
        int today = TimeUtils.getToday();
        List<Task> tasks = getAllTasks();
        StringBuilder builder = new StringBuilder(String.valueOf(today));
        builder.append("@");
        for(Task t:tasks){
            builder.append(t.getTaskId()).append(":")
                    .append(t.getProgress()).append(":")
                    .append(t.getLastTime()).append(";");
        }
        return builder.toString();
    }

    public void restoreTasks(String s){
        if(StringUtils.isEmpty(s))
            return;
        int index = s.indexOf("@");
        if(index<0||index>=s.length())
            return;

        try{
            String date = s.substring(0, index);
            int d = Integer.parseInt(date);

            // Only a status of 0, meaning the stored date is today, goes on; text from any other
            // day is ignored.
            int status = TimeUtils.compareWithToday(d);

            if(status!=0)
                return;

            // Each record needs two colons and a semicolon; for "D@3:40:12;" the loop reads id 3,
            // progress 40 and last time 12, then moves start past the semicolon and stops at the
            // end. A missing separator makes indexOf return -1, substring throws, and the catch
            // below ends the loop with earlier records already saved.
            int start = ++index;
            while(start<s.length()){
                int tid,progress,ltime;
                index = s.indexOf(":", start);
                tid = Integer.parseInt(s.substring(start,index));
                start = ++index;
                index = s.indexOf(":",start);
                progress = Integer.parseInt(s.substring(start, index));
                start = ++index;
                index = s.indexOf(";",start);
                ltime = Integer.parseInt(s.substring(start,index));
                start = ++index;

                // Ids with no stored row are skipped without error.
                Task task = getTask(tid);
                if(task!=null){
                    task.setProgress(progress);
                    task.setDate(d);
                    task.setLastTime(ltime);
                    saveTask(task);
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, e);
        }
    }

}
