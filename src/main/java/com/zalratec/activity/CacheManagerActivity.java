/*
 * Holds the novel and e-book cache fragments in one container and switches between them with the
 * two tabs. Each fragment is added only once and afterwards is only shown or hidden by select, so
 * it keeps its state across tab switches. After the activity is re-created, the fragments are
 * found again by tag rather than being added a second time.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * The cache manager: cached novels and downloaded e-books, one tab each. The "select" extra picks
 * the tab (0 novels, 1 e-books).
 */
public class CacheManagerActivity extends BaseActivity implements View.OnClickListener {
    @AutoFind(viewId = R.id.cache_manager_tab_novel)
    private View novelTab;
    @AutoFind(viewId = R.id.cache_manager_tab_ebook)
    private View ebookTab;
    @AutoFind(viewId = R.id.cache_manager_back)
    private View backButton;

    private Fragment[] fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_manager);

        // The system restores fragments on re-creation, so adding new ones here would stack
        // duplicates in the container.
        if (savedInstanceState == null) {
            fragments = new Fragment[] { new CacheNovelManagerFragment(), new CacheEbookManagerFragment() };
            // commitNow makes the fragments exist before select hides and shows them later in this
            // same onCreate.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.cache_manager_container, fragments[0], "cache_novel")
                    .add(R.id.cache_manager_container, fragments[1], "cache_ebook")
                    .commitNow();
        } else {
            fragments = new Fragment[] {
                    getSupportFragmentManager().findFragmentByTag("cache_novel"),
                    getSupportFragmentManager().findFragmentByTag("cache_ebook") };
        }

        novelTab.setOnClickListener(this);
        ebookTab.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Any value other than 1, including a missing extra, selects the novels tab.
        select(getIntent().getIntExtra("select", 0) == 1 ? 1 : 0);
    }

    /**
     * index must be 0 or 1, because 1 - index picks the other fragment. For example, select(1)
     * hides fragments[0] and shows fragments[1], and the tab selected states follow the same
     * index.
     */
    private void select(int index) {
        novelTab.setSelected(index == 0);
        ebookTab.setSelected(index == 1);
        getSupportFragmentManager().beginTransaction()
                .hide(fragments[1 - index])
                .show(fragments[index])
                .commitNow();
    }

    @Override
    public void onClick(View v) {
        if (v == novelTab) {
            select(0);
        } else if (v == ebookTab) {
            select(1);
        } else if (v == backButton) {
            finish();
        }
    }
}
