/*
 * Handles control push messages. Only version-one messages of the control module with type
 * TYPE_START_V5 are acted on, and everything else falls through unchanged. For those, the raw JSON
 * is parsed again into a typed payload that holds a version regex and a list of versions.
 * CtrlVersionEvent is posted when the app's version name matches either one.
 */
package com.qihoo.haosou.service.push;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.qihoo.haosou._public.util.AppVersionUtil;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.push.PushMessage;
import com.qihoo.haosou._public.push.PushMessageListener;
import com.qihoo.haosou._public.push.PushResponseBase;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.service.eventdefs.CtrlVersionEvent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushCtrlMgr implements PushMessageListener {

	@Override
	public void OnMessage(PushResponseBase base, String push_msg) {
        if (PushMessage.version.GetVersion(base.getVer()) == PushMessage.version.VER_ONE) {
            if (PushMessage.module.GetModule(base.getModule()) == PushMessage.module.MOD_CONTROL) {
            	PushMessage.SEARCH_CTRL_MSG_TYPE msg_type = PushMessage.SEARCH_CTRL_MSG_TYPE.GetMsgType(base.getType());
            	// TYPE_START_V5 is the only case, so other control types do nothing.
            	switch (msg_type) {
                case TYPE_START_V5: {
                    String ver = AppVersionUtil.getVersionName();
                    {
                        Gson gson = new Gson();
                        try {
                            // Parses again from the raw text, because the PushResponseBase passed
                            // in does not hold the typed payload.
                            PushResponseBase.PushResponse<CtrlV5Msg> ctrlResponse = gson.fromJson(push_msg,
                                    new TypeToken<PushResponseBase.PushResponse<CtrlV5Msg>>(){}.getType());
                            if(ctrlResponse == null || ctrlResponse.getMsg()==null){
                                // This break leaves the switch, which ends the handling.
                                break;
                            }
                            CtrlV5Msg v5Msg = ctrlResponse.getMsg();
                            boolean isMatched = false;
                            if(!TextUtils.isEmpty(v5Msg.getmVerPattern())){
                                Pattern p = Pattern.compile(v5Msg.getmVerPattern());
                                Matcher m = p.matcher(ver);
                                // matches() requires the whole version name to match. For example,
                                // "5\\..*" accepts "5.1.0" but not "15.1".
                                if(m.matches()){
                                    isMatched = true;
                                }
                            }
                            // The list is consulted only when no regex was given or the regex did
                            // not match. Entries are compared case-insensitively and must equal
                            // the version exactly, and empty entries are skipped.
                            if(!isMatched && v5Msg.getmVers() != null){
                                for(String v:v5Msg.getmVers()){
                                    if(!TextUtils.isEmpty(v) && v.equalsIgnoreCase(ver)){
                                        isMatched = true;
                                        break;
                                    }
                                }
                            }
                            if(isMatched){
                                // The event has no fields. Subscribers only learn that this
                                // version was targeted.
                                QEventBus.getEventBus().post(new CtrlVersionEvent());
                            }
                        }catch (JsonSyntaxException ex){
                            Logger.printException(ex);
                        }
                    }
                }
            	}
            }
		}
	}

    /**
     * Gson fills these fields by name, so the JSON keys must be "mVerPattern" and "mVers".
     */
    private class CtrlV5Msg {
        String mVerPattern;//匹配版本的正则式
        List<String> mVers;//需要匹配的版本明细，每一项都是完全匹配才算符合条件

        public String getmVerPattern() {
            return mVerPattern;
        }

        public void setmVerPattern(String mVerPattern) {
            this.mVerPattern = mVerPattern;
        }

        public List<String> getmVers() {
            return mVers;
        }

        public void setmVers(List<String> mVers) {
            this.mVers = mVers;
        }
    }

}
