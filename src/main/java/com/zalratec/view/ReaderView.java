package com.zalratec.view;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.utils.ChapterPageFactory;

public interface ReaderView {

	enum EventType {
		/** 指定下一页 */
		NEXT_PAGE,
		/** 指定上一页 */
		PRE_PAGE,
		/** 跳到指定页 */
		JUMP_PAGE
	}

	/**
	 * The horizontal view calls this on taps in the page-turn zones and when a drag goes past the
	 * chapter's first or last page.
	 */
	interface PageController {
		/** 切换到下一页 */
		void nextPage();

		/** 切换到上一页 */
		void prePage();

		/** 跳到对应页 */
		void goPage(int page);
	}

	/**
	 * 设置是哪个PageController来控制阅读界面的章节切换
	 * @param pageController
	 */
	void setPageController(PageController pageController);

	/**
	 * 刷新阅读界面
	 */
	void refresh();

	/**
	 * 翻到下一页
	 */
	boolean nextPage();

	/**
	 * 翻到上一页
	 */
	boolean prePage();

	/**
	 * 跳到指定页
	 * @param page
	 * @param eventType
	 */
	void goPage(int page, EventType eventType);

	/**
	 * 切换到对应章节
	 * @param parsedChapter
	 * @param gotoPage 去第几页
	 */
	void goChapter(ChapterPageFactory.ParsedChapter parsedChapter, int gotoPage);

	/**
	 * 获取当前读到第几页
	 */
	int getCurPageIdx();

	/**
	 * 当前章节的总页数
	 */
	int getTotalPageNum();

	/**
	 * 获取当前章信息
	 */
	ChapterPageFactory.ParsedChapter getCurChapter();

	/**
	 * 设置接收页数变化的界面
	 * @param listener
	 */
	void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener);

	void onFontSizeChange();

	/**
	 * 阅读界面呼出菜单的监听器
	 */
	void setMenuRequestListener(PageControl.MenuRequestListener l);

	/**
	 * 销毁时清理内存
	 */
	void destory();

}
