/*
 * Shows book categories as swipeable pages under a tab strip. The category config from AppContext
 * yields one BookCategoryFragment and one tab title per category, and each fragment receives its
 * category as serialized protobuf bytes under "book_category". With no config the pager gets no
 * adapter and stays empty.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.widget.SimpleActionBar;
import com.zalratec.widget.TabIndicator;
import com.zalratec.widget.TabIndicator.TabItem;
import com.utils.config.AppContext;

import java.util.ArrayList;

import proto.ReaderConfig;

public class BookCategoryActivityV2 extends BaseActivity{
	private static final String TAG = BookCategoryActivityV2.class.getName();
	private ViewPager viewPager;
	private TabIndicator tabIndicator;
	private FragmentPagerAdapter pagerAdapter;
	private BookCategoryFragment[] fragments;
	private ReaderConfig.BookCategoryConfig config;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_category_v2);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tabIndicator = (TabIndicator) findViewById(R.id.tabindicator);
		SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
		actionBar.init();
		// This initLoadingView is a separate method from BaseActivity's private one and does not
		// override it; it builds the pager, not a loading view. It runs after setContentView, so
		// viewPager and tabIndicator are already set.
		initLoadingView();
	}
	
	private void initLoadingView() {
		config = AppContext.getInstance().getBookCategoryConfig();
		if (config != null) {
			fragments = new BookCategoryFragment[config.getCategoryconfigsCount()];
			ArrayList<TabItem> items = new ArrayList<TabItem>();
			for (int i = 0; i < fragments.length; i++) {
				items.add(new TabItem(config.getCategoryconfigs(i).getName(), 0));
				fragments[i] = new BookCategoryFragment();
				Bundle bundle = new Bundle();
				// Each category is copied through its builder and serialized; three categories,
				// for example, give three fragments, three tabs and three byte arrays. The
				// fragment parses the bytes back in onCreateView.
				bundle.putByteArray("book_category",config.getCategoryconfigs(i).toBuilder().build().toByteArray());
				fragments[i].setArguments(bundle);
			}
			// Returns the prebuilt fragment instances. The pager asks getItem only for positions
			// whose fragment the fragment manager does not hold yet.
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
			viewPager.setOnPageChangeListener(tabIndicator);
			viewPager.setCurrentItem(0);
		}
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
