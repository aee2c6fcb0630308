package com.qihoo.haosou._public.push;

/** Receives the push messages of one module, on the main thread. */
public interface PushMessageListener {
    void OnMessage(PushResponseBase base, String push_msg);
}
