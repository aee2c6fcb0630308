package com.qihoo360.accounts.ui.v;

import com.qihoo360.accounts.service.request.model.AccountInfo;

/**
 * Receives the account result, or the cancel or error outcome, of an account operation.
 */
public interface ResultListener {
    /**
     * 操作得到结果
     * @param account
     */
    void handleResult(AccountInfo account);

    /**
     * 取消或者错误
     * @param errType
     * @param errCode
     * @param errMsg
     * @return 是否处理好了，如果要自己出界面就返回false，如果自己处理掉返回true
     */
    boolean handleResultError(int errType, int errCode, String errMsg);
}
