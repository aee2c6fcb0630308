/*
 * Collects a problem report for one book: the book id comes from the "bid" intent extra, the user
 * picks a type from a dropdown dialog and may add a description and a phone number. Tapping the
 * type field opens ReportTypeDialog just under it. Each dialog item calls selectType, which sets
 * the field text and selectedType and then hides the dialog. Tapping submit sends the report as a
 * background HTTP GET built from the REPORT URL template, shows a success toast and closes the
 * activity.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.dialog.BaseDialog;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StatusBarUtil;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

public class ReportActivity extends BaseActivity implements View.OnClickListener {
    @AutoFind(viewId = R.id.edit_phone)
    EditText phoneEdit;
    @AutoFind(viewId = R.id.edit_desc)
    EditText descEdit;
    @AutoFind(viewId = R.id.tv_type)
    TextView typeView;
    @AutoFind(viewId = R.id.tv_submit)
    TextView submitView;


    private String[] reportTypes;
    /**
     * Index into reportTypes; it is -1 until a type is picked, and submit is refused while it is
     * out of range.
     */
    private int selectedType = -1;
    private ReportTypeDialog typeDialog;

    /**
     * Book id from the intent; without it, submit does nothing.
     */
    private String reportBid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("bid")) {
            // A failure while reading the extra is only logged, leaving reportBid null.
            try {
                reportBid = intent.getStringExtra("bid");
            } catch (Exception e) {
                LogUtils.Logger.printException("report", e);
            }
        }

        // The same array gives both the dialog labels and the type value sent, so a selected index
        // maps straight to its label.
        reportTypes = getResources().getStringArray(R.array.report_types);
        typeDialog = new ReportTypeDialog(this);

        typeView.setOnClickListener(this);
        submitView.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed along with the activity so its window does not outlive it.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_type:
                typeDialog.showAbove(typeView);
                break;

            case R.id.tv_submit:
                // initLoadingView performs the submission.
                initLoadingView();
                break;
        }
    }

    private void initLoadingView() {
        // Submit is silently ignored when a view is missing or no book id was given.
        if (typeView == null || descEdit == null || phoneEdit == null || TextUtils.isEmpty(reportBid)) {
            return;
        }

        if (reportTypes != null && selectedType >= 0 && selectedType<reportTypes.length) {
            final String type = reportTypes[selectedType];
            final String desc = descEdit.getText().toString();
            final String phone = phoneEdit.getText().toString();
            // The request runs in the background and its result is ignored; the success toast and
            // finish happen at once, whatever the server returns.
            TaskUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    HttpUtils.getQuietly(UrlConfigManager.getInstance().formatEncodedUrl("REPORT",
                            reportBid, type, desc, phone));
                }
            });
            showToastById(R.string.report_succ);
            finish();
        } else {
            showToastById(R.string.report_err_no_type);
        }
    }

    private void selectType(int i) {
        // An out-of-range index leaves the selection unchanged, but the dialog is hidden in both
        // cases.
        if (typeView != null && reportTypes != null && i>=0 && i<reportTypes.length) {
            typeView.setText(reportTypes[i]);
            selectedType = i;
        }

        if (typeDialog != null) {
            typeDialog.hide();
        }
    }


    class ReportTypeDialog extends BaseDialog {
        protected ReportTypeDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_report_select);

            buildTypeItems();
        }


        /**
         * Places the dialog just under the anchor view, centered horizontally.
         */
        public void showAbove(View view) {
            if (view == null) {
                return;
            }

            int[] xy = new int[2];
            view.getLocationInWindow(xy);

            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.x = 0;
            // Top offset = anchor's top in the window + its height − status bar height + a 2dp
            // gap; an anchor at y 300 px, 120 px high, with a 60 px status bar and 2dp = 6 px
            // gives 366.
            lp.y = xy[1] + view.getHeight() - StatusBarUtil.getStatusBarHeight(ReportActivity.this) + TaskUtils.dpToPx(2.0F);
            window.setAttributes(lp);

            super.show();

            // The arrow switches to the collapse icon while the dialog is open; hide switches it
            // back.
            if (typeView != null) {
                typeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_collapse_gray, 0);
            }
        }

        @Override
        public void hide() {
            if (typeView != null) {
                typeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_gray, 0);
            }

            super.hide();
        }

        /**
         * Runs from the dialog's onCreate, which Dialog calls on the first show, so typeView is
         * laid out by then and its width can size the dialog.
         */
        private void buildTypeItems() {
            if (reportTypes == null) {
                return;
            }

            if (typeView != null) {
                Window window = getWindow();
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.width = typeView.getWidth();
                attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // No dimming behind the dropdown.
                attrs.dimAmount = 0;
                window.setAttributes(attrs);

                // Forces full alpha on a fixed RGB color.
                window.setBackgroundDrawable(new ColorDrawable(0xFF000000 | 16250354));
            }

            LinearLayout base = (LinearLayout) findViewById(R.id.base);

            // Each item is 35dp tall with 20dp left and right margins.
            LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TaskUtils.dpToPx(35.0F));
            lps.setMargins(TaskUtils.dpToPx(20.0F), 0, TaskUtils.dpToPx(20.0F), 0);

            for (int i=0; i<reportTypes.length; i++) {
                ReportTypeItemView v = new ReportTypeItemView(getContext());
                v.setText(reportTypes[i]);
                base.addView(v, lps);

                // Copies the loop index into a final local so each listener selects its own type.
                final int position = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectType(position);
                    }
                });
            }
        }
    }


    /**
     * One selectable row of the dropdown: left-aligned, vertically centered, with 10dp left
     * padding.
     */
    class ReportTypeItemView extends TextView {
        protected ReportTypeItemView(Context context) {
            super(context);

            setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            setTextColor(context.getResources().getColor(R.color.text_dark_gray_color));
            // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small_text_size));
            setPadding(TaskUtils.dpToPx(10.0F), 0, 0, 0);

            setBackgroundResource(R.drawable.clickable_report_select);
        }
    }
}
