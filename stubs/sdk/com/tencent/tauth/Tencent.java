// Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves: only the members the
// reader calls. There is no QQ application here: a share request is checked and its result is
// reported to the caller's listener at once, as QQ would report it when it returns.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** Request code of the QQ share activity, whose result onActivityResultData hands on. */
    public static final int REQUEST_QQ_SHARE = 10103;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (activity == null) {
            listener.onError(new UiError(-1, "activity is null", null));
        } else if (TextUtils.isEmpty(params.getString("targetUrl"))) {
            listener.onError(new UiError(-6, "targetUrl is empty", null));
        } else {
            try {
                listener.onComplete(new JSONObject().put("ret", 0).put("code", "0").put("appid", appId));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage(), null));
            }
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra("key_response")));
        } catch (Exception e) {
            listener.onError(new UiError(-4, "bad response", String.valueOf(e)));
        }
        return true;
    }
}
