/*
 * Shows rankings as swipeable pages under a tab strip, with one page for each entry of the toplist
 * title array. Each page is a TopListFragment whose "label" argument comes from the label array at
 * the same position, so the label array needs at least as many entries as the title array. The tab
 * indicator is attached to the pager both as its view pager and as its page-change listener, which
 * keeps the tab highlight in step with swipes.
 */
package com.zalratec.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.TabIndicator;

import java.util.ArrayList;

public class TopListActivityV2 extends BaseActivity {
	private static final String TAG = TopListActivityV2.class.getName();
	private ViewPager viewPager;
	
	private TopListFragment[] fragments;
	private FragmentPagerAdapter pagerAdapter;
	private TabIndicator tabIndicator;
	
	private String[] titleNames;
	private String[] labels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_list_v2);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
		((SimpleActionBar) findViewById(R.id.action_bar)).init();
		initViews();
	}
	
	private void initViews() {
		Resources res = getResources();
		titleNames = res.getStringArray(R.array.toplist_title_name);
		labels = res.getStringArray(R.array.toplist_title_label);
		
		// Fragments are created once here and the adapter returns them by position; for example,
		// three titles give pages 0 to 2.
		fragments = new TopListFragment[titleNames.length];
		ArrayList<TabIndicator.TabItem> items = new ArrayList<TabIndicator.TabItem>();
		for (int i = 0; i < titleNames.length ; i++) {
			TabIndicator.TabItem item = new TabIndicator.TabItem(titleNames[i], 0);
			items.add(item);
			fragments[i] = new TopListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("label", labels[i]);
			fragments[i].setArguments(bundle);
		}
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				return fragments.length;
			}
			
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}
		};
		viewPager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(viewPager);
		tabIndicator.setTitle(items);
		// As listener, the indicator follows swipes; page 0 is selected first.
		viewPager.setOnPageChangeListener(tabIndicator);
		viewPager.setCurrentItem(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
