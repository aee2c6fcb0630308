/*
 * Opens a locally stored plain-text book in a reader screen and wires up its menu, chapter list,
 * bookmark, brightness and colour controls. The book is found either from a "bookid" extra or from
 * a VIEW intent that points at a .txt file. applySettings then builds a LocalBookContentManager,
 * which calls back into onBookInfoLoaded; that callback may start a LocalBookImportTask before
 * content reaches onChapterContentLoaded. The inherited action field is set before each navigation
 * request and read when the chapter content arrives, so it decides which page opens. Bookmarks and
 * reading progress are character offsets, mapped to the laid-out lines and pages of the current
 * chapter.
 */
package com.zalratec.localreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.CustomReaderBgActivity;
import com.zalratec.activity.SettingActivity;
import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.control.ChapterController;
import com.zalratec.control.GuideManager;
import com.zalratec.control.ThemeManager;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.setting.ReadSetting;
import com.zalratec.setting.ReadSetting.ColorMode;
import com.zalratec.localreader.modal.LocalBook;
import com.zalratec.localreader.modal.LocalBookMark;
import com.zalratec.modal.Book;
import com.zalratec.util.PageLayouter;
import com.zalratec.util.PageLayouter.Chapter;
import com.zalratec.util.PageLayouter.Line;
import com.zalratec.util.PageLayouter.Page;
import com.zalratec.view.IRadioGroup;
import com.zalratec.view.PageControl;
import com.zalratec.view.PageControl.MenuRequestListener.MenuAction;
import com.zalratec.view.PageControl.PageTurnDirection;
import com.utils.log.Log.Logger;
import com.utils.TaskUtils;

import java.io.File;
import java.util.List;

/**
 * 阅读界面.
 * 
 */
public class LocalBookReaderActivity extends BaseReadViewActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ChapterController.ChapterSourceListener, ChapterBookmarkWindow.ChapterWindowListener,
		IRadioGroup.OnCheckedChangeListener, PageControl.PageController {
	
	/** The Constant TAG. */
	private static final String TAG4 = LocalBookReaderActivity.class.getName();

	/** The bookid. */
	private int bookId;
	
	/**
	 * Built in initSlideAnimation: a slide from one full height of its own below up to its resting
	 * position.
	 */
	private Animation slideAnimation;

	/**
	 * Created in initViews, hidden by refreshView and released in onDestroy; while it is showing,
	 * onChapterContentLoaded refreshes its bookmark icon.
	 */
	private ReaderMenuDialog readerMenu;

	/** The chapter list popup. */
	private ChapterBookmarkWindow chapterListPopup;

	/** The chapter loader. */
	private LocalBookImportTask chapterLoader;

	/** The book control. */
	private LocalBookContentManager bookController = null;
	
	/**
	 * Set by onBookmarkClick when the bookmark is in another chapter, and read once that chapter's
	 * content arrives with action GO_TO_BOOKMARK.
	 */
	private LocalBookMark pendingBookmark;

	/**
	 * When true, both the hardware menu key and touch menu requests leave the menu closed.
	 */
	private boolean menuLocked = false;


	/**
	 * Launch.打开指定bookid的书籍.
	 *
	 * @param context the context
	 * @param bookId the bookid
	 */
	public static void launch(Context context, int bookId) {
		// No action is set on this intent, which is the case loadBookFromIntent needs in order to
		// read the "bookid" extra.
		Intent i = new Intent(context, LocalBookReaderActivity.class);
		i.putExtra("bookid", bookId);
		// Activity contexts start through TaskUtils; any other context calls startActivity
		// directly.
		if (context instanceof Activity) {
			TaskUtils.startActivity((Activity) context, i);
		} else {
			context.startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG4, "onCreate():" + this);
		super.onCreate(savedInstanceState);
		// When the book can't be resolved, a toast is shown and the activity finishes. The toast
		// uses the application context, so it stays on screen after finish.
		if(loadBookFromIntent(getIntent())){
			applySettings();	
		}else{
			showToastText(getString(R.string.message_localbook_open_error));
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The book is resolved before super.onNewIntent, so on failure super is skipped and the
		// activity finishes; on success applySettings rebuilds the content manager for the new
		// book.
		if(loadBookFromIntent(intent)){
			super.onNewIntent(intent);
			applySettings();
		}else{
			showToastText(getString(R.string.message_localbook_open_error));
			finish();
		}
	}
	
	/**
	 * 通过intent参数装载书籍信息
	 * @param intent
	 * @return
	 */
	private boolean loadBookFromIntent(Intent intent){
		// Stays false unless one branch confirms a readable book; any Throwable is logged and also
		// gives false.
		boolean loaded = false;
		try {
			// An intent with no action means a stored book id, and ACTION_VIEW means a file URI;
			// any other action returns false.
			if (TextUtils.isEmpty(intent.getAction())) {
				// A missing extra gives -1, and every negative id is rejected.
				bookId = intent.getIntExtra("bookid", -1);
				if(bookId>=0){
					LocalBookController manager = LocalBookController.getInstance();
					LocalBook book = manager.getBookByBid(bookId);
					// A record whose file no longer exists is deleted and reported by book name,
					// and loading fails.
					if (book == null || !new File(book.getBookPath()).exists()) {
						// 删除本地书籍记录
						manager.deleteBook(book);
						// 如果书籍存在
						if (book != null) {
							showToastText("<" + book.getBname() + ">" + getString(R.string.message_file_not_exists));
						}
					} else {
						loaded = true;
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				Uri uri = intent.getData();
				if (uri != null) {
					// The URI path is treated as a file-system path; it must be an existing
					// regular file whose name ends in ".txt", compared in lower case.
					File filePath = new File(uri.getPath());
					if (filePath.isFile() && filePath.getName().toLowerCase().endsWith(".txt")) {
						// A null import result means failure; otherwise the imported book's id
						// becomes bookId.
						LocalBook book = new LocalBookImportTask().syncImportLocalBook(filePath);
						if (book != null) {
							bookId = book.getBid();
							loaded = true;
						}
					}
				}
			}
		} catch (Throwable th) {
			Logger.error(TAG4, th);
		}
		return loaded;
	}
	
	
	/**
	 * 初始化本地书籍阅读.
	 */
	public void applySettings() {
		// 初始化本地书籍阅读
		loadingDialog.show();
		// 设置第一次读取书的章节
		action = ReadAction.FIRST_LOAD;
		// A fresh manager is built on each call, and this activity is registered as its listener
		// before loadChapters, so the book-info and content callbacks below reach it.
		bookController = new LocalBookContentManager(this);
		bookController.setOnContentChangeListener(this);
		bookController.loadChapters(bookId);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Keeps the side drawer locked closed unless it is open at this moment, so it can't be
		// swiped out.
		if(drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)){// 禁止侧栏划出
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// The id is put back in onRestoreInstanceState, which runs after onCreate; onCreate itself
		// still reads it from the intent.
		outState.putInt("bookid", bookId);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		bookId = savedInstanceState.getInt("bookid");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Stops the import task last assigned to chapterLoader, closes the chapter window and
		// releases the menu.
		super.onDestroy();
		if (chapterLoader != null) {
			chapterLoader.stopImport();
		}
		if (chapterListPopup != null) {
			chapterListPopup.dismiss();
		}
		if(readerMenu!=null){
			readerMenu.release();
		}
	}


	@Override
	protected void initLoadingView() {
		// The layout has to be set before initViews, because initViews looks up views in it. The
		// dialog made here is the one applySettings shows.
		setContentLayout(R.layout.activity_content, false);
		initViews();
		initSlideAnimation();
		screenHelper = PageLayouter.getInstance(this);
		screenHelper.setTitleHidden(true);
		ReadSetting.getInstance().setFullScreen(false);
		loadingDialog = new LoadingDialog(this);
	}

	/**
	 * Inits the views.初始化视图.
	 */
	private void initViews() {
		// The drawer is locked closed from the start. resetChapterListPopup does nothing here,
		// because the popup is only created on the first chapter-list click.
		drawerLayout = (DrawerLayout) findViewById(R.id.layout_parent);
		// 禁止侧滑菜单滑动
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		rootView = (ViewGroup) findViewById(R.id.layout_content);
		pageContainer=(FrameLayout)findViewById(R.id.view_reader);
		readerMenu = new ReaderMenuDialog(this);
		resetChapterListPopup();
	}

	/**
	 * Inits the chapter list popup.
	 */
	private void initChapterListPopup() {
		// Created once, full width and as tall as the screen. It is given bookController, so it
		// can only be built after applySettings.
		if (chapterListPopup == null) {
			chapterListPopup = new ChapterBookmarkWindow(this, rootView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels, bookController);
			chapterListPopup.setListener(this);
		}
	}
	
	/**
	 * After a configuration change the screen height changes; the popup takes the new height, and
	 * if it is open it is closed and its bookmarked flag cleared.
	 */
	private void resetChapterListPopup(){
		if (chapterListPopup != null) {
			chapterListPopup.setHeight(displayMetrics.heightPixels);
			if(chapterListPopup.isShowing()){
				chapterListPopup.dismiss();
				chapterListPopup.setBookmarked(false);
			}
		}
	}
	
	private void initSlideAnimation(){
		// The Y offset runs from 1 to 0 in units of the view's own height, and X stays fixed.
		slideAnimation=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		slideAnimation.setDuration(300);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		Logger.debug(TAG4, "onClick()");
		switch (v.getId()) {
		case R.id.btn_back_actionbar:
			finish();
			break;
		case R.id.float_mode_icon:
			//夜间模式
			toggleNightMode();
			// The night flag is read after toggleNightMode has flipped it, so the reported value
			// follows the new state.
			QHStatAgent.onEvent(this, "shezhi012", ReadSetting.getInstance().isNightTheme()? "todaymode" : "tonightmode", 0);
			break;
		case R.id.button_pre_chapter:
			// Neither chapter action is matched in onChapterContentLoaded, so the new chapter
			// opens at page 0 with a jump rather than a page turn.
			action =ReadAction.GO_TO_LAST_CHAPTER;
			bookController.preChapter();
			QHStatAgent.onEvent(this, "yuedu001");
			break;
		case R.id.button_next_chapter:
			action = ReadAction.GO_TO_NEXT_CHAPTER;
			bookController.nextChapter();
			QHStatAgent.onEvent(this, "yuedu002");
			break;
		case R.id.button_chapter_list:
			 //显示章节目录
			if (bookController.getCurrentBook() != null && bookController.getCurrentBook().getImportStatus() != 0) {
				showToastText(getString(R.string.message_handle_chapters_not_done));
			}else{
				refreshView();
				action = ReadAction.GO_TO_CHAPTER_LIST;
				initChapterListPopup();
				chapterListPopup.release();
			}
			QHStatAgent.onEvent(this, "yuedu003");
			break;
		case R.id.btn_download:
			QHStatAgent.onEvent(this, "yuedu007");
			break;
		case R.id.button_setting:
			//阅读设置
			openSettings();
			QHStatAgent.onEvent(this, "yuedu008");
			break;
		case R.id.btn_bookmark:
			//书签
			toggleBookmark();
			break;
		
		//-------------阅读设置中的点击事件-------------------------------
		
		case R.id.button_system_brightness:
			//系统亮度
			if (v.isSelected()) {
				v.setSelected(false);
				int saveBrightness = ReadSetting.getInstance().getBrightness();
				ReadSetting.getInstance().setUseSystemBrightness(false);
				TaskUtils.setBrightness(this, saveBrightness);
			} else {
				v.setSelected(true);
				ReadSetting.getInstance().setUseSystemBrightness(true);
				TaskUtils.useSystemBrightness(this);
			}
			QHStatAgent.onEvent(this, "shezhi002");
			break;

		case R.id.button_dec_font:
			//减小字体
			adjustFontSize(false);
			QHStatAgent.onEvent(this, "shezhi008");
			break;

		case R.id.button_inc_font:
			//增大字体
			adjustFontSize(true);
			QHStatAgent.onEvent(this, "shezhi009");
			break;
		case R.id.button_custom_bg:
			// 自定义背景
			startActivity(new Intent(this, CustomReaderBgActivity.class));
			QHStatAgent.onEvent(this, "shezhi014");
			break;
		case R.id.button_dec_padding:
			adjustLineSpacing(false);
			break;
		case R.id.button_inc_padding:
			adjustLineSpacing(true);
			break;
		case R.id.button_read_setting:
			startActivity(new Intent(this, SettingActivity.class));
			QHStatAgent.onEvent(this, "shezhi011");
			// 更新页面
			refreshView();
			break;
		}
	}
	
	@Override
	public void onCheckedChanged(IRadioGroup group, int checkedId) {
		// 根据传入的Id来检测mode的改变
		if(savedPosition!=checkedId){
			savedPosition=checkedId;
		}else{
			return ;
		}
		ColorMode mode = ReadSetting.getInstance().getColorMode(), oldMode = mode;
		switch (checkedId) {
		case R.id.read_mode_clean:
			mode = ColorMode.CLEAN;
			break;
		case R.id.read_mode_light:
			mode = ColorMode.LIGHT;
			break;
		case R.id.read_mode_soft:
			mode = ColorMode.SOFT;
			break;
		case R.id.read_mode_safe_eye:
			mode = ColorMode.SAFE_EYE;
			break;
		case R.id.read_mode_theme:// 选中自定义模式时
			// With no custom background set, a prompt leads to the background picker and the
			// method returns without changing mode; onActivityResult finishes the switch.
			// savedPosition already holds this id, so checking the same option again returns early
			// until another option is picked.
			if (ReadSetting.getInstance().getCustomBackground() == null) {
				DialogHelper.showMessageRes(this, R.string.custom_read_bg_alert, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(LocalBookReaderActivity.this, CustomReaderBgActivity.class), 111);
					}
				});
				return;
			}
			mode = ColorMode.CUSTOM;
			break;
		default:
			mode = ColorMode.SOFT;
			break;
		}
		// Applies the mode when it changed, or whenever night theme is on. For example, picking
		// the current SOFT mode at night stores SOFT again and toggleNightMode switches night off.
		if (oldMode != mode||ReadSetting.getInstance().isNightTheme()) {
			ReadSetting.getInstance().setColorMode(mode);
			if(ReadSetting.getInstance().isNightTheme()){
				toggleNightMode();
			}else{
				pageView.refresh();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			// The request code must match the one passed to startActivityForResult in
			// onCheckedChanged.
			if (requestCode == 111) { // 从自定义设置返回时
				ReadSetting.getInstance().setColorMode(ColorMode.CUSTOM);
				if(ReadSetting.getInstance().isNightTheme()){
					toggleNightMode();
				}else{
					pageView.refresh();	
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 上一页.
	 */
	@Override
	public void prevPage() {
		Logger.info(TAG4, "prePage()");
		action = ReadAction.GO_TO_LAST_PAGE;
		
		// pageView.prevPage fails on a chapter's first page; the previous chapter is then
		// requested, and GO_TO_LAST_PAGE makes it open on its last page.
		if (!pageView.prevPage()) {
			bookController.preChapter();
		}
	}

	/**
	 * 下一页.
	 */
	@Override
	public void nextPage2() {
		Logger.info(TAG4, "nextPage()");
		action = ReadAction.GO_TO_NEXT_PAGE;
		
		// At the end of a chapter the next chapter is requested; if nextChapter returns false,
		// auto mode is stopped.
		if (!pageView.nextPage()) {
			if(!bookController.nextChapter()){
				stopAutoMode();
			}
		}
	}
	
	/**
	 * 跳转到指定页
	 */
	public void goToPage(int index){
		// The two page-turn actions animate as turns, and every other action jumps.
		PageTurnDirection direction=PageTurnDirection.JUMP_PAGE;
		if(action==ReadAction.GO_TO_LAST_PAGE){
			direction=PageTurnDirection.PRE_PAGE;
		}else if(action==ReadAction.GO_TO_NEXT_PAGE){
			direction=PageTurnDirection.NEXT_PAGE;
		}
		pageView.goToPage(index,direction);
	}

	/**
	 * 监听物理按键的事件.
	 *
	 * @param keyCode the key code
	 * @param event the event
	 * @return true, if successful
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug(TAG4, "onKeyDown");
		resetSleepTimer();
		// When the menu is locked, the menu key falls through to super like any other key.
		if (keyCode == KeyEvent.KEYCODE_MENU&&!menuLocked) {
			// 物理键触发菜单
			showMenu();
			reportEventWithValue("yuedu009", "frommenu", 1);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags change brightness; the value is applied to the window and saved.
		if (fromUser) {
			TaskUtils.setBrightness(this, progress);
			ReadSetting.getInstance().setBrightness(progress);
		}

	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		QHStatAgent.onEvent(this, "shezhi001");
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Open settings.打开设置页面.
	 */
	private void openSettings() {
		// Shows the toolbar part of the menu, then reports the reading style.
		if(readerMenu!=null){
			readerMenu.showToolbar();
		}
		reportReadStyle();
	}
	
	/**
	 * These base-class loading hooks are disabled here; chapters load through bookController.
	 */
	@Override
	protected void reloadChapter(){
		// do nothing...
	}
	
	@Override
	protected  boolean canLoadChapter(){
		return false;
	}

	/**
	 * 章节来源监听接口
	 */
	@Override
	public void onReadError(String errorType) {
		// Only the exact type "error" shows a toast; other types are ignored.
		if ("error".equals(errorType)) {
			showToastText(getString(R.string.message_read_fail));
		}
	}
	
	@Override
	public void onBookInfoLoaded(Book.BookInfo book, boolean complete) {
		if (bookController.getCurrentBook() != null) {
			// 如果初始化进度条为空
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(this);
			}
			// With chapter state 0 and no chapters, the import blocks behind the loading dialog,
			// and closing that dialog cancels it and finishes the activity. State 1 imports while
			// the current chapter is shown. State 2 waits behind the dialog; onImportPreAnalyze then loads
			// the chapter. Any other state does nothing.
			switch (bookController.getCurrentBook().getImportStatus()) {
			case 0:
				if (bookController.getCurrentBook().getTotalChapter() == 0) {
					// chapterLoader is replaced on each start, so onDestroy and the close listener
					// stop only the latest task.
					chapterLoader = new LocalBookImportTask();
					chapterLoader.importLocalBookChaptersExtra(bookController.getCurrentBook(), chapterLoadListener);
					loadingDialog.setMessage(getString(R.string.message_handle_chapters));
					loadingDialog.setOnCloseListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (chapterLoader != null) {
								chapterLoader.stopImport();
							}
							finish();
						}
					});
				} else {
					bookController.load();
				}
				break;
			case 1:

				chapterLoader = new LocalBookImportTask();
				chapterLoader.importLocalBookChaptersExtra(bookController.getCurrentBook(), chapterLoadListener);
				bookController.load();
				break;
			case 2:

				chapterLoader = new LocalBookImportTask();
				chapterLoader.importLocalBookChaptersExtra(bookController.getCurrentBook(), chapterLoadListener);
				loadingDialog.setMessage(getString(R.string.message_handle_chapters));
				loadingDialog.setOnCloseListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (chapterLoader != null) {
							chapterLoader.stopImport();
						}
						finish();
					}
				});
				break;
			}
		}
	}
	
	/**
	 * Success and progress reload the chapter list, and cancel does nothing. Pre-analysis loads
	 * content, closes the dialog and starts a further import with this same listener.
	 */
	private LocalBookImportTask.ImportLocalBookChapterListener chapterLoadListener = new LocalBookImportTask.ImportLocalBookChapterListener() {
		@Override
		public void onImportSuccess() {
			bookController.reloadChapters();
		}

		@Override
		public void onImportCancel(String path) {

		}

		@Override
		public void onImportProgress() {
			bookController.reloadChapters();
		}

		@Override
		public void onImportPreAnalyze() {
			// 刷新书籍信息并显示
			bookController.reloadChapters();
			bookController.load();
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// The new task replaces chapterLoader, so onDestroy stops this one.
			chapterLoader = new LocalBookImportTask();
			chapterLoader.importLocalBookChaptersExtra(bookController.getCurrentBook(), chapterLoadListener);
		}
	};

	
	@Override
	public void onChapterMetaLoaded(Book.ChapterMeta meta) {}

	@Override
	public void onChapterContentLoaded(Book.ChapterContent content, int pages) {
		// The loading view is hidden even when content is null.
		hideLoading();
		if (content != null) {
			// Lays the text out into lines and pages for the current chapter index before handing
			// it to the page view with the chapter count.
			Chapter chapter = screenHelper.parseChapter2(content, bookController.getCurChapterIndex());
			
			pageView.setChapter(chapter,bookController.getTotalChapterNum());
			
			int startPage=0;//绝大多数情况是第0页
			switch(action){
			case FIRST_LOAD:
			case GO_TO_ANOTHER_SOURCE:{
				//恢复到记录的读取位置
				int savedPos=bookController.getCurrentBook().getPageIndex();
				// A negative saved index falls back to 0: a saved value of -1 opens page 0, and 5
				// opens page 5.
				startPage = savedPos >= 0 ? savedPos : startPage;
			}		
				break;
			case GO_TO_LAST_PAGE:
				//如果向上翻页，则要从该章的最后一页开始看
				startPage=pageView.getTotalPageNum()-1;
				break;
			case GO_TO_BOOKMARK:
				//从书签跳转
				if(pendingBookmark!=null){
					// The bookmark's character offset is mapped to the page that contains it.
					startPage=findChapterForOffset(chapter, pendingBookmark.getOffset());
				}
			}
			
			goToPage(startPage);
			
			//更新书签图标
			if (readerMenu != null && readerMenu.isShowing()) {
				readerMenu.updateBookmarkIcon();
			}
		}
	}

	@Override
	public void showToastText(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	private void toggleNightMode(){
		// Flips the night flag, hides the menu and applies the current theme from ThemeManager.
		ReadSetting.getInstance().setNightTheme(!ReadSetting.getInstance().isNightTheme());
		refreshView();
		onThemeChanged(ThemeManager.getInstance().getCurrentTheme());
	}
	
	
	/**
	 * 切换当前页的书签.
	 */
	private void toggleBookmark() {
		// 判断当前书签信息，如果存在则删除
		LocalBookMark mark = findCurrentBookmark();
		if (mark != null) {
			bookController.deleteBookmark(mark);
			readerMenu.setBookmarked(false);
			showToastText(getString(R.string.message_imported_deleted));
			QHStatAgent.onEvent(this, "bendi014");
		} else {
			Chapter chapter = pageView.getCurChapter();
			if (chapter == null || chapter.content == null) {
				return;
			}
			Page page = chapter.getPage(pageView.getCurPageIdx());
			
			int offset = chapter.lines[page.startLine].startOffset;
			int end = chapter.lines[page.startLine].endOffset;
			String title = chapter.content.subSequence(offset, end).toString().trim();
			// On page 0, a first line that contains the book name is skipped in favour of the
			// second line, if the page has one. For example, a first line naming the book yields
			// the next line's offset and text.
			if (pageView.getCurPageIdx() == 0){
				if(title.contains(bookController.getCurrentBook().getBname())){
					if (page.startLine + 1 < page.endLine) {
						offset = chapter.lines[page.startLine + 1].startOffset;
						end = chapter.lines[page.startLine + 1].endOffset;
						title = chapter.content.subSequence(offset, end).toString().trim();
					}
				}
			}
				
			int chapterStart = chapter.lines[0].startOffset;
			// progress = ((offset - chapterStart) / (chapterEnd - chapterStart) + chapterIndex) /
			// chapterCount. For example, offset 500 in a chapter spanning 0..2000, at index 3 of
			// 10 chapters, gives (0.25 + 3) / 10 = 0.325.
			double progress = (((double) offset - chapterStart) / (chapter.lines[chapter.lines.length - 1].endOffset - chapterStart) + bookController.getCurChapterIndex()) / bookController.getChapters().size();
			bookController.addBookmark(offset, title, progress);
			readerMenu.setBookmarked(true);
			// 首次添加书签的时，显示引导。
			if(GuideManager.getInstance().shouldShow(GuideManager.GUIDE_BOOKMARK)) {
				showToastText(getString(R.string.message_bookmark_added_first_time));
				GuideManager.getInstance().markShown(GuideManager.GUIDE_BOOKMARK);
			} else {
				showToastText(getString(R.string.message_bookmark_added));
			}
			QHStatAgent.onEvent(this, "bendi013");
			
		}

		// Reached on both paths except the early return for a chapter with no content.
		readerMenu.hide();
	}
	
	@Override
	public void onChapterClick(int messageId){
		// action keeps the value set when the chapter list was opened, GO_TO_CHAPTER_LIST, which
		// onChapterContentLoaded does not match, so the chosen chapter opens at page 0.
		bookController.goChapter(messageId);
	}

	/**
	 * 书签中点击事件
	 * 
	 * @param mark
	 */
	@Override
	public void onBookmarkClick(LocalBookMark mark) {
		// A bookmark in the loaded chapter maps straight to a page; any other chapter is loaded
		// first and then resolved through pendingBookmark.
		if (mark.getChapterIndex() == bookController.getCurChapterIndex()) {
			goToPage(findChapterForOffset(pageView.getCurChapter(), mark.getOffset()));
		} else {
			action = ReadAction.GO_TO_BOOKMARK;
			pendingBookmark=mark;
			bookController.goChapter(mark.getChapterIndex());
		}
	}
	
	/**
	 * 根据位移查找章节在哪个页面
	 * @param chapter
	 * @param position
	 * @return
	 */
	private int findChapterForOffset(Chapter chapter, long position){
		if(chapter==null||chapter.lines==null||chapter.pages==null){
			return 0;
		}
		List<Page> pages=chapter.pages;
		Line[] lines=chapter.lines;
		//书签不在此章节中时，按第一行查找
		int line=0;
		for (int i = 0; i < lines.length; i++) {
			if (position >= lines[i].startOffset && position < lines[i].endOffset) {
				line=i;
				break;
			}
		}
		for (int i = 0; i < pages.size(); i++) {
			if (line >= pages.get(i).startLine && line < pages.get(i).endLine) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Find current bookmark.在书签中找到当前阅读的书签信息.
	 * 
	 * @return the shelf book marked
	 */
	public LocalBookMark findCurrentBookmark() {
		// The page covers the first line's start up to, but not including, the last line's end.
		// The first bookmark inside that span with the current chapter index is returned, and null
		// when no chapter is loaded.
		if (pageView.getCurChapter() != null) {
			Line[] lines = pageView.getCurChapter().lines;
			Page page = pageView.getCurChapter().pages.get(pageView.getCurPageIdx());
			int pageStart = lines[page.startLine].startOffset;
			int pageEnd = lines[page.endLine - 1].endOffset;
			for (LocalBookMark bookmark : bookController.getBookMarks()) {
				// 根据书签阅读的位移和当前阅读页面的位移完成判断，并且书签的章节号与阅读的章节号一致
				if (bookmark.getOffset() >= pageStart && bookmark.getOffset() < pageEnd && bookmark.getChapterIndex() == bookController.getCurChapterIndex()) {
					return bookmark;
				}
			}
		}
		return null;
	}

	/**
	 * 结合章节内容计算阅读进度
	 * @return
	 */
	private double computeReadProgress() {
		// Measures to the end of the current page's last line. For example, a line ending at 1000
		// in a chapter spanning 0..2000, at index 2 of 5 chapters, gives (0.5 + 2) / 5 = 0.5; with
		// no chapter list the result is 0.
		double readProgress = 0;
		Chapter chapter = pageView.getCurChapter();
		//计算当前阅读位置在章节中的位置比例
		Page mlpage = chapter.getPage(pageView.getCurPageIdx());
		int contentStart = chapter.lines[mlpage.endLine - 1].endOffset;
		int contentHeaderSkip = chapter.lines[0].startOffset;
		double curChapterProgress = (double)(contentStart- contentHeaderSkip )/(double)(chapter.lines[chapter.lines.length - 1].endOffset-contentHeaderSkip );
		//本章阅读位置除以章节总数据量。
		if(bookController.getChapters()==null){
			readProgress =(double) 0;
		}else{
			readProgress = (curChapterProgress+(double)bookController.getCurChapterIndex())/(double)bookController.getChapters().size();
		}
		return readProgress;
	}
	
	
	/**
	 * 获取书名.
	 * 
	 * @return the book name
	 */
	public String getBookName() {
		return bookController.getCurrentBook() != null ? bookController.getCurrentBook().getBname() : "";
	}
	

	/**
	 * 保存读取到的章节位置进度
	 */
	@Override
	protected void refreshPages(int first,int last){
		if(bookController!=null){
			// Saves the chapter index, the last visible page and the progress up to the end of the
			// current page.
			bookController.updateReadRecord(bookController.getCurChapterIndex(), last, computeReadProgress());
		}
	}

	@Override
	protected void applyConfiguration(Configuration config) {
		// Re-sizes, and if open closes, the chapter window for the new screen height.
		resetChapterListPopup();
	}

	@Override
	public boolean onMenuRequest(MenuAction menuAction) {
		// A Menu request counts as handled even while the menu is locked; every other action goes
		// to super.
		boolean handled=true;
		if (menuAction == MenuAction.Menu) {
			if (!menuLocked) {
				// 触摸触发菜单
				showMenu();
				reportEventWithValue("yuedu009", "fromtouch", 1);
			}
		} else {
			handled=super.onMenuRequest(menuAction);
		}
		return handled;
	}

	/**
	 * 显示自定义菜单
	 */
	public void showMenu() {
		if(readerMenu!=null){
			readerMenu.show();
		}
	}

	/**
	 * 更新界面
	 */
	@Override
	public void refreshView() {
		// Refreshing the view here only hides the menu.
		if (readerMenu!=null) {
			readerMenu.hide();
		}
	}

}
