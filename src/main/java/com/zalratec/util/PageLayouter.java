/*
 * Splits chapter text into screen pages. buildChapterText joins a styled title with the indented,
 * non-blank paragraphs into one spanned string. layoutPages wraps that string with a StaticLayout
 * at the view width, then walks the lines, adding up their heights and starting a new Page
 * whenever the next line would pass the view height. Each Line records its offsets, metrics, top
 * position, owning Page and a LineType that tells the renderer how to draw it. The singleton
 * shares one TextPaint and the current view size, which updateSize and the paginate overloads
 * change before a relayout.
 */
package com.zalratec.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.zalratec.modal.Book;
import com.zalratec.setting.ReadSetting;
import com.utils.log.Log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 分页类，实现将文本内容分页
 */
public class PageLayouter {

	private static final String TAG = PageLayouter.class.getName();

	/**
	 * In PageRenderer, title lines are drawn enlarged and bold, TITLE_UNDER_LINE draws a rule,
	 * PARAGRAPH_END is drawn left-aligned and NORMAL_LINE is stretched to the full line width.
	 */
	public enum LineType {
		TITLE_LINE, TITLE_UNDER_LINE, PARAGRAPH_END, NORMAL_LINE
	}

	/**
	 * lines is indexed by layout line number, and each Page covers lines from startLine up to, but
	 * not including, endLine.
	 */
	public static class Chapter {
		// 章节标题
		public CharSequence title = null;
		// 章节内容
		public CharSequence content = null;
		// 章节行列表
		public Line[] lines = new Line[0];
		// 章节索引
		public int chapterIndex = 0;
		// 列表,页列表
		public List<Page> pages;

		public Chapter(CharSequence title, CharSequence content, int lineCount) {
			this.title = title;
			this.content = content;
			pages = new ArrayList<Page>();
			lines = new Line[lineCount];
		}

		public void addPage(Page page) {
			pages.add(page);
		}

		public Page getPage(int index) {
			return pages.get(index);
		}

		public int getPageCount() {
			return pages.size();
		}

	}

	public static class Line {
		public int lineIndex;
		public int startOffset;
		public int endOffset;
		public int ascent;
		public int descent;
		public int top;
		public LineType type;
		public Page page;
		public Line(int lineIndex, int startOffset, int endOffset, int ascent, int descent, Page page) {
			this.lineIndex = lineIndex;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.ascent = ascent;
			this.descent = descent;
			this.page = page;
			type = LineType.NORMAL_LINE;
		}
	}

	/**
	 * endLine is exclusive. It starts as the chapter's total line count and is cut back when the
	 * page fills.
	 */
	public static class Page {
		public int index;
		public int startLine;
		public int endLine;
		public Chapter chapter;

		public Page(int index, int startLine, int endLine, Chapter chapter) {
			this.index = index;
			this.startLine = startLine;
			this.endLine = endLine;
			this.chapter = chapter;
		}
	}
	
	private static PageLayouter instance = null;

	/**
	 * 获取PageLayouter单实例.
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized PageLayouter getInstance(Context context) {
		// The size is refreshed from the context on every call, not only when the instance is
		// created.
		if (instance == null) {
			instance = new PageLayouter();
		}
		instance.updateSize(context);
		return instance;
	}

	// 私有构造函数.
	private PageLayouter() {

		// The settings field is declared near the end of the class, but its null initializer runs
		// before this constructor body, so this assignment is kept.
		settings = ReadSetting.getInstance();

		textPaint = new TextPaint();
		textPaint.setTextSize(settings.getReaderFontSize());
		textPaint.setColor(settings.getTextColor());
		textPaint.setAntiAlias(true);
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		spacingMult = settings.getSpacingMulti();
		spacingAdd = settings.getSpacingAdd();
	}

	/**
	 * 章节标题的渲染模式, 包括:正常模式、隐藏只渲染章节正文模式.
	 */
	private int mode = 1001;
	// 隐藏标题模式
	private static final int LESS_MODE = 1002;

	/**
	 * 设置阅读模式，是否隐藏标题
	 */
	public void setTitleHidden(boolean hidden) {
		// 1001 is the normal mode, which keeps the title; the change only affects later layouts.
		mode = hidden ? LESS_MODE : 1001;
	}

	private TextPaint textPaint;
	private Paint bgPaint;
	private int viewWidth;
	private int viewHeight;

	/** 行间距 */
	private float spacingMult;
	/** 额外行间距 */
	private float spacingAdd;

	/**
	 * 更新屏幕大小
	 * 
	 * @param context
	 */
	public void updateSize(Context context) {
		Point point = ScreenUtils.getUsableSize(context);
		// The text area is the usable screen size minus padding on both sides.
		this.viewWidth = point.x - settings.getPaddingX() * 2;
		this.viewHeight = point.y - settings.getPaddingY() * 2;
	}

	private CharSequence buildChapterText(Book.ChapterContent chapterContent) {
		SpannableStringBuilder textBuffer = new SpannableStringBuilder();
		// 标题模式
		if (mode == PageLayouter.LESS_MODE) {
		} else {
			// 加标题
			textBuffer.append(chapterContent.mTitle);
			// The spans cover only the title, because they are set before the blank lines are
			// appended.
			textBuffer.setSpan(new RelativeSizeSpan(1.2f), 0,
					textBuffer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			textBuffer.setSpan(new StyleSpan(Typeface.BOLD), 0,
					textBuffer.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			textBuffer.append("\n\n");
		}

		// 添加正文
		boolean firstGraph = true;
		BufferedReader reader = null;
		reader = new BufferedReader(new StringReader(chapterContent.getContent()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank and whitespace-only lines are dropped, so runs of empty lines never
				// produce empty paragraphs.
				CharSequence text = StringUtils.trim((CharSequence) line);
				if (text.length() != 0) {
					if (!firstGraph) {
						textBuffer.append('\n');
					}
					// Each paragraph starts with two full-width spaces as an indent; paragraphs
					// are separated by a single newline.
					textBuffer.append("　　");
					textBuffer.append(text);
					firstGraph = false;
				}
			}
		} catch (IOException e) {
			Logger.error(TAG, "BufferedReader.readLine() failed: "
					+ e.toString());
		}

		return textBuffer;
	}
	
	/**
	 * 获取文字画笔.
	 * 
	 * @return
	 */
	public Paint getTextPaint() {
		return textPaint;
	}

	/**
	 * 获取背景画笔.
	 * 
	 * @return
	 */
	public Paint getBgPaint() {
		return bgPaint;
	}

	/**
	 * 对章节内容进行分页的方法，通过实时更换文字大小进行分页
	 *
	 * @param chapter
	 * @return Chapter 切割好的内容
	 */
	public Chapter paginate(Chapter chapter) {
		// Reloads the font size and spacing multiplier from settings but keeps the current view
		// size; spacingAdd keeps the value read at construction.
		textPaint.setTextSize(settings.getReaderFontSize());
		spacingMult = settings.getSpacingMulti();
		return layoutPages(chapter.title, chapter.content, chapter.chapterIndex);
	}

	/**
	 * 对章节内容进行分页的方法，在文字大小不变的情况下通过屏幕大小改变时进行分页
	 * 
	 * @param chapter
	 * @param width
	 *            View的宽
	 * @param height
	 *            View的高
	 * @return Chapter 切割好的内容
	 */
	public Chapter paginate(Chapter chapter, int width, int height) {
		// width and height here are the whole view, and padding is subtracted to get the text
		// area.
		viewWidth = width - settings.getPaddingX() * 2;
		viewHeight = height - settings.getPaddingY() * 2;
		return layoutPages(chapter.title, chapter.content, chapter.chapterIndex);
	}

	/**
	 * 对ChapterContent的内容进行切割
	 * @param content
	 * @param chapterIndex
	 * @return
	 */
	public Chapter parseChapter2(Book.ChapterContent content, int chapterIndex) {

		// 添加标题、换行和正文
		Logger.debug(TAG, "parseChapter()");
		CharSequence buf = buildChapterText(content);
		// When the title is hidden and there are no non-blank lines, the chapter yields null
		// instead of a Chapter.
		if (buf.length() == 0)
			return null;
		return layoutPages(content.mTitle, buf, chapterIndex);
	}

	/**
	 * 对给的文字进行切割，内部维护一个StaticLayout的对象，通过StaticLayout判断文字是否需要切割。根据切割的行把文字切割成页
	 * 
	 * @param title
	 * @param buf
	 * @param chapterIndex
	 * @return
	 */
	private Chapter layoutPages(CharSequence title, CharSequence buf,
			int chapterIndex) {
		
		// Wraps the text at viewWidth; includepad true adds font padding above the first line and
		// below the last.
		StaticLayout staticLayout = new StaticLayout(buf, textPaint,
				viewWidth, Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd,
				true);

		int lineCount = staticLayout.getLineCount();

		// 添加章节实体，章节实体中记录了标题和正文，和阅读的页数等元素
		Chapter chapter = new Chapter(title, buf, lineCount);

		int top = 0;
		Page page = new Page(0, 0, lineCount, chapter);
		int pageIndex = 1;
		boolean firstGraph = true;
		// 根据该章节中行数作为切割的依据。
		// 切割好的页是放在chapter里的pages list中
		if (mode == PageLayouter.LESS_MODE) {
			top = 0;
		} else {
			// With the title shown, the first page starts 160 units down, leaving room above the
			// title; every later page resets top to 0.
			top = 160;
		}
		for (int i = 0; i < lineCount; i++) {
			int startOffset = staticLayout.getLineStart(i);
			int endOffset = staticLayout.getLineEnd(i);
			// getLineAscent is negative, so the local ascent is a positive height.
			int ascent = -staticLayout.getLineAscent(i);
			int descent = staticLayout.getLineDescent(i);
			float padding = textPaint.descent();
			// A line moves to a new page when its baseline plus the paint descent would pass
			// viewHeight. For example, with viewHeight 1000, top 960, ascent 40 and a descent of
			// 10, 1010 > 1000, so this line opens the next page at top 0.
			if (top + ascent + padding > viewHeight) {
				page.endLine = i;
				chapter.addPage(page);
				page = new Page(pageIndex, i, lineCount, chapter);
				pageIndex++;
				top = 0;
			}

			// Line stores the layout's raw, negative ascent, unlike the local variable.
			PageLayouter.Line line = new PageLayouter.Line(
					i, startOffset,
					endOffset, staticLayout.getLineAscent(i),
					staticLayout.getLineDescent(i), page);
			// line.top is the baseline y of this line; the renderer adds paddingTop when drawing.
			line.top = top + ascent;
			top += ascent + descent;

			// 当行文字到底后或该行的最后一个字母为换行符时，判断是否为　段尾
			boolean paraEnd = line.endOffset == 0
					|| buf.charAt(line.endOffset - 1) == '\n'
					|| line.endOffset == buf.length();
			// Until the title's gap line is found, every line counts as title text. The title is
			// followed by "\n\n", so the line holding only the second '\n' has startOffset + 1 ==
			// endOffset, is marked TITLE_UNDER_LINE and ends title handling.
			if (firstGraph && mode != PageLayouter.LESS_MODE) {
				if (buf.charAt(startOffset) == '\n') {
					startOffset += 1;
					if (startOffset == endOffset) {
						// 该行只有一个字符即为换行符，为标题段尾
						line.type = PageLayouter.LineType.TITLE_UNDER_LINE;
						firstGraph = false;
					} else {
						// 标题行的第一行内容
						line.type = PageLayouter.LineType.TITLE_LINE;
					}
				} else {
					// 标题换行
					line.type = PageLayouter.LineType.TITLE_LINE;
				}
			} else if (paraEnd) {
				// 正文段尾
				line.type = PageLayouter.LineType.PARAGRAPH_END;
			} else {
				// 正文换行
				line.type = PageLayouter.LineType.NORMAL_LINE;
			}

			chapter.lines[i] = line;
		}

		// 最后一页
		chapter.addPage(page);
		chapter.chapterIndex = chapterIndex;
		return chapter;
	}
	
	private ReadSetting settings = null;
	
}
