/*
 * Base of offline-cache jobs: a row keyed by book id whose status is kept as an int and read back
 * through Status. Each state change (pause, waiting, restart, delete) sets the status and then
 * calls the subclass's save, so the stored row follows every change. checkValidAndSetNetType
 * records the current network and decides whether the job may start, and a listener set with
 * setFinishNotify can be told when the job ends.
 */
package com.zalratec.modal;

import com.j256.ormlite.field.DatabaseField;

/**
 * An offline-cache job, keyed by book id. Its status is stored as Status.getValue() in the
 * column "status".
 */
public abstract class CacheJob {

    public enum NetType {
        /**
         * The numbers are given explicitly and do not depend on declaration order.
         */
        NONE(0), WIFI(1), MOBILE(2);

        public final int value;

        NetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Status {
        /**
         * These ints are what the status column stores; changing one would misread rows already
         * saved.
         */
        WAITING(0), RUNNING(1), PAUSE(2), DELETED(3), REFRESH(4);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static Status valueOf(int value) {
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            // An unknown stored value maps to PAUSE; e.g. 7 gives PAUSE.
            return PAUSE;
        }
    }

    public interface NotifyJobFinish {
        void notifyJobFinish();
    }

    /**
     * Book id, the primary key of the job table.
     */
    @DatabaseField(id = true)
    protected String key = "";
    @DatabaseField
    protected int status = Status.WAITING.getValue();
    @DatabaseField
    protected boolean ignoreNet;
    @DatabaseField
    protected int jobType;

    /**
     * Not a database field; holds the network last passed to checkValidAndSetNetType.
     */
    protected NetType mNetType = NetType.NONE;
    protected NotifyJobFinish mFinishNotify;

    public String getKey() {
        return key;
    }

    public Status getStatus() {
        return Status.valueOf(status);
    }

    public void setStatus(Status status) {
        this.status = status.getValue();
    }

    public int getJobType() {
        return jobType;
    }

    public void setIsIgnoreNet(boolean ignore) {
        ignoreNet = ignore;
    }

    /**
     * Keeps the network type; true when the job may run on it (Wi-Fi, or any network when the
     * user allowed mobile data).
     */
    public boolean checkValidAndSetNetType(NetType netType) {
        mNetType = netType;
        // NONE never passes; MOBILE passes only when ignoreNet is true, e.g. MOBILE with ignoreNet
        // false gives false.
        return netType == NetType.WIFI || (netType == NetType.MOBILE && ignoreNet);
    }

    public void setFinishNotify(NotifyJobFinish notify) {
        mFinishNotify = notify;
    }

    public abstract int getProgress();

    public abstract void run();

    /**
     * Writes the row; every state method below relies on it to persist the new status.
     */
    protected abstract void save();

    public void pause() {
        setStatus(Status.PAUSE);
        save();
    }

    public void waiting() {
        setStatus(Status.WAITING);
        save();
    }

    public void restart() {
        // Same effect as waiting(): status WAITING, then saved.
        setStatus(Status.WAITING);
        save();
    }

    public void delete() {
        setStatus(Status.DELETED);
        save();
    }
}
