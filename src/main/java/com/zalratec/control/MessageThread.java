/*
 * Runs one background thread with its own Looper that handles app events in order. Callers post an
 * Event with an optional payload, or a Runnable, and dispatchMessage handles it on this thread:
 * refreshing tasks, syncing the account and member info, reporting community and ad statistics, or
 * running the Runnable. The handler exists only once run() has started, so events sent before then
 * are dropped. On startup the thread queues INIT_PERSONAL_INFO, and a successful sync there queues
 * TASK_FINISH for task 0.
 */
package com.zalratec.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.zalratec.ReaderApplication;
import com.zalratec.database.Task;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.modal.Statistic;
import com.zalratec.uc.UCAccountLoader;
import com.zalratec.util.StringUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.AppConfig;
import com.utils.log.Log.Logger;

import java.util.AbstractMap.SimpleEntry;

public class MessageThread extends Thread {
    private static final String TAG = MessageThread.class.getSimpleName();

    /**
     * Created eagerly; start() must be called on it exactly once, since a Thread can only be
     * started a single time.
     */
    private static MessageThread INSTANCE = new MessageThread();

    /**
     * Written on this thread in run() and read from caller threads, hence volatile; it stays null
     * until run() executes.
     */
    private volatile Handler handler = null;

    /**
     * Ordinals serve as Message.what and dispatchMessage maps them back by position, so inserting
     * or reordering constants changes the codes.
     */
    public enum Event {
        TASK_FINISH,
        INIT_PERSONAL_INFO,
        COMMUNITY_MSG,
        CHECK_PERSONAL_INFO,
        RUNNABLE,
    }

    public static MessageThread getInstance() {
        return INSTANCE;
    }

    private MessageThread() {
        super(TAG);
    }

    public void sendEvent(Event event, Object obj) {
        sendEvent(event, obj, 0);
    }

    public void sendEvent(Event event, Object obj, int delay) {
        if (handler != null) {
            // A null payload sends an empty message, otherwise the payload rides in obj; delay is
            // in milliseconds.
            if (null == obj) {
                handler.sendEmptyMessageDelayed(event.ordinal(), delay);
            } else {
                Message msg = Message.obtain();
                msg.what = event.ordinal();
                msg.obj = obj;
                handler.sendMessageDelayed(msg, delay);
            }
        }
    }

    public void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    /**
     * Runnables travel as RUNNABLE events, so they run on this thread in queue order with the
     * other events.
     */
    public void postDelayed(Runnable runnable, int delay) {
        sendEvent(Event.RUNNABLE, runnable, delay);
    }

    private void dispatchMessage(Message message) {
        Logger.debug(TAG, "handle msg:" + message.what);

        // Codes outside the enum's range are ignored.
        if (message.what < 0 || message.what >= Event.values().length) {
            return;
        }

        Event event = Event.values()[message.what];

        switch (event) {
            case TASK_FINISH:
                // TASK_FINISH needs an Integer payload naming the task id to refresh.
                if (null != message.obj && message.obj instanceof Integer) {
                    int taskid = ((Integer) message.obj).intValue();
                    TaskManager.getInstance().refreshTask(taskid);
                } else {
                    Logger.error(TAG, "err job finish msg:" + message.what);
                }

                break;

            case COMMUNITY_MSG:
                // The entry's key must be an Integer and its value a String; the generic types are
                // not checked at runtime.
                if (null != message.obj && message.obj instanceof SimpleEntry<?, ?>) {
                    reportCommunityEvent((SimpleEntry<Integer, String>) message.obj);
                } else {
                    Logger.error(TAG, "err community msg:" + message.what);
                }

                break;

            case INIT_PERSONAL_INFO:
                // The local account is mirrored into the personal info first, logging out when
                // none exists, before member info is synced.
                if (TaskUtils.isAccountSyncEnabled()) {
                    QihooAccount localAccount = UCAccountLoader.getLocalAccount();
                    if (null == localAccount) {
                        UserManager.getInstance().getPersonalInfo().logout();
                    } else {
                        UserManager.getInstance().getPersonalInfo().update(localAccount);
                    }
                }

                // An OUTOFDATE sync shows a toast, which works here because this thread has a
                // Looper; any other result refreshes task 0 through a queued TASK_FINISH.
                if (UserManager.getInstance().syncMemberInfo() == UserManager.ResultCode.OUTOFDATE) {
                    showToast(R.string.err_outofdate);
                } else {
                    sendEvent(Event.TASK_FINISH, Integer.valueOf(0));
                }
                break;

            case CHECK_PERSONAL_INFO:
                checkPersonalInfo();
                break;

            case RUNNABLE:
                if (null != message.obj && message.obj instanceof Runnable) {
                    ((Runnable) message.obj).run();
                } else {
                    Logger.error(TAG, "err job finish msg:" + message.what);
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void run() {
        // The Looper must be prepared before the Handler is created, because the no-argument
        // Handler binds to the current thread's Looper.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        if (null == handler) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    MessageThread.this.dispatchMessage(msg);
                }
            };
        }

        // Queued just before loop() starts, so it is the first message handled once the handler
        // exists.
        sendEvent(Event.INIT_PERSONAL_INFO, null);

        Looper.loop();
    }

    private void showToast(int res) {
        Toast.makeText(ReaderApplication.getAppContext(), res, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps an event type to a statistics label, and for types 1 to 6 also refreshes the matching
     * task and adds a local statistic item; e.g. type 4 gives label community004, refreshes task 3
     * and counts a reply. Types not listed leave the label null and report nothing.
     */
    private void reportCommunityEvent(SimpleEntry<Integer, String> event) {
        int type = event.getKey().intValue();
        String label = null;

        switch (type) {
            case 1:
                label = "community001";
                TaskManager.getInstance().refreshTask(2);
                Statistic.getInstance().addStatisticItem("static-item-publish");
                break;

            case 2:
                label = "community002";
                TaskManager.getInstance().refreshTask(4);
                Statistic.getInstance().addStatisticItem("static-item-publish");
                break;

            case 3:
            case 4:
                if (type == 3) {
                    label = "community003";
                } else {
                    label = "community004";
                }

                TaskManager.getInstance().refreshTask(3);
                Statistic.getInstance().addStatisticItem("static-item-reply");
                break;

            case 5:
            case 6:
                if (type == 5) {
                    label = "community005";
                } else {
                    label = "community006";
                }

                TaskManager.getInstance().refreshTask(5);
                Statistic.getInstance().addStatisticItem("static-item-favor");
                break;

            case 7:
                label = "community009";

                // The entry's value must parse as an int; if it does not or saving fails, the
                // label is cleared so no event is reported, and types 8 and 9 follow the same
                // rule.
                try {
                    UserManager.getInstance().setPostNotice(0,
                            Integer.parseInt(event.getValue()));
                    UserManager.getInstance().commitPrefs();
                } catch (Exception e) {
                    label = null;
                }

                break;

            case 8:
                label = "community010";

                try {
                    UserManager.getInstance().setCollectNotice(0,
                            Integer.parseInt(event.getValue()));
                    UserManager.getInstance().commitPrefs();
                } catch (Exception e) {
                    label = null;
                }

                break;

            case 9:
                label = "community011";

                try {
                    UserManager.getInstance().setMsgNotice(0,
                            Integer.parseInt(event.getValue()));
                    UserManager.getInstance().commitPrefs();
                } catch (Exception e) {
                    label = null;
                }

                break;

            case 100:
                label = "ad001";
                break;

            case 101:
                label = "ad002";
                break;

            case 102:
                label = "ad003";
                break;

            case 110:
                label = "ad004";
                break;

            case 111:
                label = "ad005";
                break;

            case 112:
                label = "ad006";
                break;

            case 120:
                label = "ad007";
                break;

            case 121:
                label = "ad008";
                break;

            case 122:
                label = "ad009";
                break;
            default:
                break;
        }

        // Only a non-empty label is sent to the QHStatAgent event reporter.
        if (!StringUtils.isEmpty(label)) {
            com.qihoo.sdk.report.QHStatAgent.onEvent(ReaderApplication.getAppContext(), label);
        }
    }

    private void checkPersonalInfo() {
        PersonalInfo personalInfo = UserManager.getInstance().getPersonalInfo();
        if (personalInfo.isLogin()) {
            Task task = TaskManager.getInstance().getTask(0);
            // For a logged-in user, a task-0 timestamp that is not zero days old triggers a fresh
            // INIT_PERSONAL_INFO; a missing task 0 skips it.
            if (null != task && TimeUtils.daysSince(task.getLastTime()) != 0) {
                sendEvent(Event.INIT_PERSONAL_INFO, null);
            }

            // 更新基础值
            AppConfig.levelPower = PowerManager.getCurBookCapacityLevel(personalInfo.getValidLevel());
        }
    }
}
