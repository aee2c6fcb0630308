// Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves: only the members the
// reader calls. Listener of a QQ request's result.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
