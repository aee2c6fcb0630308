/*
 * Shows the download manager screen: it sets the title, makes the back image finish the activity
 * and puts a ViewPager on screen. The inner Adapter serves pages from a fixed fragment array that
 * holds one DownloadFragment, so the pager has a single page, selected as item 0. The
 * DownloadManager singleton is fetched in onCreate and kept in a field.
 */
package com.qihoo.haosou.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.qihoo.haosou.download.DownloadManager;
import com.qihoo.haosou.fragment.DownloadFragment;
import com.qihoo.haosou.subscribe.vertical.book.R;

public class DownloadActivity extends BaseActivity {
    ViewPager pager;
    private DownloadManager downloadManager;
    /**
     * Created together with the activity; FragmentPagerAdapter calls getItem only when the
     * FragmentManager holds no fragment for a position yet.
     */
    Fragment[] fragments = new Fragment[] {
            new DownloadFragment()
    };
    private TextView titleView;  

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_download);
        downloadManager = DownloadManager.getInstance();
        titleView = (TextView) this.findViewById(R.id.back);
        titleView.setText(R.string.download_manager);
        this.findViewById(R.id.back_img).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                DownloadActivity.this.finish();
            }});
        titleView.setText(R.string.download_manager);
        this.pager = (ViewPager) this.findViewById(R.id.pager);
        this.pager.setAdapter(new Adapter(getSupportFragmentManager()));
        // With one page, item 0 is the only valid position.
        this.pager.setCurrentItem(0);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class Adapter extends FragmentPagerAdapter {
        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions come from the pager and stay within 0 to fragments.length - 1, which here
            // means only 0.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every position returns the same fixed title.
            return "应用管理";
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
