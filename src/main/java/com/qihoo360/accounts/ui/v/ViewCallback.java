package com.qihoo360.accounts.ui.v;

import android.os.Bundle;

/**
 * Lets a view pass messages to its host and request a flow switch.
 */
public interface ViewCallback {
    /**
     * 处理异步消息
     *
     * @param message
     * @param obj
     * @param isBundle
     */
    void onAction(String message, Bundle obj, boolean isBundle);

    /**
     * 切换固定流程界面
     */
    void onFinish();
}
