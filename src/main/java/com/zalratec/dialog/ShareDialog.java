/*
 * A bottom sheet offering to share a text and link through WeChat chat, QQ, or the system share
 * chooser. setShareContent stores the text and URL, falling back to built-in defaults for empty
 * values, and then shows the dialog; show() itself calls it with empty values, so it always shows
 * the defaults. Every choice except cancel sends a task-finish event, and every choice dismisses
 * the dialog. QQ results come back through onActivityResult, which the host activity must forward
 * so shareListener reports success, error or cancel.
 */
package com.zalratec.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.zalratec.control.MessageThread;
import com.zalratec.share.TencentManager;
import com.zalratec.share.WxApiManager;
import com.zalratec.util.BitmapUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.utils.log.Log.Logger;

import org.json.JSONObject;

/**
 * 输入分享的文案和地址后，弹出对话框，可以选择不同的分享对象，QQ、微信和其他方式
 * 使用时，请在分享前调用setShareContent设置url和文案
 * 如果展示了分享对话框，请在onActivityResult中进行回调。
 */
public class ShareDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = ShareDialog.class.getSimpleName();

    private String shareText = "网罗数百小说站，海量书籍随你挑，快来和我一起阅读吧";
    private String shareUrl = "http://reader.example/index.php";

    /**
     * One listener instance serves both the QQ call and onActivityResult, so results arriving
     * after the dialog is dismissed still reach it.
     */
    private ShareUiListener shareListener = new ShareUiListener();

    public ShareDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //设置窗口样式为无标题
        setContentView(R.layout.dialog_share);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Anchored to the bottom at full width, with a light 0.2 dim behind it.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.2f;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
        window.setBackgroundDrawable(null);
        findViewById(R.id.btn_wx).setOnClickListener(this);
        findViewById(R.id.btn_qq).setOnClickListener(this);
        findViewById(R.id.btn_other).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_wx:
                shareToWeChat(false);
                break;
            case R.id.btn_qq:
                shareToQQ();
                break;
            case R.id.btn_other:
                shareToOther();
                break;
            default:
                break;
        }

        // Every button except cancel counts as a finished task, and every button, cancel included,
        // then closes the dialog.
        if (view.getId() != R.id.btn_cancel) {
            MessageThread.getInstance().sendEvent(MessageThread.Event.TASK_FINISH, Integer.valueOf(6));
        }
        dismiss();
    }

    private void shareToQQ() {
        Bundle param = new Bundle();
        param.putInt("req_type", 1);
        param.putString("title", "小书亭");
        param.putString("summary", shareText);
        param.putString("targetUrl", shareUrl);
        param.putString("imageUrl", "http://images.example/share.png");
        param.putString("appName", getContext().getString(R.string.app_name));
        // Passes the owner activity, from which the QQ SDK starts its flow; the result returns via
        // onActivityResult.
        TencentManager.getInstance().getTencent().shareToQQ(getOwnerActivity(), param, shareListener);
    }

    /**
     * The only caller passes false, so shares go to a chat; true selects the timeline scene.
     */
    private void shareToWeChat(boolean shareToMoments) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "小书亭";
        msg.description = shareText;
        // The launcher icon is encoded as PNG bytes for the message thumbnail.
        Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher);
        msg.thumbData = BitmapUtils.toPngBytes(bmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("webpage");
        req.message = msg;
        req.scene = shareToMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // A false return means the request could not be handed to WeChat, so the cancel text is
        // shown.
        if (!WxApiManager.getInstance().getApi().sendReq(req)) {
            // 打开不成功
            Toast.makeText(getContext(), R.string.cancel, Toast.LENGTH_SHORT).show();
        }
    }

    private String buildTransactionId(String type) {
        // Prefix plus the current time in ms: for example, "webpage" and 123456 give
        // "webpage123456". A null type yields just the number.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void shareToOther(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "小书亭");
        // Text and URL are joined with no separator.
        intent.putExtra(Intent.EXTRA_TEXT, shareText + shareUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(Intent.createChooser(intent, "分享"));
    }

    class ShareUiListener implements com.tencent.tauth.IUiListener {
        @Override
        public void onComplete(Object o) {
            showShareSuccess();
            // Casts the SDK result to a JSONObject; its code field is only logged.
            String s = ((JSONObject)o).optString("code");
            Logger.error("test", s);
        }

        @Override
        public void onError(com.tencent.tauth.UiError error) {
            Logger.error(TAG, error.errorMessage);
            Toast.makeText(getContext(), R.string.cancel, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(getContext(), R.string.cancel, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showShareSuccess(){
        // Uses the application context, so it can still show after the dialog is gone.
        Toast.makeText(ReaderApplication.getAppContext(), "分享成功", Toast.LENGTH_SHORT).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        com.tencent.tauth.Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
    }

    /**
     * 设置分享内容
     * @param url 分享的链接地址
     * @param text 分享的文本内容
     */
    public void setShareContent(String url, String text){
        // Null or empty values restore the default text and URL rather than keeping earlier ones.
        if (!TextUtils.isEmpty(text)) {
            shareText = text;
        } else {
            shareText = "网罗数百小说站，海量书籍随你挑，快来和我一起阅读吧";
        }

        if (!TextUtils.isEmpty(url)) {
            shareUrl = url;
        } else {
            shareUrl = "http://reader.example/index.php";
        }

        super.show();
    }

    @Override
    public void show(){
        // Showing always goes through setShareContent. Calling show() directly resets the content
        // to the defaults, so custom content must be passed to setShareContent instead.
        setShareContent("", "");
    }

}
