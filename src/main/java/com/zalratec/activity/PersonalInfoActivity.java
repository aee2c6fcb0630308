/*
 * Profile-editing screen that lists the user's name, avatar, mail, sex and phone and lets each be
 * changed. Taps go through onClick, which first re-checks login and then opens the avatar picker,
 * the name editor, a sex chooser, or account pages for binding a phone or changing the password.
 * Results from the started screens return through onActivityResult, keyed by request codes 200
 * (name), 202 (phone) and 203 (password). Name changes go to JyAccountManager and then to a
 * token-check request, and sex changes go to UserManager.updateSex. One loading dialog covers both
 * network updates.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.service.request.TokenCheckRequest;
import com.qihoo360.accounts.service.request.listener.TokenListener;
import com.qihoo360.accounts.ui.b.AccountUiHelper;
import com.zalratec.control.UserManager;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.uc.JyAccountManager;
import com.zalratec.util.StringUtils;
import com.zalratec.view.AvatarUploader;
import com.zalratec.widget.ActionSheet;
import com.zalratec.widget.CircleImageView;
import com.utils.HttpClient;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;

public class PersonalInfoActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = PersonalInfoActivity.class.getSimpleName();

    /**
     * Holds the latest sex-update task so that a new selection can cancel the previous one before
     * it starts.
     */
    private AsyncTask modifyTask = null;

    // 个人信息面板
    View nameLayout;
    View avatarLayout;
    View mailLayout;
    View sexLayout;
    View phoneLayout;
    View passwordLayout;

    TextView nameText;
    TextView nameText2;
    TextView mailText;
    TextView sexText;
    TextView phoneText;

    CircleImageView avatarView;

    ActionSheet sexDialog;

    private AvatarUploader presenter;
    /**
     * Created last in onCreate; it is shown only from modifySex and modifyNickname, which run on
     * user actions after onCreate has finished.
     */
    private LoadingDialog loadingDialog6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        // The sheet's items come from the sex_select string array, and the selected index is
        // passed straight to modifySex.
        sexDialog = new ActionSheet(this, this.getResources().getStringArray(R.array.sex_select));

        // Must exist before initLoadingView, which hands it the avatar view.
        presenter = new AvatarUploader(this, this);

        // Views are looked up before listeners are attached and text is filled, because both of
        // those steps use these fields.
        initLoadingView();
        bindListeners();
        fillInfo();

        loadingDialog6 = new LoadingDialog(PersonalInfoActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sexDialog != null) {
            sexDialog.dismiss();
        }
        // The loading dialog is dismissed here as well so it does not outlive the activity.
        loadingDialog6.dismiss();
    }

    void initLoadingView() {
        nameLayout = findViewById(R.id.layout_personal_name);
        avatarLayout = findViewById(R.id.layout_personal_head);
        mailLayout = findViewById(R.id.layout_personal_mail);
        sexLayout = findViewById(R.id.layout_personal_sex);
        phoneLayout = findViewById(R.id.layout_personal_phone);
        passwordLayout = findViewById(R.id.layout_modify_pwd);

        nameText = (TextView) findViewById(R.id.text_view_personal_name);
        nameText2 = (TextView) findViewById(R.id.text_view_personal_name2);
        mailText = (TextView) findViewById(R.id.text_view_personal_mail);
        sexText = (TextView) findViewById(R.id.text_view_personal_sex);
        phoneText = (TextView) findViewById(R.id.text_view_personal_phone);

        avatarView = (CircleImageView) findViewById(R.id.img_view_personal_head);
        presenter.setHeadView(avatarView);
    }

    void fillInfo() {
        // refreshHead uses the avatar view registered in initLoadingView.
        presenter.refreshHead();
        nameText.setText(UserManager.getInstance().getPersonalInfo().getUserName());
        nameText2.setText(UserManager.getInstance().getPersonalInfo().getUserName());
        sexText.setText(UserManager.getInstance().getPersonalInfo().getSex());
        phoneText.setText(UserManager.getInstance().getPersonalInfo().getPhone());

        String mail = UserManager.getInstance().getPersonalInfo().getMail();
        mailText.setText(mail);
        // The mail row is hidden when no mail is set, and nothing on this screen shows it again.
        if (TextUtils.isEmpty(mail)) {
            mailLayout.setVisibility(View.GONE);
        }
    }

    void bindListeners() {
        findViewById(R.id.actionbar_imagebutton_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskUtils.finishActivity(PersonalInfoActivity.this);
            }
        });

        avatarLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);

        // Choosing an item in the sex sheet sends the change immediately.
        sexDialog.setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(int index) {
                modifySex(index);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Login is re-checked on every tap; a logged-out user gets a toast and the screen closes.
        PersonalInfo personalInfo = UserManager.getInstance().getPersonalInfo();
        if (!personalInfo.isLogin()) {
            showToastById(R.string.notlogin);
            this.finish();
            return;
        }

        switch (view.getId()) {
            case R.id.layout_personal_head:
                presenter.show2();
                break;
            case R.id.layout_personal_name:
                editName(nameText.getText().toString());
                break;
            case R.id.layout_personal_phone:
                // If a phone is already bound, only a warning is shown. Otherwise the bind page
                // opens with request code 202 and the current Q, T and id.
                if (!StringUtils.isEmpty((CharSequence) personalInfo.getPhone())) {
                    // 已经绑定手机 弹出警告窗口
                    WarningDialog dialog = new WarningDialog(PersonalInfoActivity.this);
                    dialog.setTitle(getString(R.string.alert_title));
                    dialog.setMessage(getString(R.string.bind_phone_notify));
                    dialog.setFinishButton(getString(R.string.confirm), null);
                    dialog.show();
                	
                } else {
                    // 未绑定手机
                    AccountUiHelper.openBindMobilePage(this, 202, personalInfo.getQ(), personalInfo.getT(),
                            personalInfo.getId());
                }
                break;
            case R.id.layout_personal_sex:
                sexDialog.show(UserManager.getInstance().getPersonalInfo().getSexInt());
                break;
            case R.id.layout_modify_pwd:
                // Request code 203 brings the outcome back to onActivityResult, where fresh Q and
                // T are stored.
                AccountUiHelper.openChangePasswordPage(this, 203, personalInfo.getQ(), personalInfo.getT(),
                        personalInfo.getId());
                break;
            default:
                break;
        }
    }

    private void editName(String name) {
        // The edited value comes back through onActivityResult with request code 200, in the
        // "data" extra.
        EditorActivity.start(this, 200, getString(R.string.modify_name), name, 1, 14);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PersonalInfo personalInfo = UserManager.getInstance().getPersonalInfo();
        // The password change (203) is exempt from the login check because its own result decides
        // the login state.
        if (requestCode != 203 && !personalInfo.isLogin()) {
            showToastById(R.string.notlogin);
            this.finish();
            return;
        }

        switch (requestCode) {
            case 200:
                if (data != null) {
                    // The nickname is trimmed first; an empty result, or one equal to the current
                    // name, sends no request.
                    String nickname = data.getStringExtra("data").trim();
                    if (!StringUtils.isEmpty((CharSequence) nickname) && !nickname.equals(personalInfo.getUserName())) {
                        modifyNickname(personalInfo, nickname);
                    }
                }
                // Returning here means codes 200 and 203 are not passed on to the AvatarUploader;
                // 202 and all other codes are.
                return;
            case 203:
                // Result code 1 with both Q and T non-empty updates the stored credentials. Result
                // 1 with either one missing marks the user logged out and closes the screen. Other
                // result codes change nothing.
                if (resultCode == 1 && data != null) {
                    String q = data.getStringExtra("Q");
                    String t = data.getStringExtra("T");
                    if (!TextUtils.isEmpty(q) && !TextUtils.isEmpty(t)) {
                        personalInfo.setQ(q);
                        personalInfo.setT(t);
                        
                    }else{
                    	personalInfo.setLogin(false);
                        this.finish();
                    }
                }
                return;
            case 202:
                // Result 1 stores whatever Q and T came back. Result 2 is a bind failure, shown as
                // a toast and logged with errno and errmsg.
                if (resultCode == 1) {
                    if (data != null) {
                        String q = data.getStringExtra("Q");
                        String t = data.getStringExtra("T");
                        personalInfo.setQ(q);
                        personalInfo.setT(t);
                        
                    }
                } else if (resultCode == 2) {
                    String errno = data.getStringExtra("errno");
                    String errmsg = data.getStringExtra("errmsg");
                    showToastById(R.string.err_bind_phone_fail);
                    LogUtils.Logger.error(TAG, "errorNo:" + errno + " errorMessage:" + errmsg);
                }
                break;
            default:
                break;
        }

        // Reached for 202 and for unrecognised codes, such as those of the avatar picker.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    private void modifySex(int sexId) {
        loadingDialog6.show();
        // The previous task is passed to cancelTask before the new one replaces it in modifyTask.
        TaskUtils.cancelTask(modifyTask);
        modifyTask = UserManager.getInstance().updateSex(sexId, new UserManager.MemberCallback() {
            @Override
            public void onSuccess() {
                loadingDialog6.hide();
                // The sex label is read back from UserManager, so the display shows what
                // UserManager now holds rather than the tapped index.
                sexText.setText(UserManager.getInstance().getPersonalInfo().getSex());
            }

            @Override
            public void onFailure(UserManager.ResultCode resultCode) {
                loadingDialog6.hide();
                showToastById(R.string.err_modify_fail);
            }
        });
    }

    private void modifyNickname(final PersonalInfo info, final String nickname) {
        loadingDialog6.show();
        JyAccountManager.getInstance().updateNickname(this, nickname, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String result) {
                loadingDialog6.hide();
                // The local copy and both name labels change only after the server accepts the
                // name; the account-side name is then synced through modifyAccountName.
                UserManager.getInstance().getPersonalInfo().setNickName(nickname);
                nameText.setText(nickname);
                nameText2.setText(nickname);
                modifyAccountName(info, nickname);
            }

            @Override
            public void onFailure(int errno, String errmsg) {
                loadingDialog6.hide();
                if (errno == 206) {
                    // 昵称已存在
                    showToastById(R.string.modify_name_duped);
                    // The editor reopens pre-filled with the rejected name so the user can adjust
                    // it.
                    editName(nickname);
                } else {
                    // Any other failure shows the server's message as given.
                    showToastText(errmsg);
                }
            }
        });
    }

    /**
     * Sends the new nickname with the current Q and T through a TokenCheckRequest whose listener
     * is given the main looper. Both outcomes are only logged, and the local name has already
     * changed either way.
     */
    private void modifyAccountName(PersonalInfo info, final String nickname) {
        TokenCheckRequest request = new TokenCheckRequest(PersonalInfoActivity.this,
                UserManager.getInstance().getAccountClient(), getMainLooper(), new TokenListener() {

            @Override
            public void onTokenCheckError(int type, int code, String desc) {
                LogUtils.Logger.info(TAG, "modify name fail type:" + type + " code:" + code + " msg:" + desc);
            }

            @Override
            public void onTokenCheckSuccess() {
                LogUtils.Logger.info(TAG, "modify name Success");
            }
        });
        request.checkToken(info.getQ(), info.getT(), nickname);
    }
}
