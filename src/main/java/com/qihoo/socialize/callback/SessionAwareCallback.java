/*
 * Wraps a SocializeListener so that the session is finished before a completion, response or error
 * event is forwarded, while start events pass straight through. Either the session or the listener
 * may be null, and a null one is skipped.
 */
package com.qihoo.socialize.callback;

import com.qihoo.socialize.SocializeListener;
import com.qihoo.socialize.SocializeResponse;
import com.qihoo.socialize.SocializeSession;

import java.util.Map;

/**
 * 在转发结束类回调之前先结束会话
 */
public class SessionAwareCallback implements SocializeListener{
    private SocializeSession session;
    private SocializeListener listener;

    public SessionAwareCallback(SocializeSession session, SocializeListener listener){
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void onComplete(String platformName, int eventCode, Map<String, String> resultMap) {
        refreshSession();
        if(listener != null) listener.onComplete(platformName, eventCode, resultMap);
    }

    @Override
    public void onResponse(String platformName, int eventCode, SocializeResponse response) {
        refreshSession();
        if(listener != null) listener.onResponse(platformName, eventCode, response);
    }

    @Override
    public void onError(String platformName, int qihooErrorCode) {
        refreshSession();
        if(listener != null) listener.onError(platformName, qihooErrorCode);
    }

    @Override
    public void onStart(String platformName) {
        // No session finish here, so a start leaves the session open for the later terminal
        // callback.
        if(listener != null) listener.onStart(platformName);
    }

    /**
     * Runs first in each of the three terminal callbacks, so the wrapped listener always sees a
     * finished session.
     */
    private void refreshSession(){
        if(this.session != null) this.session.finish();
    }
}
