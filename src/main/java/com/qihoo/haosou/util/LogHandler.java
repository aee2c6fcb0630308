package com.qihoo.haosou.util;

import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.plugin.core.Log;

/** Sends the plug-in code's log to the shell's Logger. */
public class LogHandler implements Log.LogHandler {

    @Override
    public void log(int priority, String tag, String msg) {
        if (priority >= android.util.Log.ERROR) {
            Logger.error(tag, msg);
        } else {
            Logger.debug(tag, msg);
        }
    }
}
