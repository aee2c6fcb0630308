/*
 * Shows the signed-in user's profile panel and a column of entry lines (level, favourites, posts,
 * follows, messages, settings), and opens the matching screen or web page when one is tapped.
 * onCreate captures the activity, an AvatarUploader tied to this fragment, and the personal info
 * from UserManager. onCreateView inflates the layout, looks up the views and wires their
 * listeners. Each onResume first re-applies the login state, which shows or hides the user-only
 * lines, and then recomputes the badges from UserManager counts. Result intents are forwarded to
 * the AvatarUploader so that avatar picking started from here can finish.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.UpdateManager;
import com.zalratec.control.UserManager;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.uc.UCAccountLoader;
import com.zalratec.view.AvatarUploader;
import com.zalratec.view.PersonalPanel;
import com.zalratec.widget.LineLayout;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

public class PersonalFragment extends Fragment implements OnClickListener {
    private Activity activity;

    private AvatarUploader personalController;
    /**
     * Captured once in onCreate; refreshLoginState and the panel click handler both read isLogin()
     * from this same object.
     */
    private PersonalInfo personalInfo;

    // 个人信息面板
    private PersonalPanel personalPanel;
    private View levelLine;
    private LineLayout collectLine;
    private LineLayout postLine;
    private LineLayout followLine;
    private LineLayout messageLine;
    private LineLayout settingLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        // Given this fragment as well as the activity; onActivityResult below forwards every
        // result to it.
        this.personalController = new AvatarUploader(this.activity, this);
        this.personalInfo = UserManager.getInstance().getPersonalInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_personal, container, false);
        bindViews(v);
        bindListeners();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login state is applied first so the user-only lines are shown or hidden before their
        // badges are set.
        refreshLoginState();
        refreshBadges();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called only from onCreateView; until then every line field is null, which is why
     * refreshBadges checks each one.
     */
    private void bindViews(View v) {
        personalPanel = (PersonalPanel) v.findViewById(R.id.layout_personal_info);
        levelLine = v.findViewById(R.id.line_level);
        collectLine = (LineLayout) v.findViewById(R.id.line_collect);
        postLine = (LineLayout) v.findViewById(R.id.line_post);
        followLine = (LineLayout) v.findViewById(R.id.line_follow);
        settingLine = (LineLayout) v.findViewById(R.id.line_setting);
        messageLine = (LineLayout) v.findViewById(R.id.line_message);
    }

    private void bindListeners() {
        personalPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in tap opens the detail screen unless TaskUtils reports a fast repeat
                // click; a logged-out tap starts login instead.
                if (personalInfo.isLogin()) {
                    if (!TaskUtils.isFastClick()) {
                        Intent intent = new Intent(activity, PersonalInfoActivity.class);
                        TaskUtils.startActivity(activity, intent);
                    }
                } else {
                    UCAccountLoader.startLogin(PersonalFragment.this.getActivity(), new UCAccountLoader.LoginCallback() {
                        @Override
                        public void onComplete() {
                            // Runs once login finishes, so the panel and user-only lines update
                            // without waiting for the next onResume.
                            refreshLoginState();
                        }
                    });
                }
            }
        });
        // All six lines share this fragment's onClick, which dispatches on the view id.
        levelLine.setOnClickListener(this);
        followLine.setOnClickListener(this);
        messageLine.setOnClickListener(this);
        postLine.setOnClickListener(this);
        collectLine.setOnClickListener(this);
        settingLine.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The head image view is given this listener in refreshLoginState, and only while
            // logged in.
            case R.id.img_view_personal:
                // 修改个人信息
                personalController.show2();
                break;
            case R.id.line_level:
                TaskUtils.openActivity(activity, PersonalLevelActivity.class);
                break;
            case R.id.line_collect:
                // Each web entry formats a configured URL template with a page key and a timestamp
                // from UserManager: favourites, posts and messages pass their last-viewed time,
                // and follows passes the current time.
                WebViewActivity.start(activity, UrlConfigManager.getInstance().formatUrl(
                        "COMMUNITY_DETAIL_URL_JINGYU", "myFav", UserManager.getInstance()
                                .getLastViewCollectTime()));
                break;
            case R.id.line_post:
                WebViewActivity.start(activity, UrlConfigManager.getInstance().formatUrl(
                        "COMMUNITY_DETAIL_URL_JINGYU", "myPost", UserManager.getInstance()
                                .getLastViewPostTime()));
                break;
            case R.id.line_follow:
                WebViewActivity.start(activity, UrlConfigManager.getInstance().formatUrl(
                        "COMMUNITY_DETAIL_URL", "myFollows", UserManager.getInstance()
                                .getCurrentTime()));
                break;
            case R.id.line_message:
                WebViewActivity.start(activity, UrlConfigManager.getInstance().formatUrl(
                        "COMMUNITY_DETAIL_URL_JINGYU", "myNotice", UserManager.getInstance()
                                .getLastViewMsgTime()));
                break;
            case R.id.line_setting:
                UpdateManager.getInstance(getActivity()).dismissEntry("update_show_in_setting");
                TaskUtils.openActivity(activity, SettingActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to AvatarUploader, whose show2() picker is started from this
        // fragment.
        personalController.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public, so the host can call it at any time; each null check skips a line whose view is not
     * yet bound. badgeLight records whether any line ended up with a badge.
     */
    public void refreshBadges() {
        boolean badgeLight = false;

        if (settingLine != null) {
            if (UpdateManager.getInstance(getActivity()).shouldShowSettingEntry()) {
                settingLine.showBadge();
                badgeLight = true;
            } else {
                settingLine.hideBadge();
            }
        }

        if (collectLine != null) {
            int newCollectNum = UserManager.getInstance().getCollectNewNum();
            if (newCollectNum > 0) {
                collectLine.showBadge();
                badgeLight = true;
            } else {
                collectLine.hideBadge();
            }
        }

        if (postLine != null) {
            int newPostNum = UserManager.getInstance().getPostNewNum();
            if (newPostNum > 0) {
                // The post count is capped for display: 5 shows "5" and 12 shows "9+". The message
                // count below is shown uncapped.
                if(newPostNum <=9){
                	postLine.setEndText(String.valueOf(newPostNum));
                }else{
                	postLine.setEndText("9+");
                }
                
                postLine.showBadge();
                badgeLight = true;
            } else {
            	// The end text is cleared because an earlier refresh may have left a number there.
            	postLine.setEndText(null);
                postLine.hideBadge();
            }
        }
        if (messageLine != null) {
            int newMsgNum = UserManager.getInstance().getPostMsgNum();
            if (newMsgNum > 0) {
                messageLine.setEndText(String.valueOf(newMsgNum));
                messageLine.showBadge();
                badgeLight = true;
            } else {
            	messageLine.setEndText(null);
                messageLine.hideBadge();
            }
        }

        // The flag is cleared and tab 3's badge turned off only when no line has a badge and
        // UserManager still flags the indicator. The cast assumes the host activity is
        // MainActivity.
        if (!badgeLight && UserManager.getInstance().isNeedIndicator()) {
            UserManager.getInstance().setNeedIndicator(false);
            ((MainActivity) getActivity()).setTabBadge(3, false);
        }
    }

    /**
     * When logged in, the panel shows the personal info re-read from UserManager and the head
     * image click is re-enabled. The settings line is never hidden.
     */
    public void refreshLoginState() {
        if (personalInfo.isLogin()) {
            personalPanel.showInfo(UserManager.getInstance().getPersonalInfo());
            personalPanel.getHeadImageView().setOnClickListener(this);
            levelLine.setVisibility(View.VISIBLE);
            collectLine.setVisibility(View.VISIBLE);
            postLine.setVisibility(View.VISIBLE);
            followLine.setVisibility(View.VISIBLE);
            messageLine.setVisibility(View.VISIBLE);
        } else {
            personalPanel.showNotLoggedIn();
            // setOnClickListener marks the view clickable even when given null, so clickability is
            // switched off afterwards; setOnClickListener(this) in the other branch makes it
            // clickable again.
            personalPanel.getHeadImageView().setOnClickListener(null);
            personalPanel.getHeadImageView().setClickable(false);

            levelLine.setVisibility(View.GONE);
            collectLine.setVisibility(View.GONE);
            postLine.setVisibility(View.GONE);
            followLine.setVisibility(View.GONE);
            messageLine.setVisibility(View.GONE);
        }
    }
}
