/*
 * Intercepts JavaScript prompts whose default value is "QHStatAgent": the message is recorded as
 * the event id and the prompt is answered at once. All other prompts, and progress and title
 * changes, go to the wrapped client.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Wraps the page's WebChromeClient. A page records an event with prompt(eventId, "QHStatAgent");
 * every other call goes to the wrapped client.
 */
class AgentChromeClient extends WebChromeClient {
    private final WebChromeClient client;
    private final Context context;

    AgentChromeClient(WebChromeClient client, Context context) {
        this.client = client;
        this.context = context;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The constant comes first, so a null default value just fails the check.
        if ("QHStatAgent".equals(defaultValue)) {
            QHStatAgent.onEvent(context, message);
            // Confirming with an empty string ends the page's prompt call without showing a
            // dialog.
            result.confirm("");
            // Returning true tells the WebView the prompt has been handled.
            return true;
        }
        return client.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        client.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        client.onReceivedTitle(view, title);
    }
}
