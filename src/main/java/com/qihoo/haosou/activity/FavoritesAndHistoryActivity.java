/*
 * Shows history and favourites as two tabs of a ViewPager, linked to a TabPageIndicator. History
 * is at position 0 and favourites at position 1, both in the adapter's fragment array and in
 * tabTitles. Choosing a tab refreshes that tab's data. instantiateItem writes back whichever
 * fragment the FragmentManager actually supplies, so the refresh in the tab listener reaches the
 * fragment on screen.
 */
package com.qihoo.haosou.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.qihoo.haosou.fragment.FavouriteFragment;
import com.qihoo.haosou.fragment.HistoryFragment;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.view.indicator.TabPageIndicator;

public class FavoritesAndHistoryActivity extends BaseActivity {
	/**
	 * Indexed by page position, so its order and length must match the adapter's fragments array.
	 */
	static final String[] tabTitles = new String[] { "历史", "收藏"};
	HistoryFragment historyFragment;
	FavouriteFragment favouriteFragment;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_favorites_and_history);

		((TextView) this.findViewById(R.id.back)).setText(R.string.favorites_and_history);
		this.findViewById(R.id.back_img).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FavoritesAndHistoryActivity.this.finish();
			}
		});		 
		
		// Both fragments must exist before the adapter is built at the next step, because its
		// array copies the current field values.
		historyFragment = new HistoryFragment();
		favouriteFragment = new FavouriteFragment(this);
		
		PagerAdapter adapter = new MyPagerAdapter(this.getSupportFragmentManager());		
		ViewPager viewPager = (ViewPager) this.findViewById(R.id.view_pager_favorites_and_history);
		viewPager.setAdapter(adapter);
        
        TabPageIndicator indicator = (TabPageIndicator) this.findViewById(R.id.indicator_favorites_and_history);
        indicator.setViewPager(viewPager);
        indicator.setOnTabSelectedListener(new TabPageIndicator.OnTabSelectedListener() {
			
			@Override
			public void onTabSelected(int position) {
				// Favourites refresh at once, while history is refreshed 100 ms later through a
				// Handler on the main thread.
				if (position == 1) {
                    
                    if (favouriteFragment != null) {
                    	favouriteFragment.fillDataAndMayBeEdit();
                    }
                } else if (position == 0){
                	if(historyFragment != null)
                    {
                		Handler handler = new Handler();
                		handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								historyFragment.fillData();
							}
                		}, 100);                        
                    }
                }
			}
		});
	}

	class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Filled when the adapter is constructed; if the fields were still null here, getItem
		 * would return null.
		 */
		Fragment[] fragments = new Fragment[] {
			historyFragment,
			favouriteFragment
		};

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The FragmentManager may return an existing fragment for this position rather than
			// one from the array.
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				// Replacing the fields keeps the tab-selection refresh pointed at the fragment
				// that is actually attached.
				historyFragment = (HistoryFragment) item;
			} else if (position == 1) {
				favouriteFragment = (FavouriteFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
}
