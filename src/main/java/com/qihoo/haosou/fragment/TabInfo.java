package com.qihoo.haosou.fragment;

import android.support.v4.app.Fragment;

/** One tab of TabBaseFragment: its fragment class and the container it goes into. */
public class TabInfo {
    final Fragment owner;
    final Class<? extends Fragment> fragmentClass;
    final int containerId;

    public TabInfo(Fragment owner, Class<? extends Fragment> fragmentClass, int containerId) {
        this.owner = owner;
        this.fragmentClass = fragmentClass;
        this.containerId = containerId;
    }
}
