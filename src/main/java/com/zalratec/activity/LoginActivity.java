/*
 * Runs the sign-in screen. login() checks the typed id and password, shows a waiting dialog and
 * sends both through ComDataGetter.asyncGet to the address built from "LOGIN_URL". The callback
 * parses the JSON reply, copies profile fields and the credentials into Global's personal info,
 * and opens MainActivity on its personal tab. onDestroy dismisses the dialog and nulls
 * mWaitingDialog, and both callbacks check for that null so a reply arriving after the screen is
 * gone does nothing.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.control.ComDataGetter;
import com.zalratec.util.StringUtils;
import com.utils.Utils;
import com.utils.config.UrlConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

  private TextView mLogin = null;
  private TextView mRegister = null;
  private TextView mForget = null;

  private EditText mId = null;
  private EditText mPwd = null;
  /**
   * Created in onCreate and set to null in onDestroy; the callbacks read null as "screen
   * destroyed" and return early.
   */
  private WaitingDialog mWaitingDialog = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    init();
    mWaitingDialog = new WaitingDialog(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    QHStatAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    QHStatAgent.onPause(this);
  }

  @Override
  public void onDestroy() {
    if (mWaitingDialog != null) {
      mWaitingDialog.dismiss();
      mWaitingDialog = null;
    }
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.textview_login:
        login();
        break;
      case R.id.textview_register:
        Utils.startActivity(this, RegisterActivity.class);
        // Finishing here takes the login screen off the back stack, so leaving the register screen
        // does not come back to it.
        finish();
        break;
      default:
        break;
    }
  }

  private void init() {
    mId = (EditText) findViewById(R.id.edit_id);
    mPwd = (EditText) findViewById(R.id.edit_pwd);

    mLogin = (TextView) findViewById(R.id.textview_login);
    mRegister = (TextView) findViewById(R.id.textview_register);
    mForget = (TextView) findViewById(R.id.textview_forget_pwd);

    mLogin.setOnClickListener(this);
    mRegister.setOnClickListener(this);
    mForget.setOnClickListener(this);
  }

  private void showToast(int resId) {
    Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
  }

  private void showToast(String toast) {
    Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
  }

  /**
   * Checks run in this order: empty id, id too long, empty password, password too long. The first
   * failure shows its toast and returns before any request is made.
   */
  private void login() {
    CharSequence id = mId.getText();
    if (StringUtils.isEmpty(id)) {
      showToast(R.string.err_id_invalid);
      return;
    }

    // Lengths of 40 or more are refused, so 39 characters is the longest id accepted and a
    // 40-character id gets err_id_too_long.
    if (id.length() >= 40) {
      showToast(R.string.err_id_too_long);
      return;
    }

    CharSequence pwd = mPwd.getText();

    if (StringUtils.isEmpty(pwd)) {
      showToast(R.string.err_pwd_empty);
      return;
    }

    if (pwd.length() >= 40) {
      showToast(R.string.err_pwd_too_long);
      return;
    }

    // Shown before the request; each callback hides it again unless the activity has already been
    // destroyed.
    mWaitingDialog.show();

    ComDataGetter.Callback callback = new ComDataGetter.Callback() {
      @Override
      public void success(String data) {
        if (mWaitingDialog == null) {
          return;
        }
        mWaitingDialog.hide();
        if (StringUtils.isEmpty(data)) {
          showToast(R.string.err_busy);
          return;
        }

        try {
          JSONObject root = new JSONObject(data);
          // A reply with no "errno" reads as -1, so it takes the failure branch like any other
          // non-zero code.
          int result = root.optInt("errno", -1);
          if (result == 0) {
            JSONObject info = root.optJSONObject("data");
            if (info != null) {
              String name = info.optString("name", null);
              if (name != null) {
                Global.getPersonalInfo().setUserName(name);
              }

              String head = info.optString("head", null);
              if (head != null) {
                Global.getPersonalInfo().setHeadImg(head);
              }

              String mid = info.optString("mid");
              if (mid != null) {
                Global.getPersonalInfo().setId(mid);
              }

              try {
                // A missing "sex" gives "-1" and is skipped, as is any negative value; text that
                // is not a number is caught and logged.
                int sex = Integer.parseInt(info.optString("sex", "-1"));
                if (sex >= 0) {
                  Global.getPersonalInfo().setSex(sex);
                }
              } catch (NumberFormatException e) {
                e.printStackTrace();
              }

              try {
                // Experience is only ever raised: with 120 stored, a reply of "80" is ignored and
                // "150" is saved; a missing field reads as 0.
                int experience = Integer.parseInt(info.optString("exp", "0"));
                if (experience > Global.sUserInfo.mPersonalInfo.getExperience()) {
                  Global.getPersonalInfo().setExperience(experience);
                }
              } catch (NumberFormatException e) {
                e.printStackTrace();
              }
            }

            showToast(R.string.login_succ);
            Global.sUserInfo.mPersonalInfo.setId(id.toString());
            // The credentials stored here come from the text fields, not from the reply, and are
            // saved together with the login flag before MainActivity opens.
            Global.sUserInfo.mPersonalInfo.setPwd(pwd.toString());
            Global.sUserInfo.mPersonalInfo.setLogin(true);
            MainActivity.startTab(LoginActivity.this, MainActivity.TABINDEX_PERSONAL);
          } else {
            // On a non-zero errno the server's "data" text is shown if present, otherwise the
            // generic login-failure string.
            showToast(root.optString("data", getString(R.string.err_login_fail)));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          // Malformed JSON is logged and reported with the same generic failure message.
          showToast(R.string.err_login_fail);
        }
      }

      @Override
      public void failure(String err) {
        if (mWaitingDialog == null) {
          return;
        }
        mWaitingDialog.hide();
        // A transport failure shows the network-error toast; the err text is not displayed.
        showToast(R.string.err_net);
      }
    };

    ComDataGetter.getInstance().asyncGet(
        UrlConfigManager.getInstance().getFormatUrl("LOGIN_URL", id, pwd), callback,
        1);
  }
}
