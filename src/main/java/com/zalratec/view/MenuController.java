/*
 * Wires the items of a sliding side menu to click handling and keeps several item labels in step
 * with global settings. The constructor binds every menu view and registers itself as the menu's
 * open listener. Each click is forwarded to one external listener set through
 * setItemClickListener, after which the bookshelf-layout or night-mode label is refreshed. Labels
 * read AppConfig and ReadSetting directly, so onOpen rebuilds them each time the menu opens. The
 * public methods guard against a null SlidingMenu, which leaves the controller inert.
 */
package com.zalratec.view;

import android.view.View;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.setting.ReadSetting;
import com.zalratec.widget.IndicatorableTextView;
import com.zalratec.widget.slidingmenu.SlidingMenu;
import com.utils.config.AppConfig;

/**
 * 侧滑菜单
 * @see com.zalratec.widget.slidingmenu.SlidingMenu
 */
public class MenuController implements View.OnClickListener, SlidingMenu.OnOpenListener {

	/**
	 * Null when constructed with null; every view field then stays null and the label update
	 * methods do nothing.
	 */
	private SlidingMenu slidingMenu = null;
	private View.OnClickListener itemClickListener = null;
	private IndicatorableTextView syncBookshelfItem = null;
	private IndicatorableTextView readRecordItem = null;
	private IndicatorableTextView downloadManagerItem = null;
	private IndicatorableTextView booklistManagerItem = null;
	private View shareView = null;
	private IndicatorableTextView importLocalBookItem = null;
	private IndicatorableTextView listBookshelfItem = null;
	private View secretLayout = null;
	private TextView secretText = null;
	private View nightModeLayout = null;
	private TextView nightModeText = null;

	public MenuController(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
		bindViews();
	}

	// -------------------------------------------
	// 初始化和绑定
	// -------------------------------------------

	private void bindViews() {
		// Each lookup below is cast, and all except the two label TextViews get this controller as
		// click listener, so a layout lacking any of these ids fails here with a null pointer or
		// cast error. The menu_more view gets a listener but is not kept in a field.
		if (slidingMenu != null) {
			slidingMenu.setOnOpenListener(this);
			syncBookshelfItem = (IndicatorableTextView)slidingMenu.findViewById(R.id.menu_sync_bookshelf);
			syncBookshelfItem.setOnClickListener(this);
			readRecordItem = (IndicatorableTextView)slidingMenu.findViewById(R.id.menu_read_record);
			readRecordItem.setOnClickListener(this);
			booklistManagerItem = (IndicatorableTextView) slidingMenu.findViewById(R.id.menu_booklist_manager);
			booklistManagerItem.setOnClickListener(this);
			downloadManagerItem = (IndicatorableTextView)slidingMenu.findViewById(R.id.menu_download_manager);
			downloadManagerItem.setOnClickListener(this);
			shareView = slidingMenu.findViewById(R.id.menu_share);
			shareView.setOnClickListener(this);
			importLocalBookItem = (IndicatorableTextView)slidingMenu.findViewById(R.id.menu_import_localbook);
			importLocalBookItem.setOnClickListener(this);
			listBookshelfItem = (IndicatorableTextView)slidingMenu.findViewById(R.id.menu_list_bookshelf);
			listBookshelfItem.setOnClickListener(this);
			secretLayout = slidingMenu.findViewById(R.id.layout_secret);
			secretLayout.setOnClickListener(this);
			secretText = (TextView)slidingMenu.findViewById(R.id.tv_secret);
			nightModeLayout = slidingMenu.findViewById(R.id.layout_night_mode);
			nightModeLayout.setOnClickListener(this);
			nightModeText = (TextView)slidingMenu.findViewById(R.id.tv_night_mode);
			slidingMenu.findViewById(R.id.menu_more).setOnClickListener(this);
		}
	}

	/**
	 * Single receiver of all item clicks; until it is set, onClick ignores every click, including
	 * the label refreshes.
	 */
	public void setItemClickListener(View.OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setTouchModeAbove(int touchMode) {
		if (slidingMenu != null)
			slidingMenu.setTouchModeAbove(touchMode);
	}

	public void setSlidingEnabled(boolean slidingEnabled) {
		if (slidingMenu != null)
			slidingMenu.setSlidingEnabled(slidingEnabled);
	}

	public void setBehindEnabled(boolean behindEnabled) {
		if (slidingMenu != null)
			slidingMenu.setBehindEnabled(behindEnabled);
	}

	public void setAboveEnabled(boolean aboveEnabled) {
		if (slidingMenu != null)
			slidingMenu.setAboveEnabled(aboveEnabled);
	}


	// -------------------------------------------
	// 对外接口
	// -------------------------------------------

	@Override
	public void onOpen() {
		// Labels are rebuilt from global AppConfig and ReadSetting state, which can change
		// while the menu is closed.
		updateBookshelfLabel();
		updateSecretLabel();
		updateNightModeLabel();
		// The download item's indicator mirrors AppConfig.showDownloadIndicator as it stands at
		// the moment the menu opens.
		if (downloadManagerItem != null) {
			downloadManagerItem.setIsShowIndicator(AppConfig.showDownloadIndicator);
		}
	}

	@Override
	public void onClick(View v) {
		// The external listener runs first so that the label refresh below reads whatever setting
		// it has just toggled; other ids need no refresh here.
		if (itemClickListener != null) {
			itemClickListener.onClick(v);
			int id = v.getId();
			if (id == R.id.menu_list_bookshelf)
				updateBookshelfLabel();
			else if (id == R.id.layout_night_mode)
				updateNightModeLabel();
		}
	}

	public void showContent() {
		if (slidingMenu != null)
			slidingMenu.showContent();
	}

	public boolean isMenuOpen() {
		// Returns false when there is no SlidingMenu instead of failing.
		return slidingMenu != null ? slidingMenu.isMenuShowing() : false;
	}

	public void updateSecretLabel() {
	  // 隐私模式
		if (secretText != null) {
			// Hidden state shows the lock icon with the show text, otherwise the unlock icon with
			// the hide text; the relative call puts the icon on the start side.
			if (AppConfig.secretHideFlag) {
				secretText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_lock_lock, 0, 0, 0);
				secretText.setText(R.string.menu_secret_show);
			} else {
				secretText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_lock_unlock, 0, 0, 0);
				secretText.setText(R.string.menu_secret_hide);
			}
		}
	}

	public void updateBookshelfLabel() {
	  // 书架排列方式的切换
		if (listBookshelfItem != null) {
			// While useGridView is false the item shows the grid icon and grid text, and while it
			// is true the list ones; both ternaries test the same flag so icon and text always
			// agree.
			listBookshelfItem.setCompoundDrawablesWithIntrinsicBounds(!AppConfig.useGridView ? R.drawable.ic_grid_bookshelf : R.drawable.ic_list_bookshelf, 0, 0, 0);
			listBookshelfItem.setText(!AppConfig.useGridView ? R.string.menu_grid_bookshelf : R.string.menu_list_bookshelf);
		}
	}

	public void updateNightModeLabel() {
		if (nightModeText != null) {
			// Night theme shows the day-mode text and icon, day theme the night-mode ones.
			if (ReadSetting.getInstance().isNightTheme()) {
				nightModeText.setText(R.string.menu_daymode);
				nightModeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_daymode_brown, 0, 0, 0);
			} else {
				nightModeText.setText(R.string.menu_nightmode);
				nightModeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nightmode_brown, 0, 0, 0);
			}
		}
	}
}
