/*
 * A reading screen's overlay dialog that holds the top action bar, the bottom chapter bar, the
 * settings toolbar and two download panels. Only one of the bottom panels is visible at a time,
 * because each show method first calls allGone(). Button clicks mostly go straight to the owning
 * ContentActivity, while the inner ActionBar handles back, menu, cache clearing, re-caching and
 * the local/update mode switch itself. Closing runs in a fixed order: hide() animates the panels
 * away, the top bar's slide-out ends by calling dismiss(), and dismiss() waits 100 ms before
 * closing the window and restoring full screen.
 */
package com.zalratec.view;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.ContentActivity;
import com.zalratec.control.BookGetter;
import com.zalratec.control.BookCallback;
import com.zalratec.modal.Book;
import com.zalratec.setting.ReadSetting;
import com.zalratec.utils.ResolutionUtil;
import com.zalratec.dialog.WarningDialog;
import com.utils.Utils;

public class ContentBarDialog extends Dialog {

	/**
	 * What code for the delayed message that turns the dim behind the window back on after
	 * shine().
	 */
	private static final int MSG_SHINE = 50;
	ContentActivity mParent;
	View mBottomActionBar;
	ActionBar mTopActionBar;
	View mPrepareDownloadingDialog = null, mDownloadingDialog = null;
	View mCacheGuideView = null;

	View mToolBar;
	/**
	 * Created on the first shine() call and then reused, so that pending shine messages can be
	 * cancelled.
	 */
	ShineHandler mHander = null;

	private Animation mTopActionBarFadeInAnimation;
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;
	private Animation mTopActionBarFadeOutAnimation;

	public ContentBarDialog(ContentActivity parent) {
		super(parent, R.style.WaitingDialogTheme);
		mParent = parent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView, and the views must exist
		// before initView looks them up.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_content_bar);
		initAnimation();
		initView();
		// The window fills the screen with a transparent background, so the space around the bars
		// is not drawn over; it is only dimmed by 0.2 when dimming is on.
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.dimAmount = 0.2f;
		this.onWindowAttributesChanged(lp);
		window.setBackgroundDrawableResource(R.color.transparent);
	}

	public boolean isLocalModeChecked() {
		return mTopActionBar.isLocalModeChecked();
	}

	/**
	 * 闪烁一下
	 */
	public void shine() {
		final Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.onWindowAttributesChanged(lp);
		if (mHander == null) {
			mHander = new ShineHandler();
		}
		mHander.removeMessages(MSG_SHINE);
		mHander.sendEmptyMessageDelayed(MSG_SHINE, 800);
	}

	private TextView mSystemBrightnessView = null;

	/**
	 * Does nothing before onCreate has built the toolbar, or when the view already shows the
	 * requested state. Otherwise it updates the view and the stored setting together, so the two
	 * stay in step.
	 */
	public void setSystemBrightnessEnabled(boolean flag) {
		if (mSystemBrightnessView == null || flag == mSystemBrightnessView.isSelected()) {
			return;
		}
		mSystemBrightnessView.setSelected(flag);
		ReadSetting.getInstance().setUseSystemBrightness(flag);
	}

	private class ShineHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Sets FLAG_DIM_BEHIND again, undoing the flag that shine() cleared.
			if (msg.what == MSG_SHINE) {
				final Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();

				lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				ContentBarDialog.this.onWindowAttributesChanged(lp);
			}
		}

	}

	private void initView() {
		mBottomActionBar = findViewById(R.id.layout_bottom_actionbar);
		// Every bottom-bar button uses the activity as its click listener, and the activity tells
		// them apart by view id.
		mBottomActionBar.findViewById(R.id.button_pre_chapter).setOnClickListener(mParent);
		mBottomActionBar.findViewById(R.id.button_next_chapter).setOnClickListener(mParent);
		mBottomActionBar.findViewById(R.id.button_chapter_list).setOnClickListener(mParent);
		mBottomActionBar.findViewById(R.id.button_change_source).setOnClickListener(mParent);
		mBottomActionBar.findViewById(R.id.button_bookshelf).setOnClickListener(mParent);
		mBottomActionBar.findViewById(R.id.button_setting).setOnClickListener(mParent);

		// Returning true consumes touches on the bar's own empty area, so they do not fall through
		// to the full-screen area behind it, whose click hides the dialog.
		mBottomActionBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		View t = findViewById(R.id.layout_top_actionbar);
		mTopActionBar = new ActionBar(t);

		t.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// A tap anywhere outside the bars starts the animated hide sequence, not an immediate
		// dismiss.
		this.findViewById(R.id.dialog_bars).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ContentBarDialog.this.isShowing()) {
					ContentBarDialog.this.hide();
				}
			}
		});

		// The toolbar must be bound here, because allGone() and hide() use mToolBar without a null
		// check.
		initToolbar();

		mCacheGuideView = findViewById(R.id.guide_view);
		// Tapping the cache guide hides it and saves that choice, so ActionBar.show() never
		// displays it again.
		mCacheGuideView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCacheGuideView.setVisibility(View.GONE);
				ReadSetting.getInstance().setShowCacheGuideView(false);
			}
		});

	}

	private void initAnimation() {

		// Slides the top bar down from 1.1 times its own height above its place to its resting
		// position, over 300 ms.
		mTopActionBarFadeInAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		mTopActionBarFadeInAnimation.setDuration(300);

		// Slides the top bar up by one full height. Its end listener calls dismiss(), so this
		// animation finishing is what closes the dialog after hide().
		mTopActionBarFadeOutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1f);
		mTopActionBarFadeOutAnimation.setDuration(300);
		mTopActionBarFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ContentBarDialog.this.dismiss();
			}
		});

		// Slides a bottom panel up from one full height below its place. It is shared by the
		// bottom bar, the toolbar and both download panels.
		mFadeInAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		mFadeInAnimation.setDuration(300);

		mFadeOutAnimation = AnimationUtils.loadAnimation(mParent, R.anim.fade_out);
	}

	/**
	 * Leaves the top bar alone and hides only the bottom panels. The download panels are checked
	 * for null because they exist only after their ViewStubs have been inflated.
	 */
	private void allGone() {
		if (mPrepareDownloadingDialog != null) {
			mPrepareDownloadingDialog.setVisibility(View.GONE);
		}
		if (mDownloadingDialog != null) {
			mDownloadingDialog.setVisibility(View.GONE);
		}
		mBottomActionBar.setVisibility(View.GONE);
		mToolBar.setVisibility(View.GONE);
	}

	@Override
	public void show() {
		super.show();
		// Leaves full screen while the bars are shown; dismiss() turns it back on.
		mParent.fullScreenChange(false);

		mTopActionBar.mView.setVisibility(View.GONE);
		allGone();
		// Everything starts gone and the bars slide in after 200 ms. The title is filled in only
		// when book metadata is present.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mTopActionBar.show();
				mBottomActionBar.setVisibility(View.VISIBLE);
				mBottomActionBar.startAnimation(mFadeInAnimation);
				if (Global.sUserInfo.getBookMeta() != null && mTopActionBar != null) {
					mTopActionBar.setText(Global.sUserInfo.getBookMeta().name);
				}
			}
		}, 200);
	}

	/**
	 * 显示设置界面
	 */
	public void showSetting() {
		// Acts only while the dialog is showing. It swaps whatever bottom panel is visible for the
		// settings toolbar.
		if (this.isShowing()) {
			allGone();
			mToolBar.setVisibility(View.VISIBLE);
			mToolBar.startAnimation(mFadeInAnimation);
		}
	}

	public void showDownloading() {
		if (this.isShowing()) {
			allGone();
			// A ViewStub can be inflated only once, so the inflated view is kept and reused. Later
			// calls just make it visible again.
			if (mDownloadingDialog == null) {
				mDownloadingDialog = ((ViewStub) this.findViewById(R.id.stub_downloading)).inflate();
			} else if (mDownloadingDialog.getVisibility() == View.GONE) {
				mDownloadingDialog.setVisibility(View.VISIBLE);
			}

			mDownloadingDialog.setAnimation(mFadeInAnimation);
		}
	}

	public void hideDownloading() {
	}

	/**
	 * Does nothing until the downloading panel has been inflated. For example, 45 sets the bar to
	 * 45 and the label to "45%".
	 */
	public void setDownloadProgress(int percent) {
		if (mDownloadingDialog != null) {
			((ProgressBar) mDownloadingDialog.findViewById(R.id.progress_bar_book_downloading)).setProgress(percent);
			((TextView) mDownloadingDialog.findViewById(R.id.text_view_downloading_percent)).setText(percent + "%");
		}
	}

	/**
	 * Expects sizes to hold at least two entries: sizes[0] is the size of the whole book and
	 * sizes[1] the size from the current chapter on. Each one is turned into readable text by
	 * Utils.getReadableSize.
	 */
	public void showPrepareDownload(long[] sizes, String tip) {
		if (this.isShowing()) {
			allGone();
			if (mPrepareDownloadingDialog == null) {
				mPrepareDownloadingDialog = ((ViewStub) this.findViewById(R.id.stub_prepare_downloading)).inflate();
			} else if (mPrepareDownloadingDialog.getVisibility() == View.GONE) {
				mPrepareDownloadingDialog.setVisibility(View.VISIBLE);
			}
			mPrepareDownloadingDialog.startAnimation(mFadeInAnimation);
			TextView tvDownloadAll = ((TextView) mPrepareDownloadingDialog.findViewById(R.id.button_download_all));
			tvDownloadAll.setOnClickListener(mParent);
			tvDownloadAll.setText(String.format("%s(%s)", mParent.getString(R.string.download_all_book),
					mParent.getString(R.string.total) + Utils.getReadableSize(sizes[0])));
			TextView tvDownloadAfter = ((TextView) mPrepareDownloadingDialog
					.findViewById(R.id.button_download_after));

			// A remaining size of zero means the chapters after this one are already cached. The
			// button then shows the cached label and has its listener removed, so tapping it does
			// nothing.
			if (sizes[1] != 0) {
				tvDownloadAfter.setText(String.format("%s(%s)",
						mParent.getString(R.string.download_book_from_this_chapter),
						mParent.getString(R.string.total) + Utils.getReadableSize(sizes[1])));
				tvDownloadAfter.setOnClickListener(mParent);
			} else {
				tvDownloadAfter.setText(String.format("%s(%s)",
						mParent.getString(R.string.download_book_from_this_chapter),
						mParent.getString(R.string.book_has_cached)));
				tvDownloadAfter.setOnClickListener(null);
			}
			TextView tipView = (TextView) mPrepareDownloadingDialog.findViewById(R.id.text_view_tip);
			// A null tip hides the tip line, and any other value shows it.
			if (tip == null) {
				tipView.setVisibility(View.GONE);
			} else {
				tipView.setText(tip);
				tipView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Calls Dialog.dismiss at once, skipping both the 100 ms delay and the full-screen restore
	 * that the overridden dismiss() adds.
	 */
	public void forceDismiss() {
		super.dismiss();
		return;
	}

	@Override
	public void dismiss() {

		// Closing is put off by 100 ms, and full screen is restored only after the window has
		// gone.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ContentBarDialog.super.dismiss();
				mParent.fullScreenChange(true);
			}
		}, 100);
	}

	@Override
	public void hide() {
		if (mBottomActionBar != null && mBottomActionBar.getVisibility() != View.GONE) {
			mBottomActionBar.setVisibility(View.GONE);
			mBottomActionBar.startAnimation(mFadeOutAnimation);
		}
		if (mToolBar != null && mToolBar.getVisibility() != View.GONE) {
			mToolBar.setVisibility(View.GONE);
			mToolBar.startAnimation(mFadeOutAnimation);
		}
		if (mDownloadingDialog != null && mDownloadingDialog.getVisibility() != View.GONE) {
			mDownloadingDialog.setVisibility(View.GONE);
			mDownloadingDialog.startAnimation(mFadeOutAnimation);
		}
		if (mPrepareDownloadingDialog != null && mPrepareDownloadingDialog.getVisibility() != View.GONE) {
			mPrepareDownloadingDialog.setVisibility(View.GONE);
			mPrepareDownloadingDialog.startAnimation(mFadeOutAnimation);
		}

		if (mTopActionBar != null) {
			mTopActionBar.hide();
		}
	}

	private void initToolbar() {
		mToolBar = this.findViewById(R.id.toolbar_content);
		mToolBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		this.findViewById(R.id.button_inc_font).setOnClickListener(mParent);
		this.findViewById(R.id.button_dec_font).setOnClickListener(mParent);
		this.findViewById(R.id.button_feedback).setOnClickListener(mParent);
		this.findViewById(R.id.button_read_setting).setOnClickListener(mParent);

		// The brightness bar runs from 0 to 229 and starts at the stored brightness. The activity
		// handles both its clicks and its progress changes.
		SeekBar sb = (SeekBar) this.findViewById(R.id.seek_bar_brightness);
		sb.setOnClickListener(mParent);
		sb.setOnSeekBarChangeListener(mParent);
		sb.setMax(229);
		sb.setProgress(ReadSetting.getInstance().getBrightness());

		mSystemBrightnessView = (TextView) this.findViewById(R.id.button_system_brightness);
		mSystemBrightnessView.setOnClickListener(mParent);
		mSystemBrightnessView.setSelected(ReadSetting.getInstance().isUseSystemBrightness());

		Button btn = (Button) this.findViewById(R.id.read_mode_theme);
		btn.setOnClickListener(mParent);
		// In night theme the button is selected and offers day mode, and in day theme it offers
		// night mode.
		if (ReadSetting.getInstance().isNightTheme()) {
			btn.setText(mParent.getString(R.string.day_mode));
			btn.setSelected(true);
		} else {
			btn.setText(mParent.getString(R.string.night_mode));
			btn.setSelected(false);
		}

		int brightness = ReadSetting.getInstance().getBrightness();
		if (brightness >= 0) {
			sb.setProgress(brightness);
		}
		// The group starts on the stored color mode. With same-checked events enabled, tapping the
		// mode that is already checked also reaches the activity's listener.
		IRadioGroup radioGroup = (IRadioGroup) this.findViewById(R.id.read_mode_radio_group);
		radioGroup.check(ReadSetting.getInstance().getColorMode().id);
		radioGroup.setOnCheckedChangeListener(mParent);
		radioGroup.setSameCheckedEnable(true);
	}

	/**
	 * Runs the top bar. It handles back, the overflow menu, cache clearing, re-caching and the
	 * local/update mode radio group, which opens under the title. Download and comments clicks go
	 * straight to the activity.
	 */
	class ActionBar implements View.OnClickListener, IRadioGroup.OnCheckedChangeListener {

		/**
		 * The menu's entries in order: index 0 opens the book intro and index 1 the chapter
		 * source, matching the cases in showMenu().
		 */
		private String[] mItemName = { mParent.getString(R.string.intro_page_name), mParent.getString(R.string.source) };
		private View mView;
		private TextView mTitle;
		private IRadioGroup mRadioGroup;

		private ContentSelectDialog mMenu;

		private ActionBar() {
		}

		public ActionBar(View v) {
			mView = v;
			mTitle = (TextView) v.findViewById(R.id.text_title_on_actionbar);
			// The title may use at most half the screen's width.
			mTitle.setMaxWidth((int) (ResolutionUtil.getScreenWidth() * 0.5));
			mRadioGroup = (IRadioGroup) v.findViewById(R.id.local_mode_radio_group);
			mRadioGroup.setOnCheckedChangeListener(this);
			v.findViewById(R.id.btn_back_actionbar).setOnClickListener(this);
			v.findViewById(R.id.btn_menu_actionbar).setOnClickListener(this);
			v.findViewById(R.id.btn_clean_cached_data).setOnClickListener(this);
			v.findViewById(R.id.btn_recache_book).setOnClickListener(this);
			v.findViewById(R.id.btn_download).setOnClickListener(mParent);
			v.findViewById(R.id.btn_comments).setOnClickListener(mParent);

			mMenu = null;
		}

		public void show() {

			// Makes the radio buttons match the read record's current mode each time the bar
			// appears.
			setLocalModeChecked(Global.sUserInfo.getReadRecord().isLocalMode());
			mView.startAnimation(mTopActionBarFadeInAnimation);

			// For a book that is stored offline, the title gets a down arrow and becomes a tap
			// target that opens the mode radio group. The cache guide also appears unless it was
			// dismissed before. For any other book the arrow and click are removed.
			if (BookGetter.getDataBase().isBookOffline(Global.sUserInfo.mCurBookId)) {
				mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null,
						mParent.getResources().getDrawable(R.drawable.actionbar_down), null);
				mTitle.setCompoundDrawablePadding(ResolutionUtil.dip2px(5));
				mTitle.setOnClickListener(this);
				if (ReadSetting.getInstance().isShowCacheGuideView()) {
					mCacheGuideView.setVisibility(View.VISIBLE);
				}
			} else {
				mTitle.setCompoundDrawables(null, null, null, null);
				mTitle.setOnClickListener(null);
			}
			mView.setVisibility(View.VISIBLE);
		}

		public void hide() {
			mView.setVisibility(View.GONE);
			mView.startAnimation(mTopActionBarFadeOutAnimation);
			// Folds the radio group away if it is open, so the bar appears collapsed next time;
			// this also logs the toggle event.
			if (mRadioGroup.getVisibility() == View.VISIBLE) {
				this.showAndHideRadioGroup();
			}
		}

		public void setText(CharSequence text) {
			mTitle.setText(text);
		}

		public String getText() {
			return mTitle.getText().toString();
		}

		/**
		 * Checks the local button when isLocalMode is true and the update button otherwise.
		 */
		public void setLocalModeChecked(boolean isLocalMode) {
			((RadioButton) mRadioGroup.findViewById(isLocalMode ? R.id.rb_local_mode : R.id.rb_update_mode))
					.setChecked(true);
		}

		public boolean isLocalModeChecked() {
			return ((RadioButton) mRadioGroup.findViewById(R.id.rb_local_mode)).isChecked();
		}

		@Override
		public void onClick(View v) {
			if (v == mView) {
				showAndHideRadioGroup();
			} else {
				switch (v.getId()) {
				case R.id.btn_back_actionbar:
					mParent.finish();
					break;
				case R.id.btn_menu_actionbar:
					showMenu();
					break;
				case R.id.text_title_on_actionbar:
					showAndHideRadioGroup();
					break;
				case R.id.btn_clean_cached_data:
					cleanCachedData();
					// Logs an analytics event under the given key.
					QHStatAgent.onEvent(getContext(), "yuedu012");
					break;
				case R.id.btn_recache_book:
					reCacheBook();
					QHStatAgent.onEvent(getContext(), "yuedu013");
					break;
				}
			}
		}

		@Override
		public void onCheckedChanged(IRadioGroup group, int checkedId) {
			// Both cases check the read record first, so choosing the mode that is already active
			// does nothing.
			switch (checkedId) {
			case R.id.rb_local_mode:
				if (!Global.sUserInfo.getReadRecord().isLocalMode()) {
					// A book with no offline copy cannot switch yet. The bar closes and the
					// activity is asked to offer a download, and the read record stays unchanged.
					if (!BookGetter.getDataBase().isBookOffline(Global.sUserInfo.mCurBookId)) {
						ContentBarDialog.this.hide();
						mParent.showPrepareDownloadDialog(mParent.getString(R.string.download_before_go_to_local_mode));
					} else {
						Global.sUserInfo.getReadRecord().setLocalMode(true);
						mParent.showToast(mParent.getString(R.string.in_local_mode));
						mParent.changeMode();
						ContentBarDialog.this.hide();
					}
					QHStatAgent.onEvent(getContext(), "yuedu011", "tooffline", 1);
				}
				break;
			case R.id.rb_update_mode:
				if (Global.sUserInfo.getReadRecord().isLocalMode()) {
					Global.sUserInfo.getReadRecord().setLocalMode(false);
					mParent.showToast(mParent.getString(R.string.in_update_mode));
					mParent.changeMode();
					ContentBarDialog.this.hide();
					QHStatAgent.onEvent(getContext(), "yuedu011", "toonline", 1);
				}
				break;
			}
		}

		/**
		 * Toggles the radio group under the title and flips the arrow to match: up while open,
		 * down while closed. Each toggle logs an event.
		 */
		private void showAndHideRadioGroup() {
			if (mRadioGroup.getVisibility() == View.GONE) {
				mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, mParent.getResources().getDrawable(
						R.drawable.actionbar_up), null);
				mTitle.setCompoundDrawablePadding(ResolutionUtil.dip2px(5));
				mRadioGroup.setVisibility(View.VISIBLE);
			} else {
				mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, mParent.getResources().getDrawable(
						R.drawable.actionbar_down), null);
				mTitle.setCompoundDrawablePadding(ResolutionUtil.dip2px(5));
				mRadioGroup.setVisibility(View.GONE);
			}
			QHStatAgent.onEvent(getContext(), "yuedu010");
		}

		private void showMenu() {
			// The menu is built and positioned only once, then reused.
			if (mMenu == null) {
				mMenu = new ContentSelectDialog(mParent, mItemName);
				Window window = mMenu.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// 130 dp wide and anchored at the top end, 15 dp in from the edge. Its top is 2 dp
				// above the bottom of the action bar, so it overlaps the bar a little, and it does
				// not dim what lies behind it.
				lp.width = Utils.dip2px(130f);
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.gravity = Gravity.TOP | Gravity.END;
				lp.x = Utils.dip2px(15f);
				lp.y = mParent.getResources().getDimensionPixelSize(R.dimen.actionbar_height) - Utils.dip2px(2f);
				lp.flags &= (~WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				mMenu.setOnClickLinstener(new ContentSelectDialog.OnClickListener() {

					@Override
					public void onClick(int no) {
						switch (no) {
						case 0:
							ContentBarDialog.this.hide();
							if (Global.sUserInfo.getBookMeta() != null) {
								BookIntroPage.openBookIntroPage(mParent, Global.sUserInfo.mCurBookId, Global.sUserInfo
										.getBookMeta().name);
							}

							break;
						case 1:
							ContentBarDialog.this.hide();
							// Without a current chapter there is no source URL, so only the bar
							// closes.
							Book.ChapterMeta curChapter = mParent.getContentManager().getCurChapter();
							if (curChapter != null) {
								String url = curChapter.url;
								mParent.showChapterSourceDialog(url);
							}
							break;
						}
					}

				});
			}
			mMenu.show();
		}

		/**
		 * Asks for confirmation first; cancelling just closes the warning dialog.
		 */
		private void cleanCachedData() {

			WarningDialog msgDialog = new WarningDialog(mParent);
			msgDialog.setTitle(mParent.getString(R.string.alert_title));
			msgDialog.setMessage(mParent.getString(R.string.clean_cache_check_message));
			msgDialog.setFinishButton(mParent.getString(R.string.confirm), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showAndHideRadioGroup();
					// For an offline book the stored chapter list is removed and the cached range
					// is set to -1 at both ends, so no chapter counts as cached. The radio group
					// then goes back to update mode.
					if (BookGetter.getDataBase().isBookOffline(Global.sUserInfo.mCurBookId)) {
						BookGetter.getDataBase().removeOfflineChapterList(Global.sUserInfo.mCurBookId);
						Global.sUserInfo.getChapterList().mCachedStart = -1;
						Global.sUserInfo.getChapterList().mCachedEnd = -1;
						setLocalModeChecked(false);
					}

					mParent.showToast(mParent.getString(R.string.cache_has_cleaned));
					ContentBarDialog.this.hide();
				}
			});
			msgDialog.setSecondButton(mParent.getString(R.string.cancel), null);
			msgDialog.show();

		}

		/**
		 * Shows a waiting dialog and requests the book info again, starting from the current
		 * chapter's index and title. Every path that ends, including the early return, hides the
		 * waiting dialog.
		 */
		private void reCacheBook() {
			mParent.showWaitingDialog();
			BookCallback<Book.BookInfo> callback = new BookCallback<Book.BookInfo>() {

				@Override
				public void failure(String err) {
					mParent.hideWaitingDialog();
					mParent.showToast(mParent.getString(R.string.recached_failed_as_network));
					ContentBarDialog.this.hide();
				}

				@Override
				public void success(Book.BookInfo book, boolean isCached) {
					mParent.hideWaitingDialog();
					// An empty chapter list counts as a failure. When the list is flagged as
					// newest-only the toast says there are no more chapters, and otherwise it
					// blames the network.
					if (book.isChapterListEmpty()) {
						if (book.mChapterList.isOnlyNewest()) {
							mParent.showToast(mParent.getString(R.string.recached_failed_as_nomore_chapters));
						} else {
							mParent.showToast(mParent.getString(R.string.recached_failed_as_network));
						}
						ContentBarDialog.this.hide();
					} else {
						// New chapters are merged into the book info already held. A newest-only
						// list is also written to the database under the current book id. When no
						// book info is held, the fetched book is used as it stands.
						Book.BookInfo newBookInfo = Global.sUserInfo.getBookInfo();
						if (newBookInfo != null) {
							newBookInfo.mergeFromNewest(book);
							if (book.mChapterList.isOnlyNewest()) {
								BookGetter.getDataBase().addBookList(Global.sUserInfo.mCurBookId,
										newBookInfo.mChapterList);
							}
						} else {
							newBookInfo = book;
						}
						// After a re-cache the reader goes back to update mode, and the activity
						// shows the download prompt with no tip.
						Global.sUserInfo.updateBookInfo(newBookInfo);
						Global.sUserInfo.getReadRecord().setLocalMode(false);
						setLocalModeChecked(false);
						mParent.showPrepareDownloadDialog(null);
					}

				}

			};
			String cidx = String.valueOf(mParent.getContentManager().getCurChapterIndex());
			Book.ChapterMeta curChapter = mParent.getContentManager().getCurChapter();
			// Checked after the callback is built but before any request is sent. Without a
			// current chapter nothing is fetched, and both the waiting dialog and the bar close.
			if (curChapter == null) {
				mParent.hideWaitingDialog();
				ContentBarDialog.this.hide();
				return;
			}
			BookGetter.asyncGetBookInfo(Global.sUserInfo.mCurBookId, "", "0", cidx, curChapter.title,
					Global.sUserInfo.getBookMeta().getSite(), callback, false, false);
		}
	}
}
