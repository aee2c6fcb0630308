package com.qihoo.haosou.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.qihoo.haosou.fragment.BaseFragment;

/**
 * Base of the browser screens: fragments added into one container, one of them shown at a time,
 * and the back key offered to the shown fragment first.
 */
public class BaseActivity extends FragmentActivity {

    /** Adds one instance of the class, tagged with its name; the first added one is shown. */
    protected void addFragment(Class<? extends Fragment> fragmentClass, int containerId) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(fragmentClass.getName()) != null) {
            return;
        }
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName());
        boolean first = getCurrentFragment() == null;
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction().add(containerId, fragment, fragmentClass.getName());
        if (!first) {
            ft.hide(fragment);
        }
        ft.commitNowAllowingStateLoss();
    }

    /** Shows the fragment of the class and hides the others. */
    public void showFragment(Class<? extends Fragment> fragmentClass) {
        FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.getClass() == fragmentClass) {
                ft.show(fragment);
            } else {
                ft.hide(fragment);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /** The shown fragment, or null. */
    protected Fragment getCurrentFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
