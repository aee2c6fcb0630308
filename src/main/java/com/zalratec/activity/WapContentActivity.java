/*
 * Runs a chapter reader that shows a book either as the original web page or as converted
 * ("trans") text, using one of two reader panels chosen by the read record's auto-trans flag. A
 * ChapterLoader is opened from the intent's book ids and reports back through the
 * ChapterSourceListener callbacks. onChapterMetaLoaded shows loading. onChapterContentLoaded then
 * renders the chapter, converts raw content in a background task, or shows an error page with
 * retry and source-change buttons. An automatic source change keeps transPending, retryChapter and
 * retryCount across repeated reloads until a chapter shows or onSourceError clears them. Most
 * decisions read the shared Global.sUserInfo session and its read record, which onCreate ensures
 * exists before calling super.onCreate.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.activity.readview.EndPage;
import com.zalratec.activity.readview.ReadViewFloatMenu;
import com.zalratec.activity.readview.ReadViewMenu;
import com.zalratec.activity.readview.ReadViewPanel;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.CacheController;
import com.zalratec.control.CacheController.BooleanCallback;
import com.zalratec.control.ChapterController.ChapterSourceListener;
import com.zalratec.control.ChapterLoader;
import com.zalratec.control.DownloadReceiver;
import com.zalratec.control.GuideManager;
import com.zalratec.control.MessageThread;
import com.zalratec.control.MessageThread.Event;
import com.zalratec.control.ThemeManager;
import com.zalratec.control.ThemeManager.ThemeType;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.ShareDialog;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.error.ErrorMessages;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheBookJob;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.UserInfo;
import com.zalratec.setting.ReadSetting;
import com.zalratec.setting.ReadSetting.AnimationType;
import com.zalratec.setting.ReadSetting.ColorMode;
import com.zalratec.util.ChapterReporter;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.ScreenUtils;
import com.zalratec.util.StringUtils;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.view.ChangeSourceDialog.DialogOptions;
import com.zalratec.view.ChangeSourceDialog.SourceParser;
import com.zalratec.view.IRadioGroup;
import com.zalratec.view.IRadioGroup.OnCheckedChangeListener;
import com.zalratec.view.OptionsPopup;
import com.zalratec.view.OptionsPopup.OnItemSelectListener;
import com.zalratec.view.PageControl.MenuRequestListener.MenuAction;
import com.zalratec.view.PageControl.PageTurnDirection;
import com.zalratec.widget.ErrorPageView;
import com.zalratec.widget.ErrorPageView.ErrorButton;
import com.zalratec.widget.ReaderToast;
import com.zalratec.widget.ReaderToast.ToastOptions;
import com.zalratec.widget.ReaderToast.ToastPosition;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;

public class WapContentActivity extends BaseReadViewActivity implements OnClickListener,
		SeekBar.OnSeekBarChangeListener, WapChapterListPopupWindow.OnShowSourceList, ChapterSourceListener,
		OnCheckedChangeListener {
	private static final String TAG3 = WapContentActivity.class.getSimpleName();

	/**
	 * Ids stored as the tag of each error-page button and matched in the error page's click
	 * handler.
	 */
	private static final int ERROR_BUTTON_REFRESH = 0;
	private static final int ERROR_BUTTON_REFRESH2 = 1;
	private static final int ERROR_BUTTON_BACK2 = 3;
	private static final int ERROR_BUTTON_RELOAD = 4;

	/**
	 * Two button sets chosen by setErrorPageMode. Mode 0 offers refresh and change source. Mode 1,
	 * used for errors 400 and 401, offers change source and reload from the original site.
	 */
	private static final ErrorButton[][] errorButtons = new ErrorButton[2][];
	static {
		errorButtons[0] = new ErrorButton[4];
		errorButtons[0][0] = new ErrorButton(ERROR_BUTTON_REFRESH, R.string.content_errpage_refresh_name,
				R.string.content_errpage_refresh_info);
		errorButtons[0][1] = new ErrorButton(ERROR_BUTTON_REFRESH2, R.string.content_errpage_change_sourde_name,
				R.string.content_errpage_change_sourde_info);
		errorButtons[1] = new ErrorButton[4];
		errorButtons[1][0] = new ErrorButton(ERROR_BUTTON_REFRESH2, R.string.content_errpage_change_sourde_name,
				R.string.content_errpage_change_sourde_info);
		errorButtons[1][1] = new ErrorButton(ERROR_BUTTON_RELOAD, R.string.content_errpage_src_name,
				R.string.content_errpage_src_info);
	}

	/**
	 * Puts the book id, site book id and change flag under the keys "id", "sid" and "change".
	 * onCreate, onNewIntent and onRestoreInstanceState read these keys back. An Activity context
	 * goes through TaskUtils.startActivity; any other context uses plain startActivity.
	 */
	public static void start(final Context context, final String bookId, final String siteBookId,
			final boolean changeSource) {
		final Intent intent = new Intent(context, WapContentActivity.class);
		intent.putExtra("id", bookId);
		intent.putExtra("sid", siteBookId);
		intent.putExtra("change", changeSource);
		if (context instanceof Activity) {
			TaskUtils.startActivity((Activity) context, intent);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Returns the record's auto-trans flag only when a session and read record exist and the
	 * current chapter is either unknown or has a URL that the purify filter accepts. A chapter the
	 * filter rejects is therefore always read as a web page, even when the record prefers
	 * conversion.
	 */
	private boolean isAutoTrans2() {
		if (Global.sUserInfo != null && Global.sUserInfo.getReadRecord() != null
				&& (chapterManager == null || chapterManager.getCurrentChapterMeta() == null ||
				qihoo.cn.purify.PurifyFilter.getInstance().isPurifiedUrl(chapterManager.getCurrentChapterMeta().url))
		) {
			return Global.sUserInfo.getReadRecord().isAutoTrans();
		}
		return false;
	}

	@Override
	protected AnimationType getPageStyle() {
		// Converted text uses the user's chosen page animation, while web mode always uses the
		// WebView style.
		return isAutoTrans2() ? ReadSetting.getInstance().getAnimationType() : AnimationType.WebView;
	}

	@Override
	protected void refreshPages(final int chapterIndex, final int totalPages) {
		// Page counts for any chapter other than the loader's current one are ignored, so a late
		// layout result cannot overwrite the count of the chapter now on screen.
		if (chapterManager != null && chapterIndex == chapterManager.getChapterIndex()) {
			chapterManager.updatePage(totalPages);
		}
	}

	@Override
	protected void applyConfiguration(final Configuration newConfig) {
		// Only the chapter list depends on screen size here; resizeChapterList reapplies the
		// current displayMetrics height.
		resizeChapterList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.bookId = getIntent().getStringExtra("id");
		this.siteBookId = getIntent().getStringExtra("sid");
		this.changeSource = getIntent().getBooleanExtra("change", false);
		if (Global.sUserInfo == null) {
			Global.sUserInfo = new UserInfo();
		}
		this.session = Global.sUserInfo;
		// A lost session is rebuilt here as an empty UserInfo for the intent's book.
		session.setCurReadBook(getIntent().getStringExtra("id"));
		ReadSetting.getInstance().pushLastReadBookId(getIntent().getStringExtra("id"));
		// The record starts in auto-trans mode when the settings prefer conversion or when the
		// record's read mode is not 1.
		if (isAutoTransDefault()) {
			if (Global.sUserInfo.getReadRecord() != null) {
				Global.sUserInfo.getReadRecord().setIsAutoTrans(true);
			}
		}
		super.onCreate(savedInstanceState);
		// A fresh loader opens the book; its results come back through this activity's listener
		// methods.
		resetChapterManager();
		// showTransToast posts to this handler and cancelPendingToast clears it.
		handler = new Handler();
		DBReadRecord dbRead = Global.sUserInfo.getReadRecord();
		// Stores read mode 1 on the record, the value that isAutoTransDefault checks against.
		if (dbRead != null) {
			dbRead.updateReadMode(1);
		}
	}

	// input
	private String bookId;
	/**
	 * Passed to openBook together with bookId, with changeSource as the third argument.
	 */
	private String siteBookId;
	private boolean changeSource;

	// model
	private UserInfo session;
	/**
	 * Replaced on every resetChapterManager, which also drops the chapter list popup so that
	 * ensureChapterList builds one bound to the new loader.
	 */
	private ChapterLoader chapterManager;

	// views
	private WapChapterListPopupWindow chapterListPopup;
	/**
	 * Built lazily by getAutoTransLoader. It serves both the visible source dialog opened by
	 * loadChapter and the hidden source list used by the automatic source change.
	 */
	private ChangeSourceDialog autoTransLoader;
	/**
	 * Whichever of the two panels below is active; initReaderViews picks it from isAutoTrans2.
	 */
	private ReadViewPanel readView;
	/**
	 * Panel for web mode and panel for converted mode; each is created once and reused when the
	 * mode switches back.
	 */
	private ReadViewFloatMenu wapReadView;
	private ReadViewMenu transReadView;
	private EndPage endPage;

	private OptionsPopup moreMenu;

	// helpers
	private View guideBackground;
	private ImageView guideImage;
	/**
	 * Counts change-source taps on the error page. With maxErrorCount 2, the third tap resets the
	 * count and shows a message instead; onBookInfoLoaded also resets it to 0.
	 */
	private int errorCount = 0;
	private int maxErrorCount = 2;

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the active panel's state on return to the foreground.
		if (readView != null) {
			readView.clear();
		}
		// An error page still visible on return is resized to the usable screen height and goes
		// through reloadChapter again, which continues any pending automatic source change.
		if (errorPage != null) {
			final Point p = ScreenUtils.getUsableSize(this);
			errorPage.setHeight(p.y);
			if (errorPage.getVisibility() == View.VISIBLE) {
				reloadChapter();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Repeats the onCreate setup for a reused activity but does not create a session, so
		// Global.sUserInfo must already be set here. The new loader is built only after
		// super.onNewIntent has run.
		this.bookId = intent.getStringExtra("id");
		this.siteBookId = intent.getStringExtra("sid");
		this.changeSource = intent.getBooleanExtra("change", false);
		this.session = Global.sUserInfo;
		session.setCurReadBook(intent.getStringExtra("id"));
		ReadSetting.getInstance().pushLastReadBookId(intent.getStringExtra("id"));
		super.onNewIntent(intent);
		resetChapterManager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		chapterManager.close();
		if (chapterListPopup != null) {
			chapterListPopup.dismiss();
		}
		if (endPage != null) {
			endPage.cancelTasks();
		}
		// downloadReceiver is non-null only after bindDownloadProgress registered it, so this
		// unregister pairs with that single registration.
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		if (readView != null) {
			readView.onResume();
		}
		if (transReadView != null) {
			transReadView.dismiss();
		}
		cancelPendingToast();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same keys as the launch intent, so restore and launch read the ids the same
		// way.
		outState.putString("id", bookId);
		outState.putString("sid", siteBookId);
		outState.putBoolean("change", changeSource);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.bookId = savedInstanceState.getString("id");
		this.siteBookId = savedInstanceState.getString("sid");
		this.changeSource = savedInstanceState.getBoolean("change", false);
		// If the static session is gone, a new one is made for the saved book before the drawer
		// and end page are rebound.
		if (bookId != null) {
			if (Global.sUserInfo == null) {
				Global.sUserInfo = new UserInfo();
				Global.sUserInfo.setCurReadBook(bookId);
			}
			// Keeps the drawer locked unless it is already open, matching the drawer listener's
			// rule.
			if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			// A visible end page is rebound to the current loader and reloads book data if the end
			// drawer is open.
			if (endPage != null && endPage.getVisibility() == View.VISIBLE) {
				endPage.setOnChapterSourceChangedListener(chapterManager);
				if (drawerLayout.isDrawerOpen(Gravity.END)) {
					endPage.loadBook(1);
				}
			}
			this.session = Global.sUserInfo;
		}
	}

	/**
	 * Closes any previous loader before creating a new one, so only one loader reports to this
	 * activity. The chapter list popup is discarded because it holds the old loader.
	 */
	private void resetChapterManager() {
		showLoading();
		if (chapterManager != null) {
			chapterManager.close();
		}

		chapterManager = new ChapterLoader(this);
		chapterManager.setListener(this);
		chapterManager.openBook(bookId, siteBookId, changeSource);
		if (chapterListPopup != null) {
			chapterListPopup.dismiss();
		}
		this.chapterListPopup = null;
	}

	@Override
	public boolean onThemeChanged(final ThemeType currentTheme) {
		// Clearing moreMenu makes showMoreMenu rebuild it in the new theme.
		moreMenu = null;
		cancelPendingToast();
		// Passes the error page the same night-mode argument that setErrorPageMode uses.
		errorPage.setNightMode(!ReadSetting.getInstance().isNightTheme());
		return super.onThemeChanged(currentTheme);
	}

	@Override
	protected void initLoadingView() {
		setContentLayout(R.layout.activity_wap_content, false);
		drawerLayout = (DrawerLayout) findViewById(R.id.layout_parent);

		// The drawer starts locked closed. The listener unlocks it only while it is open and
		// relocks it on close, so the user can swipe it shut but cannot swipe it open;
		// onReaderShown opens it in code.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		});

		endPage = (EndPage) findViewById(R.id.layout_end_page);
		// The source dialog and both panels are cleared so that they are rebuilt against the
		// freshly set layout.
		autoTransLoader = null;

		resizeChapterList();
		transReadView = null;
		wapReadView = null;
		initReaderViews();
		// FIRST_LOAD makes showChapterContent restore the saved page index.
		action = ReadAction.FIRST_LOAD;
		screenHelper = PageLayouter.getInstance(WapContentActivity.this);
		screenHelper.setTitleHidden(false);
		ReadSetting.getInstance().setImmersive(true);

		// When the layout is rebuilt after a chapter has already loaded, the panel title is
		// restored from its URL.
		if (chapterManager != null && chapterManager.getCurrentChapterMeta() != null) {
			readView.setTitle(chapterManager.getCurrentChapterMeta().url);
		}
	}

	private void initReaderViews() {
		// Exactly one of the two layout containers is made visible. rootView is the trans
		// container itself in converted mode, but the inner layout_content view in web mode.
		final ViewGroup wapReadView = (ViewGroup) findViewById(R.id.view_wap);
		final ViewGroup transReadView = (ViewGroup) findViewById(R.id.view_trans);
		if (isAutoTrans2()) {
			wapReadView.setVisibility(View.GONE);
			transReadView.setVisibility(View.VISIBLE);
			showTransReader(transReadView);
			rootView = transReadView;
		} else {
			transReadView.setVisibility(View.GONE);
			wapReadView.setVisibility(View.VISIBLE);
			showNormalReader(wapReadView);
			rootView = (ViewGroup) wapReadView.findViewById(R.id.layout_content);
		}

		// On each layout pass, while the error page is visible in web mode, the float menu's bar
		// heights are passed to the error page so the error text sits between the bars.
		transReadView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (canLoadChapter() && !isAutoTrans2() && WapContentActivity.this.wapReadView != null) {
					errorPage.setBarHeights(WapContentActivity.this.wapReadView.getTopBarHeight(),
							WapContentActivity.this.wapReadView.getBottomBarHeight());
				}
			}
		});
		applySettings();

		readView.setLoading(false);
	}

	/**
	 * Points pageContainer at the reader frame inside the given root and attaches the web panel to
	 * it; showTransReader does the same for the converted panel.
	 */
	private void showNormalReader(final ViewGroup root) {
		pageContainer = (FrameLayout) root.findViewById(R.id.view_reader);
		if (wapReadView == null) {
			wapReadView = new ReadViewFloatMenu(this);
		}
		readView = wapReadView;
		readView.attachTo(root);
	}

	private void showTransReader(final ViewGroup root) {
		pageContainer = (FrameLayout) root.findViewById(R.id.view_reader);
		if (transReadView == null) {
			transReadView = new ReadViewMenu(this);
		}
		readView = transReadView;
		readView.attachTo(root);
	}

	/**
	 * Builds the error page and its click handler once; later calls keep the existing view.
	 */
	protected void applySettings() {
		if (errorPage == null) {
			errorPage = new ErrorPageView(this);
			errorPage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Object tag = v.getTag();
					// A tag that is missing or not an Integer counts as 0, which is
					// ERROR_BUTTON_REFRESH.
					final int buttonId = tag == null || !(tag instanceof Integer) ? 0 : (Integer) tag;
					switch (buttonId) {
					case ERROR_BUTTON_REFRESH:
						reloadChapter3();
						reportEvent("error001");
						break;
					case ERROR_BUTTON_REFRESH2:
						// Worked example: the first and second taps start the automatic source
						// change. The third tap makes the count 3, which is greater than 2, so the
						// count resets to 0 and a message appears whose button opens the source
						// dialog with mode 0.
						int newErrorCount = errorCount + 1;
						errorCount = newErrorCount;
						if (newErrorCount > maxErrorCount) {
							errorCount = 0;
							DialogHelper.showMessageRes(WapContentActivity.this, R.string.content_errpage_change_sourde_too_many,
									new OnClickListener() {
										@Override
										public void onClick(View view) {
											loadChapter(0);
										}
									}, true
							);
						} else {
							startAutoTrans();
						}
						reportEvent("error002");
						break;
					case ERROR_BUTTON_BACK2:
						finish();
						reportEvent("error005");
						break;
					case ERROR_BUTTON_RELOAD:
						// checkAutoTrans flips the record's mode and returns true when a record
						// exists; only then is the current chapter reloaded in the new mode.
						if (checkAutoTrans()) {
							if (chapterManager != null) {
								chapterManager.reloadCurrent(false);
							}
						}
						reportEvent("error003");
						break;
					default:
						break;
					}
				}
			});

			// The view starts in button mode 0 with no text and takes the usable screen height.
			setErrorPageMode(0);
			errorPage.reset();

			final Point p = ScreenUtils.getUsableSize(this);
			errorPage.setHeight(p.y);
		}
	}

	/**
	 * Sends the book id, current chapter id and site, using empty strings for any that are
	 * unknown. isEndError picks the end report (used for error 205) or the start report (used for
	 * error 401).
	 */
	private void reportChapterError(final boolean isEndError){
		String bookId = this.bookId;
		if(TextUtils.isEmpty(bookId)){
			bookId = "";
		}
		String chapterId = "";
		String source = "";
		if(null != chapterManager && null != chapterManager.getCurrentChapterMeta()) {
			chapterId = chapterManager.getCurrentChapterMeta().id;
			source = chapterManager.getCurrentChapterMeta().getSite();
		}
		if(isEndError){
			ChapterReporter.reportChapterEnd(bookId, chapterId, source);
		}else{
			ChapterReporter.reportChapterStart(bookId, chapterId, source);
		}
		reportEvent("error004");
	}

	private void setErrorPageMode(int mode) {
		// Clamps mode to 0 or 1 so errorButtons is indexed in range; for example, a mode of 5
		// becomes 0.
		if (mode < 0 || mode > 1) {
			mode = 0;
		}
		errorPage.setButtons(errorButtons[mode], mode);
		errorPage.setNightMode(!ReadSetting.getInstance().isNightTheme());
	}

	private void ensureChapterList() {
		// Creates the popup lazily at full width and the current screen height, bound to the
		// current loader; callers that set chapterListPopup to null get a fresh one here.
		if (chapterListPopup == null) {
			chapterListPopup = new WapChapterListPopupWindow(this, drawerLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					displayMetrics.heightPixels, 1);
			chapterListPopup.setChapterLoader(chapterManager);
			chapterListPopup.setOnShowSourceList(this);
		}
	}

	private void resizeChapterList() {
		if (chapterListPopup != null) {
			chapterListPopup.setHeight(displayMetrics.heightPixels);
			// A popup that is showing is hidden and shown again so the new height takes effect.
			if (chapterListPopup.isShowing()) {
				chapterListPopup.hide(false);
				chapterListPopup.show(false);
			}
		}
	}

	private void reloadChapter3() {
		// Without a chapter list in the session the whole book is opened again; otherwise only the
		// current chapter is reloaded with reloadCurrent(true).
		if (session.getChapterList() == null) {
			chapterManager.openBook(bookId, siteBookId, changeSource);
		} else {
			chapterManager.reloadCurrent(true);
		}
	}

	@Override
	public void onClick(View v) {
		LogUtils.Logger.info(TAG3, "onClick()");
		switch (v.getId()) {
		// Switches between web and converted mode. In converted mode it reports the tap and flips
		// back. In web mode, a chapter the filter rejects only gets a toast, and a visible error
		// page stops the switch. The first time the notice guide is due, the switch waits for that
		// guide's button.
		case R.id.btn_back_actionbar:
			if (isAutoTrans2()) {
				reportEvent("zhuanma001");
			} else if (chapterManager == null || chapterManager.getCurrentChapterMeta() == null
					|| !qihoo.cn.purify.PurifyFilter.getInstance().isPurifiedUrl(chapterManager.getCurrentChapterMeta().url)) {
				showToast(R.string.err_no_trans_not_support);
				break;
			} else if (canLoadChapter()) {
				break;
			} else {
				reportEvent("wangye001");
				if (GuideManager.getInstance().shouldShow(GuideManager.TRANS_NOTICE_GUIDE)) {
					showErrorViewById(R.string.wap_trans_notice, new OnClickListener() {
						@Override
						public void onClick(View v) {
							GuideManager.getInstance().markShown(GuideManager.TRANS_NOTICE_GUIDE);
							if (checkAutoTrans()) {
								if (chapterManager != null) {
									chapterManager.reloadCurrent(false);
								}
							}
						}
					});
					break;
				}
			}

			// Reached from converted mode, or from web mode when no guide is due: flips the flag
			// and reloads the chapter in the new mode.
			if (checkAutoTrans()) {
				if (chapterManager != null) {
					chapterManager.reloadCurrent(false);
				}
			}
			break;
		case R.id.btn_menu_actionbar:
			showMoreMenu();
			break;
		case R.id.img_button_night:
		case R.id.float_mode_icon:
			toggleNightMode();
			QHStatAgent.onEvent(this, "shezhi012",
					ReadSetting.getInstance().isNightTheme() ? "todaymode" : "tonightmode", 0);
			break;
		case R.id.img_button_trans:
		case R.id.float_mode_icon_left:
			finish();
			break;
		case R.id.button_pre_chapter:
			// action is set before the loader call so that showChapterContent and jumpToPage know
			// how the chapter was reached.
			action = ReadAction.GO_TO_LAST_CHAPTER;
			chapterManager.previousChapter();
			reportEvent("wap004");
			break;
		case R.id.button_next_chapter:
			action = ReadAction.GO_TO_NEXT_CHAPTER;
			chapterManager.nextChapter();
			reportEvent("wap005");
			break;
		case R.id.button_chapter_list:
			ensureChapterList();
			action = ReadAction.GO_TO_CHAPTER_LIST;
			chapterListPopup.show();
			readView.hide();
			QHStatAgent.onEvent(this, "wap006");
			break;
		case R.id.button_change_source:
			action = ReadAction.GO_TO_ANOTHER_SOURCE;
			// Mode -1 opens the source dialog for the current chapter.
			this.loadChapter(-1);
			reportEvent("wap007");
			break;
		case R.id.btn_download:
			showClickGuide();
			break;
		case R.id.button_setting:
			readView.reset();
			reportEvent("wap008");
			reportReadStyle();
			break;
		case R.id.img_button_bookshelf:
		case R.id.float_mode_icon_mid:
			// Adds the book to bookshelf area 1; a false result is reported to the user as a full
			// shelf.
			if (!TextUtils.isEmpty(bookId)) {
				if (BookshelfController.getInstance().addBookToArea(bookId, 1)) {
					showToast(R.string.add_bookshelf_succ);
					readView.hideFloatIcon();
				} else {
					showToast(R.string.err_bookshelf_is_full);
				}
			}
			break;
		case R.id.btn_refresh_or_stop:
			reloadChapter3();
			reportEvent("wap009");
			break;
		case R.id.button_download_all:
			downloadChapters(true);
			break;
		case R.id.button_download_after:
			downloadChapters(false);
			break;
		case R.id.button_system_brightness:
			// The selected state tracks system brightness. Deselecting restores the stored manual
			// brightness; selecting hands brightness back to the system.
			if (v.isSelected()) {
				v.setSelected(false);
				final int brightness = ReadSetting.getInstance().getBrightness();
				ReadSetting.getInstance().setUseSystemBrightness(false);
				TaskUtils.setBrightness(this, brightness);
			} else {
				v.setSelected(true);
				ReadSetting.getInstance().setUseSystemBrightness(true);
				TaskUtils.setAutoBrightness(this);
			}
			reportEvent("shezhi002");
			break;
		case R.id.button_dec_font:
			adjustFontSize(false);
			reportEvent("shezhi008");
			break;
		case R.id.button_inc_font:
			adjustFontSize(true);
			reportEvent("shezhi009");
			break;
		case R.id.button_dec_padding:
			adjustLineSpacing(false);
			break;
		case R.id.button_inc_padding:
			adjustLineSpacing(true);
			break;
		case R.id.button_custom_bg:
			startActivity(new Intent(this, CustomReaderBgActivity.class));
			QHStatAgent.onEvent(this, "shezhi014");
			break;
		case R.id.button_read_setting:
			startActivity(new Intent(this, SettingActivity.class));
			reportEvent("shezhi011");
			refreshView();
			break;
		default:
			break;
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags by the user change brightness; they also hide the reader menu and persist the
		// value.
		if (fromUser) {
			setReaderMenuVisible(false);
			TaskUtils.setBrightness(this, progress);
			ReadSetting.getInstance().setBrightness(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		QHStatAgent.onEvent(this, "shezhi001");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * transPending marks an automatic source change in progress, retryChapter is the chapter it
	 * started from, and retryCount is the index of the last source tried. onSourceError clears all
	 * three.
	 */
	private boolean transPending;
	private Book.ChapterMeta retryChapter;
	private int retryCount = 0;

	// Tries the other sources of the current chapter one after another.
	private void startAutoTrans() {
		// On the first call it shows a cancellable loading dialog, records the chapter and asks
		// the source dialog to load sources without showing them. Later calls made while
		// transPending is set go straight to the next source.
		if (!transPending) {
			showLoadingWithMessage("自动换源中");

			// Cancelling the dialog ends the attempt through onSourceError(CANCELLED), which only
			// clears state.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onSourceError(CANCELLED);
				}
			});
			transPending = true;
			retryCount = 0;
			retryChapter = chapterManager.getCurrentChapterMeta();
			if (retryChapter == null) {
				// With no current chapter there is nothing to retry; CHANGE_TO_OTHER_SITE hands
				// over to the visible source dialog.
				onSourceError(CHANGE_TO_OTHER_SITE);
				return;
			}
			final Book.ChapterMeta meta = chapterManager.getCurrentChapterMeta();
			final String siteBookId = session.getBookMeta() == null ? "" : session.getBookMeta().getSiteBookId();
			// When loadSources returns false, no callback is awaited and the first step runs at
			// once.
			if (!getAutoTransLoader().loadSources(bookId, siteBookId, meta, 1, 0,
					new SourceParser() {
						@Override
						public void onSuccess(ArrayList[] result) {
							onTransStep();
						}

						@Override
						public void onError(String err) {
							onSourceError(CHANGE_TO_OTHER_SITE);
						}
					}
			)) {
				onTransStep();
			}
		} else {
			onTransStep();
		}
	}

	/**
	 * This is one step of the auto source change. It moves to the next alternative source: the
	 * count is raised first, so the first try uses index 1 and the message reads, for example,
	 * ":1/3". If that chapter fails, onChapterContentLoaded calls reloadChapter, which calls
	 * startAutoTrans again while transPending is set, and that lands here. A successful load
	 * clears the state through resetErrorPage and onSourceError(0).
	 */
	private void onTransStep() {
		retryCount++;
		// The step proceeds only while the dialog still holds sources for the same book and
		// chapter. Otherwise, or when selectChapter has no source at retryCount, the attempt ends
		// with CHAPTER_ID_EMPTY.
		if (autoTransLoader != null && autoTransLoader.isSameChapter(bookId, retryChapter)) {
			final int extraCount = autoTransLoader.getChapterExtraCount();
			showLoadingWithMessage("自动换源中:" + retryCount + '/' + extraCount);
			if (autoTransLoader.selectChapter(retryCount)) {
				return;
			}
		}
		onSourceError(CHAPTER_ID_EMPTY);
	}

	private ChangeSourceDialog getAutoTransLoader() {
		// Built once with site, quality and chapter tabs and a locked type. The sources it picks
		// are handed to chapterManager.
		if (autoTransLoader == null) {
			final DialogOptions options = new DialogOptions();
			options.siteTab = true;
			options.qualityMark = true;
			options.chapterTab = true;
			autoTransLoader = new ChangeSourceDialog(this, options);
			autoTransLoader.setSourceListener(chapterManager);
			autoTransLoader.setTypeLocked(true);
		}
		return autoTransLoader;
	}

	public void loadChapter(final int mode) {
		// Opens the source dialog for the current chapter; callers pass 0 after errors and -1 from
		// the change-source button.
		applyThemeAndSetContent(mode, false);
	}

	@Override
	public void applyThemeAndSetContent(final int mode, final boolean reloadCurrent) {
		final Book.ChapterMeta meta = chapterManager.getCurrentChapterMeta();
		final String bookId = this.bookId;
		// A missing book meta gives an empty site book id. The fifth argument is always 1, and
		// reloadCurrent maps to 1 or 0 for the sixth.
		final String siteBookId = session.getBookMeta() == null ? "" : session.getBookMeta().getSiteBookId();
		getAutoTransLoader().showSources(bookId, siteBookId, meta, mode,
				1,
				reloadCurrent ? 1 : 0
		);
	}

	@Override
	public void onChapterContentLoaded(Book.ChapterContent chapter, int err) {
		hideLoading();
		// Empty content leads to the error page. In web mode, or when content is already converted
		// (mType 1), the chapter is shown directly. Raw content in converted mode is converted in
		// the background.
		if (chapter == null || TextUtils.isEmpty(chapter.mContent)) {
			// An empty chapter with err 0 becomes err 6 so the error page still gets a message.
			if (err == 0) {
				err = 6;
			}
			final int errString = ErrorMessages.errorToStringRes(err);
			errorPage.setText(errString);

			if (chapterManager != null && chapterManager.getCurrentChapterMeta() != null) {
				readView.setTitle(chapterManager.getCurrentChapterMeta().getUrl());
			}

			refreshReaderView();
			// Errors 400 and 401 use the mode 1 buttons. Errors 401 and 205 also send a chapter
			// error report, as a start report and an end report respectively.
			if (err == 401) {
				setErrorPageMode(1);
				reportChapterError(false);
			} else if (err == 400) {
				setErrorPageMode(1);
			} else {
				setErrorPageMode(0);
				if (err == 205) {
					reportChapterError(true);
				}
			}
			// Continues any pending automatic source change, so each failed source moves on to the
			// next one.
			reloadChapter();
		} else if (!isAutoTrans2() || chapter.mType == 1) {
			showChapterContent(chapter, 0);
			reportEvent("wangye002");
			if (chapter.mType != 1) {
				showTransNotice(chapter.mUrl);
			}
		} else {
			loadTransContent(chapter, err);
			reportEvent("zhuanma002");
		}
	}

	private void showChapterContent(final Book.ChapterContent chapter, final int err) {
		resetErrorPage();
		// Raw content (mType 0) is wrapped whole as web content; converted content is laid out
		// into pages for the current chapter index.
		final PageLayouter.Chapter page = chapter.mType == 0
				? new PageLayouter.Chapter(chapter.mUrl, chapter.getContent(), 0)
				: screenHelper.parseChapter2(chapter, chapterManager.getChapterIndex());
		// If the chapter's form contradicts the current mode (raw content in converted mode, or
		// converted content in web mode), the record flag is flipped. Only the
		// converted-in-web-mode case also shows a toast.
		boolean autoTrans = chapter.mType == 0;
		if (isAutoTrans2() == autoTrans) {
			if (!isAutoTrans2()) {
				showToast(R.string.wap_trans_err_is_old_cache);
			}
			setAutoTrans(true);
		}
		refreshReaderView();
		if (readView != null) {
			readView.setTitle(chapter.mUrl);
		}
		pageView.setChapter(page, chapterManager.getChapterCount());
		int pindx = 0;
		// First load and a source change resume at the saved page index. Going back a page into
		// the previous chapter opens its last page; any other action starts at page 0.
		switch (action) {
		case FIRST_LOAD:
		case GO_TO_ANOTHER_SOURCE:
			pindx = session.getReadRecord().getPageIdx();
			break;
		case GO_TO_LAST_PAGE:
			pindx = pageView.getTotalPageNum() - 1;
			break;
		case GO_TO_CHAPTER_LIST:
		case GO_TO_LAST_CHAPTER:
		case GO_TO_NEXT_CHAPTER:
		case GO_TO_NEXT_PAGE:
		default:
			break;
		}
		jumpToPage(pindx);

		MessageThread.getInstance().sendEvent(Event.TASK_FINISH, 1);
		showTransGuide();
	}

	@Override
	protected void reloadChapter() {
		// In converted mode the error is hidden; in web mode the error page is sized to fit
		// between the float menu bars.
		if (errorPage != null) {
			if (isAutoTrans2()) {
				errorPage.hideError();
			} else if (wapReadView != null) {
				errorPage.setBarHeights(wapReadView.getTopBarHeight(), wapReadView.getBottomBarHeight());
			}
			if (transPending) {
				startAutoTrans();
			}
		}
	}

	@Override
	public void onChapterMetaLoaded(Book.ChapterMeta chapter) {
		// A new chapter clears the page view and shows loading until its content arrives.
		showLoading();
		pageView.clearChapter();
	}

	@Override
	public void showProgressMessage(String text) {
		if (loadingDialog != null) {
			loadingDialog.setMessage(text);
		}
	}

	@Override
	public void onBookInfoLoaded(Book.BookInfo bookInfo, boolean error) {
		// Fresh book info resets the change-source tap count.
		errorCount = 0;
		if (chapterListPopup != null) {
			chapterListPopup.onBookInfoLoaded(bookInfo, error);
		}
	}

	@Override
	public void onReaderShown() {
		// With an error on screen there is no next page to offer. Otherwise the end page is bound
		// to the loader, shown in the end drawer and asked to load book data.
		if (errorPage != null && errorPage.isShown()) {
			showToast(R.string.message_no_more_next_page);
		} else {
			endPage.setOnChapterSourceChangedListener(chapterManager);
			drawerLayout.openDrawer(Gravity.END);
			endPage.loadBook(1);
			if (readView != null) {
				readView.hide();
			}
		}
	}

	public void setReaderMenuVisible(final boolean visible) {
		readView.setChecked(visible);
	}

	private void toggleNightMode() {
		// The chapter list is rebuilt so it picks up the new theme. A list that is showing is
		// reopened at once; a hidden one is rebuilt later by ensureChapterList.
		ReadSetting.getInstance().setNightTheme(!ReadSetting.getInstance().isNightTheme());
		if (chapterListPopup != null) {
			if (chapterListPopup.isShowing()) {
				chapterListPopup.dismiss();
				chapterListPopup = null;
				ensureChapterList();
				chapterListPopup.show();
			} else {
				chapterListPopup = null;
			}
		}
		readView.hide();
		onThemeChanged(ThemeManager.getInstance().getCurrentTheme());
	}

	@Override
	public void onReaderHidden() {
		drawerLayout.closeDrawers();
	}

	public void jumpToPage(final int idx) {
		// The turn direction follows action so the animation matches: going back shows a
		// previous-page turn, going forward a next-page turn, and anything else a jump.
		PageTurnDirection direction = PageTurnDirection.JUMP_PAGE;
		if (action == ReadAction.GO_TO_LAST_PAGE) {
			direction = PageTurnDirection.PRE_PAGE;
		} else if (action == ReadAction.GO_TO_NEXT_PAGE) {
			direction = PageTurnDirection.NEXT_PAGE;
		}
		pageView.goToPage(idx, direction);
	}

	@Override
	public void prevPage() {
		LogUtils.Logger.debug(TAG3, "prePage()");
		action = ReadAction.GO_TO_LAST_PAGE;
		// At the first page, the previous chapter is loaded. GO_TO_LAST_PAGE makes
		// showChapterContent open that chapter at its last page, that is, the total page count
		// minus 1.
		if (!pageView.prevPage()) {
			chapterManager.previousChapter();
		}

	}

	@Override
	public void nextPage2() {
		LogUtils.Logger.debug(TAG3, "nextPage()");
		action = ReadAction.GO_TO_NEXT_PAGE;
		if (!pageView.nextPage()) {
			// Past the last page the next chapter loads; if there is no next chapter, automatic
			// page turning stops.
			if (!chapterManager.nextChapter()) {
				stopAutoMode();
			}
		}
	}

	@Override
	public boolean onMenuRequest(final MenuAction action) {
		// The base class handles the request first. Menu shows the panel, while MENU_SHOW and
		// MENU_HIDE go through toggleMenu. Any other action returns false.
		if (super.onMenuRequest(action)) {
			return true;
		}
		switch (action) {
		case Menu:
			cancelPendingToast();
			readView.show();
			break;
		case MENU_SHOW:
			toggleMenu(true);
			break;
		case MENU_HIDE:
			toggleMenu(false);
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * The order matches positions 0 to 3 in the onItemSelected switch below.
	 */
	private static final int[] moreMenuItems = {
			R.string.wap_content_more_menu_intro,
			R.string.wap_content_more_menu_jump,
			R.string.wap_content_more_menu_share,
			R.string.wap_content_more_menu_review
	};

	private void showMoreMenu() {
		if (moreMenu == null) {
			moreMenu = new OptionsPopup(this, moreMenuItems);
			moreMenu.setTypeLocked(true);
			final WindowManager.LayoutParams lp = moreMenu.getWindow().getAttributes();
			// The popup is 130dp wide, anchored top-end 15dp from the edge and 2dp above the
			// bottom of the action bar, and does not dim the screen behind it.
			lp.width = TaskUtils.dpToPx(130);
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.TOP | Gravity.END;
			lp.x = TaskUtils.dpToPx(15);
			lp.y = getResources().getDimensionPixelSize(R.dimen.actionbar_height) - TaskUtils.dpToPx(2);
			lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			moreMenu.setOnItemSelectListener(new OnItemSelectListener() {
				@Override
				public void onItemSelected(final int pos) {
					if (isAutoTrans2()) {
						readView.hide();
					}
					switch (pos) {
					case 0:
						BookIntroPage.start(WapContentActivity.this, Global.sUserInfo.mCurBookId, "wapcontent");
						break;
					case 1: {
						final Book.ChapterMeta meta = chapterManager.getCurrentChapterMeta();
						// Opens the chapter URL in an external viewer; if no app handles it, a
						// toast is shown instead.
						if (meta != null && !TextUtils.isEmpty(meta.url)) {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(meta.url));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								showToast(R.string.webview_not_found);
							}
						}
					}
						break;
					case 2:
						showDefaultPopup();
						break;
					case 3:
						WebViewActivity.start(WapContentActivity.this, UrlConfigManager.getInstance().formatUrl(
								"BOOKREVIEW_URL", new Object[] { Global.sUserInfo.mCurBookId }));
						reportEvent("yuedu006");
						break;
					default:
						break;
					}
				}
			});
		}
		moreMenu.show();
	}

	@Override
	public void onCheckedChanged(IRadioGroup group, int checkedId) {
		// savedPosition ignores repeated events for the button already picked.
		if (savedPosition != checkedId) {
			savedPosition = checkedId;
			ColorMode readMode = ColorMode.SOFT;
			switch (checkedId) {
			case R.id.read_mode_soft:
				readMode = ColorMode.SOFT;
				break;
			case R.id.read_mode_light:
				readMode = ColorMode.LIGHT;
				break;
			case R.id.read_mode_clean:
				readMode = ColorMode.CLEAN;
				break;
			case R.id.read_mode_theme:
				// Custom mode without a saved background asks the user to create one; request code
				// 111 then comes back in onActivityResult.
				if (ReadSetting.getInstance().getCustomBackground() == null) {
					DialogHelper.showMessageRes(this, R.string.custom_read_bg_alert, new OnClickListener() {
						@Override
						public void onClick(final View v) {
							startActivityForResult(new Intent(WapContentActivity.this, CustomReaderBgActivity.class), 111);
						}
					});
					return;
				}
				readMode = ColorMode.CUSTOM;
				break;
			case R.id.read_mode_safe_eye:
				readMode = ColorMode.SAFE_EYE;
				break;
			default:
				break;
			}
			final ColorMode preMode = ReadSetting.getInstance().getColorMode();
			// A new mode, or any pick while the night theme is on, is applied. The night theme is
			// switched off through toggleNightMode; otherwise the pages are redrawn.
			if (preMode != readMode || ReadSetting.getInstance().isNightTheme()) {
				ReadSetting.getInstance().setColorMode(readMode);
				if (ReadSetting.getInstance().isNightTheme()) {
					toggleNightMode();
				} else {
					pageView.refresh();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// When the custom background screen returns OK for request 111, custom mode is applied the
		// same way as picking it directly.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 111:
				ReadSetting.getInstance().setColorMode(ColorMode.CUSTOM);
				if (ReadSetting.getInstance().isNightTheme()) {
					toggleNightMode();
				} else {
					pageView.refresh();
				}
				break;
			default:
				break;
			}
		default:
			break;
		}
	}

	@Override
	public void refreshView() {
		if (isAutoTrans2()) {
			readView.hide();
		}
	}

	/**
	 * Callers reload the chapter only when this returns true.
	 */
	private boolean checkAutoTrans() {
		return setAutoTrans(false);
	}

	/**
	 * Inverts the stored auto-trans flag on the read record and sets action to GO_TO_CHAPTER_LIST,
	 * so the reloaded chapter starts at page 0. Returns false only when there is no session or
	 * record.
	 */
	private boolean setAutoTrans(final boolean isAutoTrans) {
		if (Global.sUserInfo != null && Global.sUserInfo.getReadRecord() != null) {
			final boolean preIsAutoTrans = Global.sUserInfo.getReadRecord().isAutoTrans();
			Global.sUserInfo.getReadRecord().updateIsAutoTrans(!preIsAutoTrans);
			action = ReadAction.GO_TO_CHAPTER_LIST;
		} else {
			return false;
		}
		return true;
	}

	private void refreshReaderView() {
		// Compares the panel's progress with the current mode: progress 0 (or no panel) in
		// converted mode, or progress 1 in web mode, means the panels are rebuilt. The old panel's
		// tag is then carried over as the title, and the page view is switched to the matching
		// style.
		if (isAutoTrans2() && (readView == null || readView.getProgress() == 0)) {
			final ReadViewPanel preReadView = readView;
			initReaderViews();
			if (preReadView != null) {
				preReadView.hide();
				readView.setTitle(preReadView.getTag());
			}
			switchPageView(true, getPageStyle());
		} else if (!isAutoTrans2() && readView != null && readView.getProgress() == 1) {
			final ReadViewPanel preReadView = readView;
			initReaderViews();
			if (preReadView != null) {
				preReadView.hide();
				readView.setTitle(preReadView.getTag());
			}
			// In web mode the old page view's battery receiver is unregistered and the view is
			// dropped before switchPageView runs.
			if (pageView != null) {
				pageView.unregisterBatteryReceiver();
			}
			pageView = null;
			switchPageView(true, getPageStyle());
		}
		readView.setSelected(true);
	}

	public void showClickGuide() {
		// If a cache job exists for this book, job types 2 and 3 are resumed with their progress
		// shown on the panel, and any other type is deleted with a toast. With no job, the panel's
		// release is called.
		if (CacheController.getInstance().hasJobForKey(bookId)) {
			final CacheJob job = CacheController.getInstance().getJob(bookId);
			if (job != null) {
				if (job.getJobType() == 3 || job.getJobType() == 2) {
					CacheController.getInstance().cacheBook(this, (CacheBookJob) job, new BooleanCallback() {
						@Override
						public void onResult(boolean error) {
							bindDownloadProgress(job.getProgress(), job.getStatus());
						}
					});
				} else {
					job.delete();
					showToastText("该书正在执行其它类型任务，请稍后再试");
				}
			}

		} else if (readView != null) {
			readView.release();
		}
	}

	private void downloadChapters(final boolean firstChapter) {
		// Requires a book id, a loader, a non-empty chapter list and the book meta; otherwise it
		// either does nothing or shows a toast.
		if (StringUtils.isEmpty(bookId) || chapterManager == null) {
			return;
		}
		if (Global.sUserInfo == null || Global.sUserInfo.getChapterList() == null
				|| Global.sUserInfo.getChapterList().size() == 0) {
			showToast(R.string.err_download_unkown);
			return;
		}

		if (session.getBookMeta() == null) {
			showToast(R.string.err_download_unkown);
			return;
		}
		// A full download starts at chapter 0; otherwise it starts at the current chapter index.
		final int chapterIndex = firstChapter ? 0 : chapterManager.getChapterIndex();
		CacheController.getInstance().startDownload(this, bookId, chapterIndex, session.getBookMeta().getSiteChn(),
				2, new CacheController.ProgressListener() {
					@Override
					public void onProgress(int progress, CacheJob.Status status) {
						bindDownloadProgress(progress, status);
					}
				}
		);
	}

	private DownloadReceiver downloadReceiver = null;

	private void bindDownloadProgress(int progress, CacheJob.Status status) {
		if (isFinishing()) {
			return;
		}
		// The first call registers a single receiver that accepts broadcasts only for this
		// activity's book id. Later broadcasts update the panel and show a toast when the download
		// finishes.
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadReceiver() {
				@Override
				public boolean isBookIdAccepted(String bookId) {
					return !StringUtils.isEmpty(bookId) && bookId.equals(WapContentActivity.this.bookId);
				}

				@Override
				public void onProgress(String bookId, int progress) {
					if (readView != null) {
						readView.updateStatus(progress, CacheJob.Status.RUNNING);
					}
				}

				@Override
				public void onFinish(String bookId, boolean success, CacheJob.Status status) {
					if (readView != null && !isFinishing()) {
						readView.onDetach();
						if (success) {
							readView.updateStatus(100, status);
							showToast(R.string.download_book_finished);
						} else {
							showToast(R.string.download_book_failed);
						}
					}
				}
			};
			registerReceiver(downloadReceiver, DownloadReceiver.getIntentFilter());
		}
		if (readView != null) {
			readView.onDetach();
			readView.updateStatus(progress, status);
		}
	}

	/**
	 * Only one conversion runs at a time; loadTransContent cancels an unfinished earlier task
	 * before starting a new one.
	 */
	private AsyncTask loadTask = null;
	private Handler handler = null;
	private ShareDialog dialog = null;
	private ErrorPageView errorPage = null;

	/**
	 * Set to false after the first conversion result or notice dialog, so the notice appears at
	 * most once per activity.
	 */
	private boolean noticeTransEnabled = true;
	private ReaderToast transToast = null;

	// Converts the web page content of the chapter in the background before showing it.
	private void loadTransContent(final Book.ChapterContent chapter, final int err) {
		if (!TaskUtils.isDone(loadTask)) {
			TaskUtils.cancelTask(loadTask);
		}
		// errorCode is written in the background and read in finish on the main thread after
		// doInBackground returns.
		loadTask = new AsyncTask<Object, Object, Boolean>() {
			private int errorCode = 0;

			@Override
			protected Boolean doInBackground(final Object... params) {
				if (chapter == null || TextUtils.isEmpty(chapter.mContent)) {
					return false;
				}
				if (chapter.mType == 1) {
					return true;
				}
				// Raw content is converted in place and marked mType 1. Code 400 means the filter
				// rejects the URL and 401 means conversion failed; onChapterContentLoaded shows error
				// page mode 1 for both.
				final qihoo.cn.purify.PurifyFilter filter = qihoo.cn.purify.PurifyFilter.getInstance();
				if (!filter.isPurifiedUrl(chapter.mUrl)) {
					errorCode = 400;
					return false;
				}
				final qihoo.cn.purify.PurifyResult result = filter.purify(chapter.mUrl, chapter.mContent);
				if (result != null && result.success) {
					chapter.mContent = result.text;
					chapter.mType = 1;
					return true;
				}
				errorCode = 401;
				return false;
			}

			@Override
			protected void onCancelled(final Boolean result) {
				// A cancelled task leaves the screen to the newer task.
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				onResult(result);
			}

			// Unless the activity is finishing, applies the result, and a successful conversion
			// schedules the conversion toast.
			protected void onResult(final Boolean result) {
				if (!isFinishing()) {
					finish();
					if (result) {
						showTransToast();
					}
				}
			}

			// Inside the task, finish() resolves to this method, not to Activity.finish.
			private void finish() {
				if (!isFinishing()) {
					// Operator precedence makes this (chapter != null && mType == 0) || errorCode
					// != 0. A raw chapter that was not converted still has mType 0, so the error
					// page is shown. onChapterContentLoaded then turns a
					// code of 0 into 6.
					if (chapter != null && chapter.mType == 0 || errorCode != 0) {
						WapContentActivity.this.onChapterContentLoaded(null, errorCode);
					} else {
						showChapterContent(chapter, errorCode);
					}
					noticeTransEnabled = false;
				}
			}
		};
		TaskUtils.executeTask(loadTask);
	}

	private void toggleMenu(final boolean isShow) {
		// Only the web panel, whose progress is not 1, follows menu show and hide requests.
		if (!isAutoTrans2() && readView != null && readView.getProgress() != 1) {
			readView.setSelected(isShow);
		}
	}

	private void showTransGuide() {
		// Records that a chapter has been shown so that onGuideDismissed can retry. The guide
		// appears only in web mode, one at a time, and only until GuideManager records it as
		// shown.
		chapterShown = true;
		if (!isAutoTrans2() && !guideShowing && GuideManager.getInstance().shouldShow(GuideManager.TRANS_GUIDE)) {
			guideShowing = true;
			guideBackground = findViewById(R.id.view_guide_trans_background);
			guideImage = (ImageView) findViewById(R.id.img_view_guide_trans);
			guideBackground.setVisibility(View.VISIBLE);
			guideImage.setVisibility(View.VISIBLE);

			final OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissTransGuide();
				}
			};
			guideBackground.setOnClickListener(onClickListener);
			guideImage.setOnClickListener(onClickListener);
		}
	}

	private void dismissTransGuide() {
		// Setting both view fields to null tells onKeyDown that the guide is gone.
		guideShowing = false;
		if (guideImage != null && guideBackground != null) {
			guideBackground.setVisibility(View.GONE);
			guideImage.setVisibility(View.GONE);
			GuideManager.getInstance().markShown(GuideManager.TRANS_GUIDE);
			guideImage = null;
			guideBackground = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the guide is up, any key dismisses it and is consumed; in converted mode the menu
		// key opens the panel.
		if (guideBackground != null || guideImage != null) {
			dismissTransGuide();
		} else if (keyCode == KeyEvent.KEYCODE_MENU && isAutoTrans2() && readView != null) {
			readView.show();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private boolean chapterShown = false;

	@Override
	public void onGuideDismissed() {
		if (chapterShown) {
			showTransGuide();
		}
	}

	private boolean isAutoTransDefault() {
		// && binds tighter than ||, so this is true when the preference is set, or when a record
		// exists with a read mode other than 1.
		return ReadSetting.getInstance().isAutoTransPreferred()
				|| Global.sUserInfo.getReadRecord() != null
				&& Global.sUserInfo.getReadRecord().getReadMode() != 1;
	}

	private boolean isNoticeTransEnabled() {
		return noticeTransEnabled && Global.sUserInfo.getReadRecord() != null
				&& Global.sUserInfo.getReadRecord().isNoticeTrans();
	}

	private void showTransNotice(final String url) {
		// Offered only for URLs the filter accepts. Confirm switches to converted mode and
		// reloads; the second button turns off this notice on the record.
		if (isNoticeTransEnabled()
				&& qihoo.cn.purify.PurifyFilter.getInstance().isPurifiedUrl(url)
				) {
			final WarningDialog dlg = new WarningDialog(this);
			dlg.setTitle(R.string.alert_title);
			dlg.setMessage(R.string.guid_to_trans);
			dlg.setFinishButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkAutoTrans()) {
						if (chapterManager != null) {
							chapterManager.reloadCurrent(false);
						}
					}
					reportEvent("zhuanma004");
				}
			});
			dlg.resetSecondButtonColor();
			dlg.setSecondButton(R.string.not_show_again, new OnClickListener() {
				@Override
				public void onClick(View v) {
					final DBReadRecord dbReadRecord = Global.sUserInfo.getReadRecord();
					if (dbReadRecord != null) {
						dbReadRecord.updateIsNoticeTrans(false);
					}
					reportEvent("zhuanma005");
				}
			});
			dlg.setCanceledOnTouchOutside(false);
			dlg.setTypeLocked(true);
			dlg.show();
			noticeTransEnabled = false;
		}
	}

	public void showTransToast() {
		// Runs one second later and is skipped if a toast already exists or the activity is
		// destroyed. transToast is never cleared, so the toast shows at most once per activity.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (transToast == null && !destroyed) {
					final ToastOptions options = new ToastOptions();
					options.position = ToastPosition.Top;
					options.cancelable = true;
					transToast = ReaderToast.make(WapContentActivity.this, getString(R.string.toast_transing), options);
					transToast.show();
				}
			}
		}, 1000L);
	}

	public void cancelPendingToast() {
		// Removes every pending callback on the handler, not only the toast.
		handler.removeCallbacksAndMessages(null);
		if (transToast != null) {
			transToast.dismiss();
		}
	}

	@Override
	protected boolean canLoadChapter() {
		// True while the error page is visible; callers use it as a check that an error is on
		// screen.
		return errorPage != null && errorPage.getVisibility() == View.VISIBLE;
	}

	public void resetErrorPage() {
		// Called on each successful display, so a successful load also ends any automatic source
		// change.
		errorPage.reset();
		onSourceError(0);
	}
	/**
	 * Reasons for ending an automatic source change. Any other value, including 0 and CANCELLED,
	 * only clears state.
	 */
	private static final int CANCELLED = 0x00000001;
	private static final int CHAPTER_ID_EMPTY = 2;
	private static final int CHANGE_TO_OTHER_SITE = 3;

	/**
	 * Clears the retry state and hides loading. CHAPTER_ID_EMPTY shows a toast, and
	 * CHANGE_TO_OTHER_SITE shows a toast and also opens the source dialog with mode 0.
	 */
	private void onSourceError(final int error) {
		transPending = false;
		retryCount = 0;
		retryChapter = null;
		hideLoading();
		switch (error) {
		case CHAPTER_ID_EMPTY:
			showToastText("未找到合适源");
			break;
		case CHANGE_TO_OTHER_SITE:
			showToastText("网络异常或者当前章没有可用源");
			loadChapter(0);
			break;
		default:
			break;
		}
	}
}
