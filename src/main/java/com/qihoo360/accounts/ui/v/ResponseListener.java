package com.qihoo360.accounts.ui.v;

import com.qihoo360.accounts.service.request.model.AccountInfo;

/**
 * 给调用者的错误信息回调接口
 */
public interface ResponseListener {
    /**
     * 成功
     *
     * @param accountInfo
     */
    void handleResponse(AccountInfo accountInfo);

    /**
     * 已知的错误情况反馈，正常情况是各个界面操作的错误提示
     *
     * @param errType  错误类型
     * @param errCode  错误码
     * @param errDesc
     */
    void handleResponseError(int errType, int errCode, String errDesc);
}
