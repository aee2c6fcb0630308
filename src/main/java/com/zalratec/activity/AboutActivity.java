/*
 * Shows an about screen of five labelled rows and sends each tap to a detail screen. onCreate
 * inflates the layout and tints the status bar. It then calls initLoadingView to bind the five
 * rows, and only after that setupItems, which labels them and makes this activity their click
 * listener; setupItems needs the fields that initLoadingView fills. Four rows open
 * AboutContentActivity with the row's own label as the "title" extra, and the fifth opens
 * TwoDimenCodeActivity.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.util.StatusBarUtil;
import com.zalratec.widget.LineLayout;

public class AboutActivity extends BaseActivity implements View.OnClickListener {


    private LineLayout licenceView;
    private LineLayout privacyView;
    private LineLayout obligeeView;
    private LineLayout experienceView;
    private LineLayout twoDimenCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StatusBarUtil.setStatusBarColor(this, R.color.orange);
        initLoadingView();
        setupItems();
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
        licenceView = (LineLayout) findViewById(R.id.linelayout_licence);
        privacyView = (LineLayout) findViewById(R.id.linelayout_privacy);
        obligeeView = (LineLayout) findViewById(R.id.linelayout_obligee);
        experienceView = (LineLayout) findViewById(R.id.linelayout_experience);
        twoDimenCodeView = (LineLayout)findViewById(R.id.linelayout_2dimencode);
    }

    /**
     * Each label comes from the same string resource that onClick later sends as the title, so the
     * detail screen can match the two exactly.
     */
    protected void setupItems() {
        licenceView.setText(getString(R.string.licence));
        licenceView.setOnClickListener(this);

        privacyView.setText(getString(R.string.privacy));
        privacyView.setOnClickListener(this);
        obligeeView.setText(getString(R.string.obligee));
        obligeeView.setOnClickListener(this);
        experienceView.setText(getString(R.string.user_experience));
        experienceView.setOnClickListener(this);

        twoDimenCodeView.setText(getString(R.string.two_dimen_code_display));
        twoDimenCodeView.setOnClickListener(this);
    }

    /**
     * One intent is built up front for the four text pages, and only the title extra differs
     * between them.
     */
    @Override
    public void onClick(View v) {

        Intent intent = new Intent(this, AboutContentActivity.class);
        switch (v.getId()) {
            case R.id.linelayout_licence:
                intent.putExtra("title", getString(R.string.licence));
                startActivity(intent);
                break;
            case R.id.linelayout_privacy:
                intent.putExtra("title", getString(R.string.privacy));
                startActivity(intent);
                break;
            case R.id.linelayout_obligee:
                intent.putExtra("title", getString(R.string.obligee));
                startActivity(intent);
                break;
            case R.id.linelayout_experience:
                intent.putExtra("title", getString(R.string.user_experience));
                startActivity(intent);
                break;
            // This row drops the prepared intent and starts a separate screen with no extras. A
            // tap on any id not listed here starts nothing.
            case R.id.linelayout_2dimencode:
                intent = new Intent(this,TwoDimenCodeActivity.class);
                startActivity(intent);
                break;
        }
    }
}
