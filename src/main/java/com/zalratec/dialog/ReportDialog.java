/*
 * Lets a signed-in user report a book by tapping one of six reason rows. Each row calls
 * submitReport with its number, which maps to a server reason code and posts it with the book id.
 * setBookId must be called before a row is tapped, and the layout is built in the constructor so
 * the rows exist from the start.
 */
package com.zalratec.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.UserManager;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.uc.UCAccountLoader;
import com.utils.HttpClient;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 举报按钮弹窗
 */
public class ReportDialog extends BaseDialog {

    private View reasonOption1;
    private View reasonOption2;
    private View reasonOption3;
    private View reasonOption4;
    private View reasonOption5;
    private View reasonOption6;

    private String bookId;
    private Context context;

    public ReportDialog(Context context) {
        super(context);
        initViews(context);
        // Assigned after initViews, which only registers listeners, so the field is set before any
        // click can read it.
        this.context = context;
    }

    private void initViews(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); //设置窗口样式为无标题
        setContentView(R.layout.dialog_report);
        reasonOption1 = findViewById(R.id.tv_1);
        reasonOption2 = findViewById(R.id.tv_2);
        reasonOption3 = findViewById(R.id.tv_3);
        reasonOption4 = findViewById(R.id.tv_4);
        reasonOption5 = findViewById(R.id.tv_5);
        reasonOption6 = findViewById(R.id.tv_6);
        bindClickListeners();
    }

    private void submitReport(int reason){
        // Repeated quick taps are dropped, so one tap sends one report.
        if (TaskUtils.isFastClick()){
            return;
        }

        PersonalInfo p = UserManager.getInstance().getPersonalInfo();
        // Signed-out users are sent to login and nothing is posted; they must tap a reason again
        // afterwards.
        if(!p.isLogin()) {
            UCAccountLoader.startLogin(context, null);
            return;
        }

        // The post URL carries the user's EQ and ET values from the personal info.
        String url = UrlConfigManager.getInstance().formatEncodedUrl(UrlConfigManager.REPORT_POST_URL,
                p.getEQ(), p.getET());
        HashMap<String, String> map = new HashMap<>();
        // A book id that was never set goes in as null.
        map.put("id", bookId);
        // Row numbers map to codes out of order: 1→3, 2→2, 3→1, 4→4, 5→5, 6→0. Any other number
        // keeps the default 4.
        String reasonStr = "4";
        switch (reason){
            case 6:
                reasonStr = "0";
                break;
            case 1:
                reasonStr = "3";
                break;
            case 2:
                reasonStr = "2";
                break;
            case 3:
                reasonStr = "1";
                break;
            case 4:
                reasonStr = "4";
                break;
            case 5:
                reasonStr = "5";
                break;
            default:
                break;
        }
        map.put("reason", reasonStr);

        HttpClient.getInstance().post(context, url, map, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    int errno = json.getInt("errno");

                    // Only errno 0 shows the success toast and closes the dialog. Any other errno
                    // leaves it open without a message, and unparsable JSON is just printed.
                    if (errno == 0) {
                        Toast.makeText(context, "举报成功", Toast.LENGTH_SHORT).show();
                        dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // Network failures keep the dialog open so the user can tap again.
                Toast.makeText(context, R.string.err_net, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    private void bindClickListeners() {
        reasonOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(1);
            }
        });

        reasonOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(2);
            }
        });

        reasonOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(3);
            }
        });

        reasonOption4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(4);
            }
        });

        reasonOption5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(5);
            }
        });

        reasonOption6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReport(6);
            }
        });
    }
}
