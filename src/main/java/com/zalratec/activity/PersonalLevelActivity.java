/*
 * Shows the current user's level page: avatar, name, level, experience towards the next level,
 * title, level-gated permissions and a filtered task list. Everything is read once from
 * UserManager's personal info in onCreate, and a link opens PersonalLevelDescActivity for the
 * rules.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.PowerManager;
import com.zalratec.control.TaskManager;
import com.zalratec.control.UserManager;
import com.zalratec.database.Task;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.util.ImageOptions;
import com.zalratec.view.TaskItemView;
import com.utils.ImageLoader;

import java.util.Arrays;
import java.util.List;

public class PersonalLevelActivity extends BaseActivity {

    @AutoFind(viewId = R.id.img_view_personal)
    private ImageView avatarView;

    @AutoFind(viewId = R.id.text_view_name)
    private TextView nameText;

    @AutoFind(viewId = R.id.text_view_level)
    private TextView levelText;

    @AutoFind(viewId = R.id.text_view_exp)
    private TextView expText;

    @AutoFind(viewId = R.id.progress_level)
    private ProgressBar levelProgress;

    @AutoFind(viewId = R.id.text_view_title)
    private TextView titleText;

    @AutoFind(viewId = R.id.layout_task)
    private ViewGroup taskContainer;

    @AutoFind(viewId = R.id.text_view_power_post)
    private TextView postPowerText;

    @AutoFind(viewId = R.id.text_view_power_post_request)
    private TextView postRequestText;

    @AutoFind(viewId = R.id.text_view_power_bookshelf_capacity_name)
    private TextView bookshelfCapacityNameText;

    @AutoFind(viewId = R.id.text_view_power_bookshelf_capacity)
    private TextView bookshelfCapacityText;

    /**
     * Task types shown in the list; the array must stay sorted in ascending order because
     * loadTasks tests membership with Arrays.binarySearch.
     */
    private static final int[] TITLE_TASK_IDS = {0, 1, 6};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_level);
        // Runs after setContentView because it looks up views in that layout.
        initLoadingView();
    }

    private void initLoadingView() {
        findViewById(R.id.text_view_desc).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityClass(PersonalLevelDescActivity.class);
            }
        });

        // 加载个人信息
        PersonalInfo personalInfo = UserManager.getInstance().getPersonalInfo();
        // 头像
        ImageLoader.getInstance().displayImage(personalInfo.getHeadImg(), avatarView, ImageOptions.headOptions);
        // 昵称
        nameText.setText(personalInfo.getUserName());
        // 等级
        int exp = personalInfo.getExperience();
        int nextLevelExp = personalInfo.getNextLevelExp();
        levelText.setText("LV." + personalInfo.getLevel());
        SpannableStringBuilder expStr = new SpannableStringBuilder(String.valueOf(exp));
        // The span covers only the digits present at this point. With INCLUSIVE_EXCLUSIVE, text
        // appended at the end stays uncoloured, so for exp 30 and next 120 only "30" in "30 / 120"
        // is orange.
        expStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, expStr.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        expStr.append(" / ");
        expStr.append(String.valueOf(nextLevelExp));
        expText.setText(expStr);
        // Percentage of the way to the next level: 30 of 120 gives 25. With nextLevelExp 0 the
        // float division gives infinity (or NaN for 0/0), which the cast turns into
        // Integer.MAX_VALUE (or 0).
        levelProgress.setProgress((int) (((float) exp / nextLevelExp) * 100));
        // 称号
        titleText.setText("称号 : " + personalInfo.getTitle());
        // 权限
        int gray = getResources().getColor(R.color.gray);
        int orange = getResources().getColor(R.color.orange);
        // Below level 2 the post permission is shown locked in gray; from level 2 up, the layout's
        // own text and colour stay.
        if (personalInfo.getLevel() < 2) {
            postPowerText.setTextColor(gray);
            postPowerText.setText(R.string.personal_power_lock_2);
        }

        if (personalInfo.getLevel() < 3) {
            postRequestText.setTextColor(gray);
            postRequestText.setText(getString(R.string.personal_power_lock));
        }

        // Uses the valid level, not getLevel(), to compute the added bookshelf capacity.
        int capacityCount = PowerManager.getCurAddCapacity(personalInfo.getValidLevel());
        bookshelfCapacityNameText.setText("每级书架容量+5");
        bookshelfCapacityText.setText("已增加" + capacityCount + "本");
        bookshelfCapacityText.setTextColor(orange);

        // 任务列表
        loadTasks();
    }

    private void loadTasks() {
        // Clearing first keeps a repeated call from adding duplicate rows.
        taskContainer.removeAllViews();
        List<Task> tasks = TaskManager.getInstance().getAllTasks();
        for (int i = 0; i < tasks.size(); i++) {
            Task task = tasks.get(i);
            // 只显示指定类型的任务
            if (Arrays.binarySearch(TITLE_TASK_IDS, task.getTaskType()) >= 0) {
                TaskItemView item = new TaskItemView(this, task);
                taskContainer.addView(item.getView());
            }
        }
    }
}
