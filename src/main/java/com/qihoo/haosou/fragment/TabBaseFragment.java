/*
 * Hosts the top-level tabs as child fragments in one container and switches between them with hide
 * and show, so each tab keeps its state while hidden. Tabs are registered by class name in tabMap,
 * created lazily in showTab and tagged with that name, so later calls find the same instance. Bus
 * events switch tabs or restyle the bar. Back presses go first to TabFirstFragment's web history,
 * then to a press-twice-to-exit prompt.
 */
package com.qihoo.haosou.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.events.ThemeChangeEvent;
import com.qihoo.haosou.event.BackToFirstTabEvent;
import com.qihoo.haosou.event.ExitAppEvent;
import com.qihoo.haosou.event.SwitchTabEvent;
import com.qihoo.haosou.msearchpublic.util.Logger.LogUtils;
import com.qihoo.haosou.skin.theme.attrs.ThemeAttrs;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.util.StatsTracker;
import com.qihoo.haosou.view.MoreMenuPopup;
import com.qihoo.haosou.view.indicator.FragmentTabPageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一级界面，切换首页面搜索和浏览以及下方的tabbar
 */
public class TabBaseFragment extends BaseFragment {

    private View rootView;
    FragmentTabPageIndicator tabIndicator;
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackPressTime;

    /**
     * Keyed by fragment class name, which is also the tag each child is added under.
     */
    private Map<String,TabInfo> tabMap;
    //tab的index
    private final  int firstTabIndex = 0;
    private final  int secondTabIndex = 1;
    private final  int thirdTabIndex = 2;
    private final  int fourthTabIndex = 3;

    MoreMenuPopup moreMenu;

    /**
     * Stopped and dropped in onPause when set.
     */
    private StatsTracker statsTracker = null;
    @SuppressWarnings("unused")
    private long lastTime = 0;
    private boolean isReady = false;

    String tabName = "";

    public TabBaseFragment() {
        // Built in the constructor so registerTab can fill it from onCreateView.
        tabMap = new HashMap<String, TabInfo>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("yyy","oncreateview: tabbasefragment------------");
        QEventBus.getEventBus().register(this);

        rootView = inflater.inflate(R.layout.fragment_tab_base, null);

        // Registration must come first, because showTab refuses classes missing from tabMap. The
        // first tab is shown without a back stack entry.
        addTabs();
        showTab(TabFirstFragment.class, false);

        tabIndicator = (FragmentTabPageIndicator) rootView.findViewById(R.id.fragment_tab_basebar);
        tabIndicator.setOnTabMoreClickListener(new FragmentTabPageIndicator.TabMoreClickListener() {
            @Override
            public void onTabMoreClick(View v, int tabId) {
                // Only the menu tab id toggles the popup; other ids reaching this listener are
                // ignored.
                if(tabId == R.id.menu)
                    toggleMoreMenu(v);
            }
        });
        return rootView;
    }

    private void addTabs() {
        registerTab(TabHaosouFragment.class, R.id.fragment_tab_container);
        registerTab(TabFirstFragment.class, R.id.fragment_tab_container);
        registerTab(TabMyInfoFragment.class, R.id.fragment_tab_container);
    }

    /**
     * Returns false for null or an already-registered class, so the first registration of a class
     * wins. Every tab here shares the same container.
     */
    private boolean registerTab(Class<? extends Fragment> fragmentClass, int tabId) {
        boolean result = false;
        if(fragmentClass != null && !tabMap.containsKey(fragmentClass.getName())) {
            tabMap.put(fragmentClass.getName(), new TabInfo(this, fragmentClass, tabId));
            result = true;
        }
        return result;
    }

    /**
     * Returns false for a null or unregistered class, or when reflection cannot build the fragment
     * through a public no-arg constructor. A new child is added in its own transaction, committed
     * allowing state loss. A second transaction then hides every other visible child and shows the
     * target.
     */
    public boolean showTab(Class<? extends Fragment> fragmentClass, boolean addToBackStack) {

        if(fragmentClass == null) {
            return false;
        }

        if(!tabMap.containsKey(fragmentClass.getName())) {
            return false;
        }

        TabInfo tabInfo = tabMap.get(fragmentClass.getName());
        if(tabInfo != null && tabInfo.fragmentClass != null) {

            // Looks the child up by its class-name tag, so an instance added earlier is reused
            // instead of duplicated.
            Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentClass.getName());
            if(fragment == null) {
                try {
                    fragment = (Fragment) tabInfo.fragmentClass.getConstructor().newInstance();
                    getChildFragmentManager().beginTransaction()
                            .add(tabInfo.containerId, fragment, fragmentClass.getName()).commitAllowingStateLoss();
                }catch (Exception ex) {
                    LogUtils.printException(ex);
                    return false;
                }
            }

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fg : fragments) {
                    // Each visible BaseFragment being hidden is passed to the target's
                    // setPreviousFragment. Switching from TabFirstFragment to TabHaosouFragment,
                    // for example, hides the first and hands its class to the second.
                    if (fg != null && fg != fragment && !fg.isHidden()) {
                        if(fg instanceof BaseFragment)
                            ((BaseFragment)fragment).setPreviousFragment((Class) fg.getClass());
                        if (fg == fragment)
                            return true;
                        transaction.hide(fg);
                    }
                }
            }

            transaction.show(fragment);
            // Lets the back stack undo this hide and show; every call in this class passes false.
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * If the visible child is TabFirstFragment and its web view went back, nothing more happens.
     * Otherwise the first press, or one more than 2000 ms after the last toast, shows a toast, and
     * a second press within 2000 ms posts ExitAppEvent. Presses at 0 and 1500 ms exit; at 0 and
     * 2500 ms they show two toasts. It always returns true.
     */
    @Override
    public boolean onBackPressed() {
        Fragment fragment = getVisibleFragment();
        boolean result = true;
        if(fragment != null && fragment instanceof TabFirstFragment) {
            TabFirstFragment backFragment = (TabFirstFragment)fragment;
            result = !backFragment.onBackPressed();
        }
        if(result) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getActivity(), R.string.enter_again_and_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }else {
                QEventBus.getEventBus().post(new ExitAppEvent());
            }
        }
        return true;
    }

    /**
     * Returns the first non-hidden child in the manager's order, relying on showTab hiding all
     * other visible children.
     */
    private Fragment getVisibleFragment() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if(fragments != null) {
            for(Fragment fragment : fragments)
                if(fragment != null && !fragment.isHidden())
                    return fragment;
        }
        return null;
    }

    private void toggleMoreMenu(View anchorView) {
        // Created lazily from the first anchor's context and reused for later toggles.
        if(moreMenu == null) {
            moreMenu = new MoreMenuPopup(anchorView.getContext());
        }

        if(moreMenu.isShowing())
            moreMenu.dismiss();
        else
            moreMenu.show(anchorView);
    }

    public void onEventMainThread(ThemeChangeEvent event) {
        if(event != null) {
            Activity activity = getActivity();
            // Restyles the popup, indicator and base layout from the night-theme array, then
            // recycles it.
            TypedArray typedArray = activity.getTheme().obtainStyledAttributes(ThemeAttrs.nightTheme);
            if(moreMenu != null) {
                moreMenu.onThemeChanged(event.theme, typedArray);
            }
            if(tabIndicator != null)
                tabIndicator.setBackgroundResource(typedArray.getResourceId(34, 0));
            View tabBase = rootView.findViewById(R.id.fragment_tab_base_layout);
            tabBase.setBackgroundResource(typedArray.getResourceId(15, 0));
            typedArray.recycle();
        }
    }

    public void onEventMainThread(SwitchTabEvent event) {
        // Index 0 shows TabFirstFragment and index 1 TabHaosouFragment, each selecting the
        // matching indicator item; any other index is ignored.
        if(event.getIndex() == 0) {
            showTab(TabFirstFragment.class, false);
            if (tabIndicator != null)
                tabIndicator.setCurrentItem(0);
        }else if(event.getIndex() == 1) {
            showTab(TabHaosouFragment.class, false);
            if (tabIndicator != null)
                tabIndicator.setCurrentItem(1);
        }
    }

    public void onEventMainThread(BackToFirstTabEvent event) {
        // Shows the first tab and moves the indicator to item 0, the same effect as a
        // SwitchTabEvent with index 0.
        showTab(TabFirstFragment.class, false);
        if(tabIndicator != null)
            tabIndicator.setCurrentItem(0);
    }

    @Override
    public void onResume() {
        isReady = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        isReady = false;
        // The tracker is stopped and released on every pause.
        if(statsTracker != null) {
            statsTracker.stop();
            statsTracker = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Matches the register call in onCreateView.
        QEventBus.getEventBus().unregister(this);
        super.onDestroyView();
    }
}
