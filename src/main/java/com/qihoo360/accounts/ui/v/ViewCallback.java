package com.qihoo360.accounts.ui.v;

import android.os.Bundle;

/**
 * Lets a view pass messages to its host and request a flow switch.
 */
public interface ViewCallback {
    /**
     * 处理异步消息
     *
     * @param tag
     * @param bundle
     * @param clearAll
     */
    void showLayout(String tag, Bundle bundle, boolean clearAll);

    /**
     * 切换固定流程界面
     */
    void goBack();
}
