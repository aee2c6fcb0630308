package com.qihoo.haosou.core.component;

import android.content.Context;

import com.qihoo.haosou.msearchpublic.util.FeatureSwitch;
import com.qihoo.haosou.service.notify.NotifyHotWordManager;

/** Starts the components that fetch data in the background. */
public class ComponentInitializer {

    public static void init(Context context) {
        if (FeatureSwitch.isHotWordNewsEnabled()) {
            NotifyHotWordManager.getInstance(context);
        }
    }
}
