package com.qihoo.haosou.fragment;

import android.support.v4.app.Fragment;

/** Base of the browser fragments: back key handling and the fragment shown before this one. */
public class BaseFragment extends Fragment {
    private Class<? extends Fragment> previousFragment;

    public void setPreviousFragment(Class<? extends Fragment> previousFragment) {
        this.previousFragment = previousFragment;
    }

    /** True when the press was used here. */
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    public boolean handleBackPressed() {
        return false;
    }
}
