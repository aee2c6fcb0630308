/*
 * Builds the personal tab with rows for history/favorites, downloads and messages. The download
 * and message rows get a badge drawable when something is new. refresh reads a shared preference
 * flag for messages and asks DownloadManager about downloads, and it runs on view creation and on
 * every resume. A DownloadPushReceiver built with this fragment is registered with the activity in
 * onCreateView and unregistered in onDestroyView, next to the QEventBus registration that delivers
 * theme changes.
 */
package com.qihoo.haosou.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.haosou._public.events.ThemeChangeEvent;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou.download.DownloadManager;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.haosou.skin.theme.attrs.ThemeAttrs;
import com.qihoo.haosou.util.AlphaUtil;

public class TabMyInfoFragment extends BaseFragment {
	LinearLayout hisFavLayout;
	RelativeLayout downloadLayout;
	RelativeLayout myInfoLayout;
	TextView downloadText;
	TextView myInfoText;
	View rootView;

	private BroadcastReceiver receiver;

	/**
	 * The receiver is built once per instance, so the same object can be registered in
	 * onCreateView and unregistered in onDestroyView.
	 */
	public TabMyInfoFragment() {
		super();
		receiver = new DownloadPushReceiver(this);
	}

	@Override
	public void onResume() {
		// Badges are rechecked each time the fragment returns to the foreground, since the flag or
		// download state may have changed meanwhile.
		refresh();
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		QEventBus.getEventBus().registerSticky(this);
		Logger.debug("yyy", "oncreate me-------");

		rootView = inflater.inflate(R.layout.fragment_tab_me, null);

		hisFavLayout = (LinearLayout) rootView
				.findViewById(R.id.tab_me_hisfav_layout);
		downloadLayout = (RelativeLayout) rootView
				.findViewById(R.id.tab_me_download_layout);
		myInfoLayout = (RelativeLayout) rootView
				.findViewById(R.id.tab_me_myinfo_layout);

		myInfoText = (TextView) rootView.findViewById(R.id.tab_me_myinfo);
		downloadText = (TextView) rootView.findViewById(R.id.tab_me_download);

		hisFavLayout.setOnClickListener(new HisFavClickListener(this));
		downloadLayout.setOnClickListener(new DownloadClickListener(this));
		myInfoLayout.setOnClickListener(new MyInfoClickListener(this));

		refresh();
		// Listens for the two action strings; each registration here is balanced by the unregister
		// call in onDestroyView.
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("brocast_download");
		itFilter.addAction("brocast_pushmsg_receive");
		getActivity().registerReceiver(receiver, itFilter);
		return rootView;
	}

	/**
	 * Both updates touch views looked up in onCreateView, so refresh must not run before that.
	 */
	public void refresh() {
		updateMsgIcon();
		updateDownloadIcon();
	}

	private void updateMsgIcon() {
		// MODE_MULTI_PROCESS makes this read pick up values written by other processes of the app;
		// a missing key counts as false, which means no badge.
		SharedPreferences sp = getActivity().getSharedPreferences(
				"urlconfig_name", Context.MODE_MULTI_PROCESS);
		Boolean newIcon = sp
				.getBoolean("msginfo_icon", false);
		// The badge goes in the right-hand compound slot; otherwise all four slots are cleared.
		if (newIcon) {
			myInfoText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_msginfo_new, 0);
		} else {
			myInfoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	final void updateDownloadIcon() {
		if (DownloadManager.getInstance().hasNewDownload()) {
			downloadText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.ic_msginfo_new, 0);
		} else {
			downloadText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	public void onEventMainThread(ThemeChangeEvent themeChangeEvent) {
		if (themeChangeEvent != null) {
			// Reads the ThemeAttrs.nightTheme attributes from the current theme and applies them
			// by position. Index 0 sets the setting layout background, index 13 sets the three row
			// backgrounds, and the float at index 58 sets the image alpha. A missing resource
			// yields 0, which removes the background, and a missing float yields 0.0f.
			Theme currentTheme = getActivity().getTheme();
			TypedArray tta = currentTheme
					.obtainStyledAttributes(ThemeAttrs.nightTheme);
			rootView.findViewById(R.id.tab_me_setting_layout)
					.setBackgroundResource(tta.getResourceId(0, 0));
			hisFavLayout.setBackgroundResource(tta.getResourceId(13, 0));
			downloadLayout.setBackgroundResource(tta.getResourceId(13, 0));
			myInfoLayout.setBackgroundResource(tta.getResourceId(13, 0));
			float imgAlpha = tta.getFloat(58, 0.0f);
			AlphaUtil.setAlpha(rootView.findViewById(R.id.tab_me_img), imgAlpha);
			// Recycled only after every value has been read from it.
			tta.recycle();
		}
	}

	@Override
	public void onDestroyView() {
		QEventBus.getEventBus().unregister(this);
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
		// that case is logged and teardown continues.
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Logger.printException(e);
		}
		super.onDestroyView();
	}
}
