/*
 * Runs the steps that follow an account login as a chain of messages on one Handler: an optional
 * nickname upload, an optional head-image upload, a refresh of personal info, then a bookshelf
 * load, and finally closing the host Activity. Each step's callback posts the code of the next
 * step, so the order is fixed, though steps that aren't needed are skipped. A failed nickname or
 * image upload still moves the chain on, while a failed info refresh or bookshelf load ends it by
 * finishing. Every step reads or writes the shared PersonalInfo held by UCManager.
 */
package com.zalratec.uc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.ModifyNickname;
import com.qihoo360.accounts.api.auth.ModifyUserHeadShot;
import com.qihoo360.accounts.api.auth.i.IRequestListener;
import com.qihoo360.accounts.api.auth.i.IUploadHeadSheatListenser;
import com.qihoo360.accounts.sso.cli.QihooSsoAPI;
import com.zalratec.R;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.UCManager;
import com.zalratec.control.WorkPool;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.util.StringUtils;
import com.utils.io.InnerSDFile;
import com.utils.log.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class LoginLogic {
    private Context mParent;
    private static final int MSG_UPLOAD_NICKNAME = 1001;
    private static final int MSG_UPLOAD_IMG = 1002;
    private static final int MSG_GET_INFO = 1003;
    private static final int MSG_GET_SYNC_BOOKSHELF = 1004;
    private static final String LOG_TAG = LoginLogic.class.getSimpleName();
    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that builds this object, and every step runs there.
     */
    private Handler mHandler = new MyHandler();
    /**
     * This may be null, in which case progress text is simply not reported.
     */
    private StatusChangedListener mListener;

    /**
     * When the context is an Activity, finish and isFinishing act on it; with any other context
     * they do nothing.
     */
    public LoginLogic(Context context, StatusChangedListener l){
        mParent = context;
        mListener = l;
    }

    /**
     * This is the entry point. It attaches the account to the SSO API, merges the account into
     * PersonalInfo and posts the first step.
     */
    public void updatePersonalInfo(QihooAccount avcount){
        QihooSsoAPI sso = QihooSsoAPI.getInstance(mParent, "YOUR_FROM_ID", "YOUR_SIGN_KEY", "YOUR_CRYPT_KEY");
        sso.attachAccount(avcount);
        /* 更新个人信息 */
        PersonalInfo info = UCManager.getInstance().getPersonalInfo();
        // This is read before update(), so first is true only when no id was stored before this
        // login.
        boolean first = StringUtils.isEmpty(info.getId());
        info.update(avcount);

        /* 登录后 如果头像是系统自带的，需要上传自带头像，或者原有头像，或者手动上传的头像
        * 进入之前 镜像个人昵称
        * */
        if(first){ //有额外操作的登录
            String name = "";
            try{
                // If the preference read throws, the error is logged and name stays empty, so the
                // nickname step is skipped.
                name = ConfigManager.getPrefs().getString("personal-user-name", "");
            } catch (Exception e){
                Log.printException(LOG_TAG, e);
            }
            // The nickname is uploaded only when a locally saved name exists and the account has
            // none. For example, a saved name "Tom" with an empty account nickname posts
            // MSG_UPLOAD_NICKNAME carrying "Tom".
            if(!StringUtils.isEmpty(name) && StringUtils.isEmpty(info.getNickName())){
                Message msg = Message.obtain();
                msg.what = MSG_UPLOAD_NICKNAME;
                msg.obj = name;
                mHandler.sendMessage(msg);
            } else if(needToUploadImg(info)){
                mHandler.sendEmptyMessage(MSG_UPLOAD_IMG);
            } else {
                mHandler.sendEmptyMessage(MSG_GET_INFO);
            }
        } else {
            // Logins that already had an id skip both uploads and go straight to refreshing info.
            mHandler.sendEmptyMessage(MSG_GET_INFO);
        }
    }

    /**
     * Returns true only when head_img.png exists in the pic directory and the account still has
     * the default head image.
     */
    private boolean needToUploadImg(PersonalInfo info){
        return InnerSDFile.getInstance().isFileExist(InnerSDFile.getInstance().getPicDir() + "/head_img.png")
                && info.isHeadImgDefault();
    }

    /**
     * Shows progress and sends the name with the stored q and t values. Both success and failure
     * go on to the image-or-info step, so a rejected name does not stop the login.
     */
    private void uploadNickName(Message msg){
        String desc = "";
        desc = getString(R.string.modify_name);
        showCustomDialog("", desc);
        final PersonalInfo info = UCManager.getInstance().getPersonalInfo();
        if(msg.obj == null || !(msg.obj instanceof String)){
            if(needToUploadImg(info)){
                mHandler.sendEmptyMessage(MSG_UPLOAD_IMG);
            } else {
                mHandler.sendEmptyMessage(MSG_GET_INFO);
            }
        }
        // Captured as final so the request callback can store it on success.
        final String name = (String)msg.obj;
        final ModifyNickname handler = new ModifyNickname(mParent, UCManager.getInstance().getAuthKey(),
                mParent.getMainLooper(), new IRequestListener() {
            public void onRequestError(int type, int code, String msg) {
                // Only the pair type 10000 and code 260 shows the duplicate-name message. Every
                // other error shows the generic failure message.
                if (type == 10000 && code == 260) {
                    Toast.makeText(mParent, R.string.modify_name_duped,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mParent, R.string.modify_name_fail,
                            Toast.LENGTH_SHORT).show();
                }

                Log.debug(LOG_TAG, "modify name fail type:" + type + " code:" + code + " msg:" + msg);

                PersonalInfo info = UCManager.getInstance().getPersonalInfo();
                if(needToUploadImg(info)){
                    mHandler.sendEmptyMessage(MSG_UPLOAD_IMG);
                } else {
                    mHandler.sendEmptyMessage(MSG_GET_INFO);
                }
            }

            public void onRequestSuccess() {
                PersonalInfo info = UCManager.getInstance().getPersonalInfo();
                // The local nickname changes only after the server accepts it.
                info.setNickName(name);

                if(needToUploadImg(info)){
                    mHandler.sendEmptyMessage(MSG_UPLOAD_IMG);
                } else {
                    mHandler.sendEmptyMessage(MSG_GET_INFO);
                }
            }
        });
        handler.request(info.getQ(), info.getT(), name);
    }

    /**
     * Streams head_img.png from the absolute pic directory as a png upload. Success and error both
     * continue to the info step.
     */
    private void uploadImg(Message msg) {
        String desc = "";
        desc = getString(R.string.upload_head_img);
        showCustomDialog("", desc);

        try {
            PersonalInfo info = UCManager.getInstance().getPersonalInfo();
            ModifyUserHeadShot handler = new ModifyUserHeadShot(mParent, UCManager
                    .getInstance().getAuthKey(), mParent.getMainLooper(),
                    new IUploadHeadSheatListenser() {

                        @Override
                        public void onRpcError(int type, int code, String msg) {
                            Toast.makeText(mParent, "上传头像失败", Toast.LENGTH_SHORT)
                                    .show();
                            Log.debug(LOG_TAG, "upload head fail type:" + type + " code:" + code + " msg:" + msg);
                            mHandler.sendEmptyMessage(MSG_GET_INFO);
                        }

                        @Override
                        public void onRpcSuccess(String url, String q, String t) {
                            PersonalInfo info = UCManager.getInstance().getPersonalInfo();
                            // The server's reply gives a new image URL and new q and t values.
                            // These are stored so that later requests use them.
                            info.setHeadImg(url);
                            info.setQ(q);
                            info.setT(t);

                            mHandler.sendEmptyMessage(MSG_GET_INFO);
                        }
                    });

            DataInputStream in = new DataInputStream(new FileInputStream(InnerSDFile.getInstance().getPicAbsoluteDir() + "/head_img.png"));
            handler.request(info.getQ(), info.getT(), "b", in, "png");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_GET_INFO);
        }
    }

    /**
     * Refreshes personal info. On success it reports TASK_FINISH to WorkPool and moves to the
     * bookshelf step. On failure it shows a toast chosen by result code and closes the Activity.
     */
    private void getInfo(Message msg) {
        UCManager.getInstance().asyncUpdatePersonalInfo(new UCManager.PersonalInfoUpdateCallback() {
            @Override
            public void onSuccess() {
                WorkPool.getInstance().sendMsg(WorkPool.WorkPoolMsg.TASK_FINISH, 0);
                mHandler.sendEmptyMessage(MSG_GET_SYNC_BOOKSHELF);
            }

            @Override
            public void onFail(UCManager.ResultCode ret) {
                // OUTOFDATE and SERVER_ERR each have their own message. Any other code is reported
                // as a network error.
                if (ret == UCManager.ResultCode.OUTOFDATE) {
                    Toast.makeText(mParent, R.string.err_outofdate, Toast.LENGTH_SHORT).show();
                } else if (ret == UCManager.ResultCode.SERVER_ERR) {
                    Toast.makeText(mParent, R.string.err_server_busy, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mParent, R.string.err_net, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }
    /**
     * All three outcomes end the chain by finishing, and only an error also shows a toast.
     */
    private void syncBookshelf(Message msg) {
        String desc = "";
        desc = getString(R.string.update_bookshelf);
        showCustomDialog("", desc);
        BookshelfController.getInstance().loadBookshelf(new BookshelfController.BookshelfCallback() {
            @Override
            public void onError(String err) {
                Toast.makeText(mParent, R.string.err_update_bookshelf_fail, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onEmpty() {
                finish();
            }

            @Override
            public void onLoaded(com.zalratec.modal.Bookshelf book) {
                finish();
            }
        }, -1, false);
    }

    /**
     * Returns "" when there is no context, so progress text is empty rather than failing.
     */
    private String getString(int id){
        return mParent == null ? "" : mParent.getString(id);
    }

    private void finish(){
        if(mParent == null || !(mParent instanceof Activity)){
            return;
        }
        ((Activity)mParent).finish();
    }

    /**
     * A non-Activity context never counts as finishing, so its messages are always handled.
     */
    private boolean isFinishing(){
        if(mParent == null || !(mParent instanceof Activity)){
            return false;
        }
        return ((Activity)mParent).isFinishing();
    }

    private void showCustomDialog(String title, String desc){
        if(mListener != null){
            mListener.onStatusChanged(title, desc);
        }
    }

    class MyHandler extends Handler{
        /**
         * Once the Activity is finishing, queued steps are dropped, so the chain stops without
         * showing toasts or dialogs after the user leaves.
         */
        public void handleMessage(Message msg){
            if(isFinishing()){
                return;
            }
            switch (msg.what){
                case MSG_UPLOAD_NICKNAME:
                    uploadNickName(msg);
                    break;
                case MSG_UPLOAD_IMG:
                    uploadImg(msg);
                    break;
                case MSG_GET_INFO:
                    getInfo(msg);
                    break;
                case MSG_GET_SYNC_BOOKSHELF:
                    syncBookshelf(msg);
                default:
                    break;
            }
        }
    }

    /**
     * Receives the text of each step as it starts. Every call in this class passes "" as the
     * title.
     */
    public  interface StatusChangedListener{
        void onStatusChanged(String title, String desc);
    }
}
