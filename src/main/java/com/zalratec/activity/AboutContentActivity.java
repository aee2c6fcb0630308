/*
 * Shows one of four text pages, chosen by the "title" extra it was started with. setupContent puts
 * the title in the action bar and compares it with four string resources to pick the body
 * resource. It renders that body through Html.fromHtml, so markup in the resource is shown
 * formatted. Only the user-experience page also shows a checkbox tied to a setting in
 * ConfigManager.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.ConfigManager;
import com.zalratec.widget.SimpleActionBar;

public class AboutContentActivity extends BaseActivity {

    private String pageTitle;
    private SimpleActionBar actionBar;
    private TextView contentView;
    private RelativeLayout experienceLayout;
    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_content);
        // The title must equal one of the strings AboutActivity sends, because setupContent picks
        // the page by string equality rather than by an id.
        pageTitle = getIntent().getStringExtra("title");
        initLoadingView();
        setupContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void initLoadingView() {
        actionBar = (SimpleActionBar) findViewById(R.id.action_bar_about_content);
        contentView = (TextView) findViewById(R.id.textview_content);
        experienceLayout = (RelativeLayout) findViewById(R.id.layout_about_experience);
        checkBox = (CheckBox) findViewById(R.id.check_box);
    }

    protected void setupContent() {
        actionBar.setText(pageTitle);
        int contentId = 0;
        if (pageTitle.equals(getString(R.string.licence))) {
            contentId = R.string.licence_content;
        } else if (pageTitle.equals(getString(R.string.privacy))) {
            contentId = R.string.privacy_content;
        } else if (pageTitle.equals(getString(R.string.obligee))) {
            contentId = R.string.obligee_content;
        } else if (pageTitle.equals(getString(R.string.user_experience))) {
            contentId = R.string.user_experience_content;
            experienceLayout.setVisibility(View.VISIBLE);
            // The box is set from the stored value before the listener is attached, so this first
            // setChecked does not write the setting back; after that, each toggle is saved at
            // once.
            checkBox.setChecked(ConfigManager.isInUea());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ConfigManager.setInUea(isChecked);
                }
            });
        }
        contentView.setText(Html.fromHtml(getString(contentId)));
    }
}
