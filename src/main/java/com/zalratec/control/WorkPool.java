/*
 * Runs one background thread with its own Looper that handles app chores in queue order:
 * personal-info sync, task refreshes, community and ad event reporting, and arbitrary Runnables.
 * Callers post a WorkPoolMsg through sendMsg, sendMsgDelay or sendRunnable, and its ordinal
 * becomes Message.what. The handler created in run() maps that ordinal back to the enum and
 * dispatches on the worker thread. The thread must be started before posting, because the handler
 * exists only once run() has begun. Startup queues INIT_PERSONAL_INFO, and a successful sync then
 * queues TASK_FINISH for task 0.
 */
package com.zalratec.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.R;
import com.zalratec.ReaderApplication;
import com.zalratec.database.Task;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.modal.Statistic;
import com.zalratec.util.StringUtils;
import com.utils.Date;
import com.utils.config.Config;
import com.utils.log.Log;

import java.util.AbstractMap;

/**
 * 后台工作线程, 单例
 */
public class WorkPool extends Thread {

    private final static String LOG_TAG = WorkPool.class.getSimpleName();

    /**
     * Each constant's ordinal is sent as Message.what, so handleMessage's dispatch depends on this
     * declaration order matching values().
     */
    public enum WorkPoolMsg {
        TASK_FINISH,
        INIT_PERSONAL_INFO,
        COMMUNITY_MSG,
        CHECK_PERSONAL_INFO,
        RUNNABLE
    }

    /**
     * Created eagerly at class load; some caller still has to start the thread before any message
     * is handled.
     */
    private static WorkPool sInstance = new WorkPool();

    /**
     * Built inside run() on the worker thread so it binds to that thread's Looper; while it is
     * null, sendMsgDelay silently drops every request.
     */
    private Handler mHandler = null;

    private WorkPool() {
        super(LOG_TAG);
    }

    public static WorkPool getInstance() {
        return sInstance;
    }

    public void sendMsg(WorkPoolMsg msg, Object args) {
        sendMsgDelay(msg, args, 0);
    }

    /**
     * A null args sends an empty message; otherwise the payload rides in Message.obj, which
     * handleMessage type-checks per kind. A delayMs of 0 means as soon as the queue reaches it.
     */
    public void sendMsgDelay(WorkPoolMsg msg, Object args, int delayMs) {
        if (mHandler != null) {
            if (args == null) {
                mHandler.sendEmptyMessageDelayed(msg.ordinal(), delayMs);
            } else {
                Message message = Message.obtain();
                message.what = msg.ordinal();
                message.obj = args;
                mHandler.sendMessageDelayed(message, delayMs);
            }
        }
    }

    public void sendRunnable(Runnable runnable) {
        sendRunnable(runnable, 0);
    }

    /**
     * The Runnable travels as the obj of a RUNNABLE message, so it runs on the worker thread in
     * order with the other messages.
     */
    public void sendRunnable(Runnable runnable, int delayMs) {
        sendMsgDelay(WorkPoolMsg.RUNNABLE, runnable, delayMs);
    }

    private void handleMessage(Message msg) {
        Log.debug(LOG_TAG, "handle msg:" + msg.what);
        // Protects the values()[what] lookup below by ignoring any what outside 0 to
        // values().length - 1.
        if (msg.what < 0 || msg.what >= WorkPoolMsg.values().length) {
            return;
        }

        switch (WorkPoolMsg.values()[msg.what]) {
            case TASK_FINISH:
                // The payload is a task id; a non-Integer obj is logged and skipped.
                if (msg.obj != null && msg.obj instanceof Integer) {
                    int taskId = (Integer) msg.obj;
                    TaskManager.getInstance().refreshTask(taskId);
                } else {
                    Log.warn(LOG_TAG, "err job finish msg:" + msg.what);
                }
                break;
            case INIT_PERSONAL_INFO:
                // The sync blocks this thread. Only an OUTOFDATE result shows a toast; any other
                // result marks task 0 finished through a newly queued message rather than a direct
                // call.
                if (UCManager.getInstance().syncUpdatePersonalInfo() == UCManager.ResultCode.OUTOFDATE) {
                    showToast(R.string.err_outofdate);
                } else {
                    sendMsg(WorkPoolMsg.TASK_FINISH, 0);
                }
                break;
            case COMMUNITY_MSG:
                if (msg.obj != null && msg.obj instanceof AbstractMap.SimpleEntry) {
                    handleCommunityMsg((AbstractMap.SimpleEntry) msg.obj);
                } else {
                    Log.warn(LOG_TAG, "err community msg:" + msg.what);
                }
                break;
            case CHECK_PERSONAL_INFO:
                checkPersonalInfo();
                break;
            case RUNNABLE:
                if (msg.obj != null && msg.obj instanceof Runnable) {
                    ((Runnable) msg.obj).run();
                } else {
                    Log.warn(LOG_TAG, "err job finish msg:" + msg.what);
                }
                break;
        }
        return;
    }

    /**
     * Prepares a Looper only if this thread has none, creates the handler once, queues the initial
     * sync, then blocks in Looper.loop() for the thread's lifetime.
     */
    public void run() {

        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    WorkPool.this.handleMessage(msg);
                }
            };
        }

        sendMsg(WorkPoolMsg.INIT_PERSONAL_INFO, null);

        Looper.loop();
    }

    private void showToast(int resId) {
        Toast.makeText(ReaderApplication.getGlobalContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The entry key picks a task refresh, a statistic item and an analytics event id. Keys 3 and 4
     * share refreshTask(3) and the reply statistic but report different ids; for example, key 4
     * yields "community004". Keys 5 and 6 do the same with task 5. Keys 7 to 9 parse the value as
     * an int count; if that throws, the exception is swallowed and no event is sent. Keys 100 to
     * 122 only report ad events, and unlisted keys do nothing.
     */
    private void handleCommunityMsg(AbstractMap.SimpleEntry<Integer, String> object) {
        String eventId = null;
        int msg = object.getKey();
        switch (msg) {
            case 1:
                TaskManager.getInstance().refreshTask(2);
                Statistic.getInstance().addStatisticItem("static-item-publish");
                eventId = "community001";
                break;
            case 2:
                TaskManager.getInstance().refreshTask(4);
                Statistic.getInstance().addStatisticItem("static-item-publish");
                eventId = "community002";
                break;
            case 3:
            case 4:
                if (msg == 3) {
                    eventId = "community003";
                } else {
                    eventId = "community004";
                }
                TaskManager.getInstance().refreshTask(3);
                Statistic.getInstance().addStatisticItem("static-item-reply");
                break;

            case 5:
            case 6:
                if (msg == 5) {
                    eventId = "community005";
                } else {
                    eventId = "community006";
                }
                TaskManager.getInstance().refreshTask(5);
                Statistic.getInstance().addStatisticItem("static-item-favor");
                break;

            case 7:
                try {
                    UCManager.getInstance().updateNewPostNum(0, Integer.parseInt(object.getValue()));
                    UCManager.getInstance().commit();
                    eventId = "community009";
                } catch (Exception e) {
                }
                break;
            case 8:
                try {
                    UCManager.getInstance().updateNewCollectNum(0, Integer.parseInt(object.getValue()));
                    UCManager.getInstance().commit();
                    eventId = "community010";
                } catch (Exception e) {
                }
                break;
            case 9:
                try {
                    UCManager.getInstance().updateNewMsgNum(0, Integer.parseInt(object.getValue()));
                    UCManager.getInstance().commit();
                    eventId = "community011";
                } catch (Exception e) {
                }
                break;
            case 100:
                eventId = "ad001";
                break;
            case 101:
                eventId = "ad002";
                break;
            case 102:
                eventId = "ad003";
                break;

            case 110:
                eventId = "ad004";
                break;
            case 111:
                eventId = "ad005";
                break;
            case 112:
                eventId = "ad006";
                break;

            case 120:
                eventId = "ad007";
                break;
            case 121:
                eventId = "ad008";
                break;
            case 122:
                eventId = "ad009";
                break;
        }

        if (!StringUtils.isEmpty(eventId)) {
           QHStatAgent.onEvent(ReaderApplication.getGlobalContext(), eventId);
        }
    }

    /**
     * Acts only for a logged-in user. It queues a fresh sync when task 0 exists and
     * Date.getDaysOfNow of its last time is nonzero. The bookshelf limit is then set from the
     * valid level of the info read before that sync runs.
     */
    private void checkPersonalInfo() {
        final PersonalInfo info = UCManager.getInstance().getPersonalInfo();
        if(info.isLogin()) {
            Task task = TaskManager.getInstance().getTask(0);
            if (task != null && Date.getDaysOfNow(task.getLastTime()) != 0) {
                sendMsg(WorkPoolMsg.INIT_PERSONAL_INFO, null);
            }

            Config.BOOKSHELF_MAX_NUM = PowerManager.getBookCapacity(info.getValidLevel());
        }
    }
}
