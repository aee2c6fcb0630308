/*
 * Shows the current user's achievements as a vertical list inside a scroll view. onCreate inflates
 * the layout and builds the container once. Every onResume rebuilds the list from
 * Global.sUserInfo's personal info, reusing the AchievementView objects when the count is
 * unchanged and refreshing their name and description. QHStatAgent receives the resume and pause
 * events.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.view.AchievementView;

public class AchievementActivity  extends Activity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievement);
        findView();
    }
    public void onResume() {
        super.onResume();
        initView();
        QHStatAgent.onResume(this);
    }
    protected void onPause() {
        super.onPause();
        QHStatAgent.onPause(this);
    }
    void findView() {
        mScrollView = (ScrollView)findViewById(R.id.scroll_view_achievements);
        mContainer = new LinearLayout(this);
        mContainer.setOrientation(LinearLayout.VERTICAL);
    }
    void initView() {
        // Both views are cleared first because the container is added again on every resume.
        // ScrollView accepts only one child, and a view that already has a parent cannot be added
        // again.
        mScrollView.removeAllViews();
        mContainer.removeAllViews();
        mScrollView.addView(mContainer);
        PersonalInfo pInfo = Global.sUserInfo.mPersonalInfo;
        if(pInfo != null) {
            int count = pInfo.getAchievementCount();
            // The array is replaced only when the count changes. For example, going from 3 to 4
            // achievements discards all three cached views, while an equal count keeps them and
            // only refreshes their text.
            if (mAchievementViews == null || count != mAchievementViews.length) {
                mAchievementViews = new AchievementView[count];
            }
            for(int i = 0; i < count; i++) {
                if(mAchievementViews[i] == null) {
                    // i % 2 alternates 0 and 1 by row. This argument is fixed when the view is
                    // created and is not updated when the view is reused.
                    mAchievementViews[i] = new AchievementView(this, pInfo.getAchievement(i), i % 2);
                }
                else {
                    mAchievementViews[i].setDesc(pInfo.getAchievement(i).getDesc());
                    mAchievementViews[i].setName(pInfo.getAchievement(i).getName());
                }
                // Reused views were removed from the container above, so adding them again here
                // does not break the single-parent rule.
                mContainer.addView(mAchievementViews[i]);
            }
        }
    }
    private ScrollView mScrollView = null;
    private LinearLayout mContainer = null;
    private AchievementView[] mAchievementViews = null;
}
