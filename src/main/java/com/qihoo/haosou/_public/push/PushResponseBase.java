/*
 * Holds the head fields read-only through getters. The generic subclass adds a typed body, so one
 * parsed message carries both head and body.
 */
package com.qihoo.haosou._public.push;

/** Head of a push message (JSON); PushResponse adds the module's body as "msg". */
public class PushResponseBase {
    private String id;
    private int ver;
    private String module;
    private int type;
    private String query;
    private String pushid;

    /**
     * T is the body type of the module that the message belongs to.
     */
    public static class PushResponse<T> extends PushResponseBase {
        private T msg;

        public T getMsg() {
            return msg;
        }
    }

    public String getId() {
        return id;
    }

    public int getVer() {
        return ver;
    }

    public String getModule() {
        return module;
    }

    public int getType() {
        return type;
    }

    public String getQuery() {
        return query;
    }

    public String getPushid() {
        return pushid;
    }

    @Override
    public String toString() {
        // query is not part of this text form.
        return "{id=" + id + ", ver=" + ver + ", module=" + module + ", type=" + type + ", pushid=" + pushid + "}";
    }
}
