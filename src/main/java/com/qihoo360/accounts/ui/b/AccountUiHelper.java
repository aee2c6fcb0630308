/*
 * Static helpers for the account screens: they build and show progress and error dialogs, turn
 * validator and server error codes into toast or dialog messages, store the chosen country in
 * shared preferences, and open web pages, the browser or another app by intent. Error text goes
 * through prepareErrorText. It writes the static dialogTitle and dialogMessage fields, and
 * showErrorDialog and showErrorToast read them right after the call. The validation methods map a
 * validator code through one of the lookup tables in checkValidation, which toasts the matching
 * message and returns true only for the zero row. Other static fields hold the cached dialog
 * width, the current account name, token and qid, a target URL, the single SMS observer and the
 * single resend countdown, so each new registration or countdown replaces the previous one.
 */
package com.qihoo360.accounts.ui.b;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import com.qihoo360.accounts.ResourceIds.ResAnim;
import com.qihoo360.accounts.ResourceIds.ResColor;
import com.qihoo360.accounts.ResourceIds.ResId;
import com.qihoo360.accounts.ResourceIds.ResLayout;
import com.qihoo360.accounts.ResourceIds.ResString;
import com.qihoo360.accounts.ResourceIds.ResStyle;
import com.qihoo360.accounts.base.util.AccountValidator;
import com.qihoo360.accounts.b.b.IntentUtils;
import com.qihoo360.accounts.b.b.StringCipher;
import com.qihoo360.accounts.ui.a.WebViewActivity;
import com.qihoo360.accounts.ui.v.TimeoutDialog;

public class AccountUiHelper {

    /**
     * Maps server error codes to message string resources for categories 10001 and 10002.
     * prepareErrorText scans the rows in order and uses the first match. Codes not listed fall
     * back to a "[category, code]" prefix followed by the default or activation message.
     */
    private static final int[][] serverErrorMessages = new int[][] { //
    { 20001, ResString.qihoo_accounts_dialog_error_bad_data },
            { 20002, ResString.qihoo_accounts_dialog_error_bad_data },
            { 20003, ResString.qihoo_accounts_dialog_error_no_captcha },
            { 20004, ResString.qihoo_accounts_dialog_error_no_captcha },
            { 20005,
                    ResString.qihoo_accounts_dialog_error_up_reg_cannot_send },
            { 20012,
                    ResString.qihoo_accounts_dialog_error_out_of_valid_time },
            { 20016, ResString.qihoo_accounts_dialog_error_empty_captcha },

            { 20017, ResString.qihoo_accounts_dialog_error_ssl_exception },
            { 20100, ResString.qihoo_accounts_dialog_error_no_network },
            { 20101, ResString.qihoo_accounts_dialog_error_trans_data },
            { 20102, ResString.qihoo_accounts_dialog_error_trans_data },
            { 20103,
                    ResString.qihoo_accounts_dialog_error_connect_timeout },
            { 20104, ResString.qihoo_accounts_dialog_error_trans_timeout },
            { 20105, ResString.qihoo_accounts_dialog_error_http_error },

            { 20108,
                    ResString.qihoo_accounts_dialog_error_message_active },
            { 201010, ResString.qihoo_accounts_register_error_license },

            { 20107, ResString.qihoo_accounts_dialog_error_trans_data },

            { 20109,
                    ResString.qihoo_accounts_login_error_active_email },
            { 201011, ResString.qihoo_accounts_image_captcha_error } };

    /**
     * Each row pairs a validator code with a message resource, read by checkValidation. The row
     * {0, 0} marks success, since a zero resource id means valid and nothing is shown. Codes 2 and
     * 3 are also built directly by isPasswordLengthValid.
     */
    private static final int[][] passwordErrorMessages = new int[][] { //
    { 0, 0 },
            { 1,
                    ResString.qihoo_accounts_valid_password_error_null },
            { 2,
                    ResString.qihoo_accounts_valid_password_error_blankspace },
            { 3,
                    ResString.qihoo_accounts_valid_password_error_length_short },
            { 4,
                    ResString.qihoo_accounts_valid_password_error_length_long },
            { 5,
                    ResString.qihoo_accounts_valid_password_error_chinese },
            { 6,
                    ResString.qihoo_accounts_valid_password_error_samechars },
            { 7,
                    ResString.qihoo_accounts_valid_password_error_continuous },
            { 8,
                    ResString.qihoo_accounts_valid_password_error_weak } };

    /**
     * Same layout as the password table: code 0 is valid, codes 1 to 3 each toast a phone message,
     * and any other code falls to the default message that isValidPhone passes in.
     */
    private static final int[][] phoneErrorMessages = new int[][] { //
    { 0, 0 },
            { 1,
                    ResString.qihoo_accounts_valid_phone_error_null },
            { 2,
                    ResString.qihoo_accounts_valid_phone_error_blankspace },
            { 3,
                    ResString.qihoo_accounts_valid_phone_error_no_number }, };

    /**
     * Same layout again for email: code 0 is valid, codes 1 to 3 toast an email message, and
     * unlisted codes use the default message from isValidEmail.
     */
    private static final int[][] emailErrorMessages = new int[][] { //
    { 0, 0 },
            { 1,
                    ResString.qihoo_accounts_valid_email_error_null },
            { 2,
                    ResString.qihoo_accounts_valid_email_error_blankspace },
            { 3,
                    ResString.qihoo_accounts_valid_email_error_no_email }, };

    /**
     * Inflates the progress layout, sets its caption by type through setupDoingView, and shows it
     * as a non-cancelable TimeoutDialog sized to the cached dialog width. The context must be an
     * Activity, or the cast throws. When the activity is finishing, it returns null instead of
     * showing, so callers should pass the result to dismissDialog, which checks for null.
     */
    public static TimeoutDialog showDoingDialog(Context context, int type) {
        View dialogView = ((Activity) context).getLayoutInflater().inflate(
                ResLayout.qihoo_accounts_dialog_doing, null, false);
        View rotateDialog = dialogView.findViewById(ResId.dialog_rotate_layout);
        // Hidden here, then made visible again as the first step of setupDoingView, so after the
        // call the spinner block is visible.
        rotateDialog.setVisibility(View.GONE);
        setupDoingView(context, type, rotateDialog);

        TimeoutDialog dialog = new TimeoutDialog(context, ResStyle.qihoo_accounts_dialog_style);
        // Only type 4, the send-again caption, sets a 3000 ms timeout; no other type sets one
        // here.
        if (type == 4) {
            dialog.setTimeout(3000);
        }

        dialog.setContentView(dialogView);
        // Not cancelable, so the back key cannot close it; the caller has to dismiss it.
        dialog.setCancelable(false);

        dialog.getWindow().setLayout(getDialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);

        // The dialog is not shown on a finishing activity; the null return tells the caller that
        // nothing was shown.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        } else {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Reads the saved country and falls back to built-in defaults when nothing was saved: dial
     * code +86 and a pattern of optional whitespace followed by exactly 11 digits. It uses the
     * same file and keys that saveCountryInfo writes.
     */
    public static CountryInfo loadCountryInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("country_info", Context.MODE_PRIVATE);
        String name = sp.getString("country_name", "中国大陆");
        String code = sp.getString("country_code", "+86");
        String pattern = sp.getString("country_pattern", "\\s*[0-9]{11}");
        return new CountryInfo(name, code, pattern);
    }

    /**
     * Writes all three fields in one commit, which runs synchronously and returns only after the
     * write. loadCountryInfo reads the values back from the same keys.
     */
    public static void saveCountryInfo(Context context, CountryInfo country) {
        SharedPreferences sp = context.getSharedPreferences("country_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("country_name", country.getName());
        editor.putString("country_code", country.getCode());
        editor.putString("country_pattern", country.getPattern());
        editor.commit();
    }


    /**
     * A separate single string stored under the key "country_info" in the same preference file,
     * independent of the three country fields. It returns an empty string when nothing was saved.
     */
    public static String getCountryInfoString(Context context) {
        SharedPreferences sp = context.getSharedPreferences("country_info", Context.MODE_PRIVATE);
        return sp.getString("country_info", "");
    }

    /**
     * Overwrites only the single country string and leaves the name, code and pattern keys alone;
     * commit writes synchronously.
     */
    public static void saveCountryInfoString(Context context, String countryInfo) {
        SharedPreferences sp = context.getSharedPreferences("country_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("country_info", countryInfo);
        editor.commit();
    }

    /**
     * Makes the spinner block visible, picks the caption by type (1 login, 2 register, 3 commit, 5
     * send, 4 send again, 7 loading) and starts the rotation on the image. Any other type, such as
     * 6, keeps the caption from the layout.
     */
    private static void setupDoingView(Context context, int type, View rotateDialog) {
        rotateDialog.setVisibility(View.VISIBLE);
        TextView tipView = (TextView) rotateDialog.findViewById(ResId.dialog_rotate_text);
        if (type == 1) {
            tipView.setText(ResString.qihoo_accounts_dialog_doing_login);
        } else if (type == 2) {
            tipView.setText(ResString.qihoo_accounts_dialog_doing_register);
        } else if (type == 3) {
            tipView.setText(ResString.qihoo_accounts_dialog_doing_commit);
        } else if (type == 5) {
            tipView.setText(ResString.qihoo_accounts_dialog_doing_send);
        } else if (type == 4) {
            tipView.setText(ResString.qihoo_accounts_dialog_doing_send_again);
        } else if (type == 7) {
            tipView.setText(ResString.qihoo_accounts_dialog_doing_loading);
        }

        Animation rotateAnim = AnimationUtils.loadAnimation(context,
                ResAnim.qihoo_accounts_logining_rotate);
        // A linear interpolator keeps the spin at a constant speed instead of the default ease-in
        // and ease-out, so repeated cycles join without a visible slowdown.
        rotateAnim.setInterpolator(new LinearInterpolator());
        ImageView rotateView = (ImageView) rotateDialog.findViewById(ResId.dialog_rotate_image);

        if (rotateAnim != null) {
            rotateView.startAnimation(rotateAnim);
        }
    }

    /**
     * Same rotation setup as setupDoingView, for callers whose spinner image sits in their own
     * layout rather than in the progress dialog.
     */
    public static void startRotateAnimation(Context context, ImageView rotateView) {
        Animation rotateAnim = AnimationUtils.loadAnimation(context,
                ResAnim.qihoo_accounts_logining_rotate);
        rotateAnim.setInterpolator(new LinearInterpolator());
        if (rotateAnim != null) {
            rotateView.startAnimation(rotateAnim);
        }
    }

    /**
     * Output of prepareErrorText: reset and rewritten on every call, then read right away by
     * showErrorDialog.
     */
    private static String dialogTitle = "";

    /**
     * Assigned on every prepareErrorText call and read by both the dialog and the toast path. It
     * can hold null when category is 10003 and message is null.
     */
    private static String dialogMessage = "";

    /**
     * Builds the error dialog. One listener handles the title icon and both buttons, so it has to
     * tell them apart by view id. Button labels change by type and code, and the title and message
     * come from prepareErrorText. For the registration codes 201012, 201013 and 201014, the
     * message is placed between fixed text and its own part is colored. Returns null when the
     * activity is finishing.
     */
    public static Dialog showErrorDialog(Context context, OnClickListener listener, int type,
            int category, int code, String message) {
        View dialogView = ((Activity) context).getLayoutInflater().inflate(
                ResLayout.qihoo_accounts_dialog_do_error, null, false);
        View titleIcon = dialogView
                .findViewById(ResId.add_accounts_dialog_error_title_icon);
        titleIcon.setOnClickListener(listener);

        Button cancelBtn = (Button) dialogView
                .findViewById(ResId.add_accounts_dialog_error_cancel_btn);
        cancelBtn.setOnClickListener(listener);

        Button okBtn = (Button) dialogView
                .findViewById(ResId.add_accounts_dialog_error_ok_btn);
        okBtn.setOnClickListener(listener);

        TextView titleText = (TextView) dialogView
                .findViewById(ResId.add_accounts_dialog_error_title_text);
        TextView messageText = (TextView) dialogView
                .findViewById(ResId.add_accounts_dialog_error_message_text);

        // Type 6 labels are set first, and a matching code below then overwrites them, so the code
        // takes priority over the type.
        if (type == 6) {
            okBtn.setText(ResString.qihoo_accounts_dialog_error_btn_confirm_active);
            cancelBtn.setText(ResString.qihoo_accounts_dialog_error_btn_cancel_active);
        }
        // Codes 201012/201013 and 201014 get the same button labels; they differ only in the
        // message prefix chosen below.
        if (code == 201013 || code == 201012) {
            okBtn.setText(ResString.qihoo_accounts_dialog_error_btn_confirm_reg);
            cancelBtn.setText(ResString.qihoo_accounts_dialog_error_btn_cancel_reg);
        } else if(code == 201014) {
            okBtn.setText(ResString.qihoo_accounts_dialog_error_btn_confirm_reg);
            cancelBtn.setText(ResString.qihoo_accounts_dialog_error_btn_cancel_reg);
        } else if(code == 20109) {
            okBtn.setText(ResString.qihoo_accounts_dialog_error_btn_confirm_login_active);
            cancelBtn.setText(ResString.qihoo_accounts_dialog_error_btn_cancel_login_active);
        } else if(code == 155000) {
            okBtn.setText(ResString.qihoo_accounts_dialog_error_btn_get_dynamic_pwd);
            cancelBtn.setText(ResString.qihoo_accounts_dialog_error_btn_cancel);
        }

        // Must run before the two setText calls, because it fills the static title and message
        // they read.
        prepareErrorText(context, type, category, code, message);

        titleText.setText(dialogTitle);
        messageText.setText(dialogMessage);

        // For these codes, dialogMessage is treated as the account text and colored inside the
        // full sentence. Example: a prefix of length 2 and a message "x@y" of length 3 color the
        // characters from index 2 to 5.
        if (code == 201012 || code == 201013) {
            String leftMessage = context.getResources().getString(
                    ResString.qihoo_accounts_dialog_error_reg_mobile_message_default_first);
            String rightMessage = context.getResources().getString(
                    ResString.qihoo_accounts_dialog_error_reg_message_default_last);
            String wholeMassage = leftMessage + dialogMessage + rightMessage;

            // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the span's end extends the color but
            // text inserted at its start does not.
            SpannableStringBuilder style = new SpannableStringBuilder(wholeMassage);
            style.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                    ResColor.qihoo_accounts_dialog_account_color)), leftMessage.length(),
                    leftMessage.length() + dialogMessage.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            messageText.setText(style);
        } else if(code == 201014) {
            String leftMessage = context.getResources().getString(
                    ResString.qihoo_accounts_dialog_error_reg_email_message_default_first);
            String rightMessage = context.getResources().getString(
                    ResString.qihoo_accounts_dialog_error_reg_message_default_last);
            String wholeMassage = leftMessage + dialogMessage + rightMessage;

            SpannableStringBuilder style = new SpannableStringBuilder(wholeMassage);
            style.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                    ResColor.qihoo_accounts_dialog_account_color)), leftMessage.length(),
                    leftMessage.length() + dialogMessage.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            messageText.setText(style);
        }

        // A plain Dialog with no timeout. Only touches outside are blocked, so unlike the progress
        // dialog, the back key can still cancel it.
        Dialog dialog = new Dialog(context, ResStyle.qihoo_accounts_dialog_style);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogView);

        dialog.getWindow().setLayout(getDialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!((Activity) context).isFinishing()) {
            dialog.show();
        } else {
            dialog = null;
        }
        return dialog;
    }

    /**
     * Uses the same text path as the dialog but shows only the message, as a long toast; the title
     * is computed but not shown.
     */
    public static void showErrorToast(Context context, int type, int category, int code,
            String message) {
        prepareErrorText(context, type, category, code, message);
        Toast.makeText(context, dialogMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets dialogTitle from type and code. Type 1 with code 20109 or 155000 gets the login title,
     * type 2 with 201012 to 201014 gets the registration title, and type 6 always gets the
     * activation title and switches the fallback message to the activation text. Any other
     * combination leaves the title empty. dialogMessage depends on category; the branches below
     * show how.
     */
    private static void prepareErrorText(Context context, int type, int category, int code,
            String message) {
        int msgResId = ResString.qihoo_accounts_dialog_error_message_default;
        // Reset on every call so a title from an earlier error never carries over; dialogMessage
        // needs no reset because every branch assigns it.
        dialogTitle = "";
        if (type == 1) {
            if(code == 20109) {
                dialogTitle = context.getResources().getString(
                        ResString.qihoo_accounts_dialog_error_login_title).toString();
            }else if(code == 155000) {
                dialogTitle = context.getResources().getString(
                        ResString.qihoo_accounts_dialog_error_login_title).toString();
            }
        } else if (type == 2) {
            if (code == 201013
                    || code == 201012) {
                dialogTitle = context.getResources().getString(
                        ResString.qihoo_accounts_dialog_error_reg_title).toString();
            } else if (code == 201014) {
                dialogTitle = context.getResources().getString(
                        ResString.qihoo_accounts_dialog_error_reg_title).toString();
            }
        } else if (type == 6) {
            dialogTitle = context.getResources().getString(
                    ResString.qihoo_accounts_dialog_error_active_title).toString();
            msgResId = ResString.qihoo_accounts_dialog_error_message_active;
        }

        // Category 10000 uses the given message when it is not empty; otherwise it uses the
        // bracketed code followed by the fallback text.
        if (category == 10000) {
            if (!TextUtils.isEmpty(message)) {
                dialogMessage = message;
            } else {
                dialogMessage = "[" + category + ", " + code + "]";
                dialogMessage += context.getResources().getString(msgResId);
            }
        } else if (category == 10001 || category == 10002) {
            boolean found = false;
            // Linear scan where the first matching row wins. Example: category 10001 with code 999
            // finds no row and gives "[10001, 999]" followed by the default text.
            for (int i = 0; i < serverErrorMessages.length; i++) {
                if (code == serverErrorMessages[i][0]) {
                    dialogMessage = context.getResources().getString(serverErrorMessages[i][1]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                dialogMessage = "[" + category + ", " + code + "]";
                dialogMessage += context.getResources().getString(msgResId).toString();
            }
        } else if (category == 10003) {
            // Passed through unchanged, even when null or empty, unlike category 10000, which
            // falls back for an empty message.
            dialogMessage = message;
        } else {
            // Any unknown category gets the bracketed category and code followed by the fallback
            // text, so the message is never empty here.
            dialogMessage = "[" + category + ", " + code + "]";
            dialogMessage += context.getResources().getString(msgResId).toString();
        }
    }

    /**
     * Width in pixels, computed on first use and kept for the process. Later calls return the
     * first value even if the screen width changes.
     */
    private static int dialogWidth;

    /**
     * Screen width minus 20 dp on each side. Example: 1080 px at density 3.0 gives dp20 = 60 and a
     * width of 1080 - 120 = 960 px.
     */
    private static int getDialogWidth(Context context) {
        if (dialogWidth > 0) {
            return dialogWidth;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dp20 = (int) (20.0f * dm.density);
        dialogWidth = dm.widthPixels - dp20 * 2;
        return dialogWidth;
    }

    /**
     * Like showDoingDialog, but the caption comes from the caller (the layout's text stays when
     * foot is empty) and no timeout is set. The dialog is returned without being shown, so the
     * caller must call show().
     */
    public static TimeoutDialog showLoadingDialog(Context context, String message, String foot) {
        View dialogView = ((Activity) context).getLayoutInflater().inflate(
                ResLayout.qihoo_accounts_dialog_doing, null, false);

        View rotateDialog = dialogView.findViewById(ResId.dialog_rotate_layout);
        rotateDialog.setVisibility(View.VISIBLE);
        TextView tipView = (TextView) rotateDialog.findViewById(ResId.dialog_rotate_text);
        if (!TextUtils.isEmpty(foot)) {
            tipView.setText(foot);
        }
        Animation rotateAnim = AnimationUtils.loadAnimation(context,
                ResAnim.qihoo_accounts_logining_rotate);
        rotateAnim.setInterpolator(new LinearInterpolator());
        ImageView rotateView = (ImageView) rotateDialog.findViewById(ResId.dialog_rotate_image);
        if (rotateAnim != null) {
            rotateView.startAnimation(rotateAnim);
        }

        TimeoutDialog dialog = new TimeoutDialog(context, ResStyle.qihoo_accounts_dialog_style);

        dialog.setContentView(dialogView);
        dialog.setCancelable(false);

        dialog.getWindow().setLayout(getDialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * Cancels the TimeoutDialog's timeout before dismissing. Null or hidden dialogs are skipped,
     * which also covers the null returned by the show methods.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            if(dialog instanceof TimeoutDialog) {
                ((TimeoutDialog)dialog).cancelTimeout();
            }
            dialog.dismiss();
        }
    }

    /**
     * Same as dismissDialog, but it also skips when the activity is finishing. When the dialog is
     * non-null, the context must be an Activity or the cast throws.
     */
    public static void dismissDialogSafely(Context context, Dialog dialog) {
        if (dialog != null && !((Activity) context).isFinishing() && dialog.isShowing()) {
            if(dialog instanceof TimeoutDialog) {
                ((TimeoutDialog)dialog).cancelTimeout();
            }
            dialog.dismiss();
        }
    }

    /**
     * Returns true only when AccountValidator reports code 0. Otherwise it toasts the table's
     * message, or the null-password message for a code missing from the table.
     */
    public static boolean isValidPassword(Context context, String password) {
        int code = AccountValidator.checkPassword(password);
        return checkValidation(context, code, passwordErrorMessages,
                ResString.qihoo_accounts_valid_password_error_null);
    }

    /**
     * 判断密码长度合法性
     *
     * @param context
     *            上下文
     * @param password
     *            密码
     * @return boolean
     */
    public static boolean isPasswordLengthValid(Context context, String password) {
        boolean valid = false;
        int code;
        // Input of 6 or more characters passes without a toast. Shorter non-empty input maps to
        // code 3 (the too-short message), and null or empty input maps to code 2, the blank-space
        // message. Both return false.
        if (!TextUtils.isEmpty(password)) {
            if (password.length() >= 6) {
                valid = true;
                return valid;
            }
            code = 3;
        } else {
            code = 2;
        }
        return checkValidation(context, code, passwordErrorMessages,
                ResString.qihoo_accounts_valid_password_error_blankspace);
    }

    /**
     * Trims first, so whitespace-only input counts as empty and toasts the empty-username message.
     * A null username throws at trim.
     */
    public static boolean checkUsernameNotEmpty(Context context, String username) {
        boolean valid = true;
        username = username.trim();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(context,
                    context.getResources().getString(
                            ResString.qihoo_accounts_valid_login_error_empty_username),
                    Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    /**
     * Same flow as isValidPassword, using the email table and the null-email default for unlisted
     * codes.
     */
    public static boolean isValidEmail(Context context, String email) {
        int code = AccountValidator.checkEmail(email);
        return checkValidation(context, code, emailErrorMessages,
                ResString.qihoo_accounts_valid_email_error_null);
    }

    /**
     * The pattern, such as the one stored with the country, is passed to the validator along with
     * the number; the result then goes through the phone table.
     */
    public static boolean isValidPhone(Context context, String phone, String pattern) {
        int code = AccountValidator.checkPhone(phone, pattern);
        return checkValidation(context, code, phoneErrorMessages,
                ResString.qihoo_accounts_valid_phone_error_null);
    }

    /**
     * Silent version of isValidPhone: same validator call, no toast, true only for code 0.
     */
    public static boolean isPhoneMatch(Context context, String phone, String pattern){
        if(AccountValidator.checkPhone(phone, pattern) == 0){
            return true;
        }
        return false;
    }

    /**
     * Finds the first row whose first column equals code. A zero message id means valid and shows
     * nothing. Any other id is toasted and false is returned. If no row matches, it toasts
     * defaultMsgId and returns false. Example: password code 4 toasts the too-long message and
     * returns false.
     */
    private static boolean checkValidation(Context context, int code, int[][] errors,
            int defaultMsgId) {
        boolean valid = false;
        boolean found = false;
        for (int i = 0; i < errors.length; i++) {
            if (code == errors[i][0]) {
                found = true;
                if (errors[i][1] == 0) {
                    valid = true;
                } else {
                    Toast.makeText(context, context.getResources().getString(errors[i][1]),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
        if (!found) {
            Toast.makeText(context, context.getResources().getString(defaultMsgId),
                    Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    /**
     * Trims, then toasts the empty-captcha message and returns false when nothing remains; a null
     * captcha throws at trim.
     */
    public static boolean checkCaptchaNotEmpty(Context context, String captcha) {
        boolean valid = true;
        captcha = captcha.trim();
        if (TextUtils.isEmpty(captcha)) {
            Toast.makeText(context,
                    context.getResources().getString(ResString.qihoo_accounts_image_captcha_null),
                    Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    /**
     * Same trim-and-toast check for the SMS code field, with its own empty message; a null smsCode
     * throws at trim.
     */
    public static boolean checkSmsCodeNotEmpty(Context context, String smsCode) {
        boolean valid = true;
        smsCode = smsCode.trim();
        if (TextUtils.isEmpty(smsCode)) {
            Toast.makeText(context,
                    context.getResources().getString(ResString.qihoo_accounts_sms_cdoe_null),
                    Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    /**
     * Does nothing for a null context or view; otherwise asks the input method to hide the
     * keyboard attached to the view's window.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing for a null context or view; the view normally has to hold focus for the
     * keyboard to appear, so requestFocusView usually runs first.
     */
    public static void showKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Parses the URL into a VIEW intent and starts it only when IntentUtils.canHandleIntent
     * accepts it; otherwise it shows the no-browser toast.
     */
    public static void openInBrowser(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!IntentUtils.canHandleIntent(context, intent, true, true, "com.qihoo.browser")) {
            Toast.makeText(
                    context,
                    context.getResources().getString(
                            ResString.qihoo_accounts_valid_email_error_no_browser),
                    Toast.LENGTH_LONG).show();
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Stored in a static field for openTargetUrl, which parses it only when called.
     */
    public static void setTargetUrl(String targetUrl) {
        AccountUiHelper.targetUrl = targetUrl;
    }

    private static String targetUrl = null;

    public static void openUrl(Context context, String url) {
        openInBrowser(context, url);
    }

    /**
     * Held in memory only, so it lasts as long as the process and is not saved. The accessors
     * below read and write the static fields directly without using their context argument.
     */
    private static String accountName;

    public static void setAccountName(Context context, String accountName) {
        AccountUiHelper.accountName = accountName;
    }

    public static String getAccountName(Context context) {
        return AccountUiHelper.accountName;
    }

    private static String accountToken;

    public static void setAccountToken(Context context, String accountToken) {
        AccountUiHelper.accountToken = accountToken;
    }

    public static String getAccountToken(Context context) {
        return AccountUiHelper.accountToken;
    }

    private static String accountQid;

    public static void setAccountQid(Context context, String accountQid) {
        AccountUiHelper.accountQid = accountQid;
    }

    public static String getAccountQid(Context context) {
        return AccountUiHelper.accountQid;
    }

    /**
     * Makes the view focusable in both touch and non-touch modes before asking for focus, because
     * a view that cannot take focus ignores focus requests.
     */
    public static void requestFocusView(View view) {
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.requestFocusFromTouch();
        }
    }

    /**
     * At most one observer is held here: registerSmsObserver replaces it and unregisterSmsObserver
     * clears it.
     */
    private static SmsContentObserver smsObserver = null;

    /**
     * Unregisters any earlier observer first so only the newest one stays registered, then watches
     * the decrypted content URI with notifyForDescendants set to true, so changes under that URI
     * also notify the observer.
     */
    public static void registerSmsObserver(Context context, EditText smsCaptchaEditText) {
        unregisterSmsObserver(context);
        smsObserver = new SmsContentObserver(context, smsCaptchaEditText);
        context.getContentResolver().registerContentObserver(
                Uri.parse(StringCipher.decrypt("dmRKe0FbcmpjLEZYSEEyeGNvbnRlbnQ6Ly9zbXMvdEU0Xm9LczlBWTNWeXEjaQ==")),
                true, smsObserver);
    }

    /** Stops filling the code field, when its screen is removed. */
    public static void unregisterSmsObserver(Context context) {
        // The null check makes repeated calls harmless, and clearing the field lets a later
        // registration start fresh.
        if (smsObserver != null) {
            context.getContentResolver().unregisterContentObserver(smsObserver);
            smsObserver = null;
        }
    }

    /**
     * One countdown is shared by every caller; a new startSmsCountdown cancels the running one.
     */
    private static CountDownTimer countDownTimer = null;

    /**
     * Disables the button and runs a 120-second countdown with one-second ticks, updating the
     * label on each tick and re-enabling the button at the end. Weak references let the context
     * and button be collected. Once either is gone, the tick and finish callbacks return early, so
     * the button stays disabled.
     */
    public static void startSmsCountdown(final Context context, final Button smsCaptchaButton) {
        smsCaptchaButton.setClickable(false);
        smsCaptchaButton.setEnabled(false);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);
        final WeakReference<Button> buttonRef = new WeakReference<Button>(smsCaptchaButton);
        countDownTimer = new CountDownTimer(2 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Context ctx = contextRef.get();
                Button btn = buttonRef.get();
                if (ctx == null || btn == null) {
                    return;
                }
                // Shows the whole seconds left between two text parts. Example: 59500 ms left
                // shows 59, because the division runs before the string concatenation.
                btn
                        .setText(ctx
                                .getResources()
                                .getString(
                                        ResString.qihoo_accounts_register_down_sms_captcha_send_time_first)
                                + millisUntilFinished
                                / 1000
                                + ctx
                                        .getResources()
                                        .getString(
                                                ResString.qihoo_accounts_register_down_sms_captcha_send_time_last));
            }

            @Override
            public void onFinish() {
                // Ends by making the button clickable and enabled again and restoring its send
                // label, but only while both references still hold.
                Context ctx = contextRef.get();
                Button btn = buttonRef.get();
                if (ctx == null || btn == null) {
                    return;
                }
                btn.setClickable(true);
                btn.setEnabled(true);
                btn
                        .setText(ctx
                                .getResources()
                                .getString(
                                        ResString.qihoo_accounts_register_down_sms_captcha_send_click));
            }
        }.start();
    }

    /**
     * Opens the in-app web view on the find-password page. The account is appended to the query as
     * given, followed by the skin and language strings from resources.
     */
    public static void openFindPasswordPage(Context context, String account) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", context.getResources().getString(
                ResString.qihoo_accounts_webview_findpwd));
        intent.putExtra(
                "url",
                "http://passport.example/findpwdwap?client=app&skin="
                        + context.getResources().getString(
                                ResString.qihoo_accounts_webview_findpwd_skin) + "&account="
                        + account + "&quc_lang=" + context.getString(ResString.quc_lang));
        context.startActivity(intent);
    }

    /**
     * Opens the in-app web view on the registration agreement page, with a fixed URL and a title
     * from resources.
     */
    public static void openLicensePage(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", context.getResources().getString(
                ResString.qihoo_accounts_webview_lisence));
        intent.putExtra("url", "http://passport.example/reg/protocol");
        context.startActivity(intent);
    }

    /**
     * Opens the change-password page for a result under requestCode and passes openId, token and
     * qid as the extras "Q", "T" and "qid".
     */
    public static void openChangePasswordPage(Activity activity, int requestCode, String openId,
            String token, String qid) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", activity.getResources().getString(
                ResString.qihoo_accounts_webview_chpwd));
        intent.putExtra(
                "url",
                "https://passport.example/profile/chuserpwdwap?client=app&appJumpNotify=1&isShowSuccess=1&skin="
                        + activity.getResources().getString(
                                ResString.qihoo_accounts_webview_findpwd_skin) + "&quc_lang="
                        + activity.getResources().getString(ResString.quc_lang));
        intent.putExtra("Q", openId);
        intent.putExtra("T", token);
        intent.putExtra("qid", qid);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as openChangePasswordPage but for the bind-mobile page. Its URL carries the skin but no
     * language parameter.
     */
    public static void openBindMobilePage(Activity activity, int requestCode, String openId,
            String token, String qid) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", activity.getResources().getString(
                ResString.qihoo_accounts_webview_bindmobile));
        intent.putExtra("url",
                "https://passport.example/security/bindmobilewap?client=app&appJumpNotify=2&isShowSuccess=1&skin="
                        + activity.getResources().getString(
                                ResString.qihoo_accounts_webview_findpwd_skin));
        intent.putExtra("Q", openId);
        intent.putExtra("T", token);
        intent.putExtra("qid", qid);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true only when a launch intent exists for the package and startActivity does not
     * throw. Any Throwable during lookup or launch results in false.
     */
    public static boolean launchSecurityApp(Context context) {
        boolean started = false;
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                    "com.qihoo.quc.msec");
            if (intent != null) {
                context.startActivity(intent);
                started = true;
            }
        } catch (Throwable e) {
        }
        return started;
    }

    /**
     * Opens targetUrl with any app that handles the VIEW action; setTargetUrl has to be called
     * first to supply it.
     */
    public static void openTargetUrl(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(targetUrl));
        context.startActivity(intent);
    }
}
