/*
 * Lays a chapter's text out into lines and pages for the reader. parseChapter builds styled text
 * from the title and indented paragraphs and wraps it with a StaticLayout at the content width. It
 * then walks the lines, giving each one a baseline, a type and a page until the content height is
 * full. Paint size, spacing and content size come from ReadSetting and the real screen size, and
 * the reparse methods refresh the font or content size before laying out a ParsedChapter's stored
 * text again. A single shared factory is used, and getInstance() recomputes its content size on
 * every call.
 */
package com.zalratec.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.zalratec.modal.Book;
import com.zalratec.setting.ReadSetting;
import com.zalratec.util.StringUtils;
import com.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ChapterPageFactory {

	private final static String LOG_TAG = ChapterPageFactory.class.getName();

	private static ChapterPageFactory sInstance;

	/**
	 * reset() runs on every call, so a size set by reparseChapterWithSizeChanged is replaced by
	 * the full screen size minus padding.
	 */
	public static synchronized ChapterPageFactory getInstance() {
		if (sInstance == null) {
			sInstance = new ChapterPageFactory();
		}
		sInstance.reset();
		return sInstance;
	}

	/**
	 * The field initializers at the end of the class run before this body, so mReadSetting is
	 * already set. Spacing and color are taken only here, and text size is refreshed only by
	 * reparseChapterWithFontsChanged.
	 */
	private ChapterPageFactory() {
		mPaint.setTextSize(mReadSetting.getReaderFontSize());
		mPaint.setColor(mReadSetting.getTextColor());
		mPaint.setAntiAlias(true);
		mTextSpacingMulti = mReadSetting.getSpacingMulti();
		mTextSpacingAdd = mReadSetting.getSpacingAdd();
		mContentWidth = ResolutionUtil.getScreenWidthReal()
				- mReadSetting.getPaddingX() * 2;
		mContentHeight = ResolutionUtil.getScreenHeightReal()
				- mReadSetting.getPaddingY() * 2;
	}

	/**
	 * 重新计算
	 */
	public void reset() {
		mContentWidth = ResolutionUtil.getScreenWidthReal()
				- mReadSetting.getPaddingX() * 2;
		mContentHeight = ResolutionUtil.getScreenHeightReal()
				- mReadSetting.getPaddingY() * 2;
	}

	/**
	 * Builds the title, a blank line, then each non-blank line of the content, trimmed and
	 * prefixed with two ideographic spaces, joined by single '\n' with no trailing newline. For
	 * example, content "a\n\n b" yields the title, "\n\n", indented "a", '\n', indented "b".
	 */
	private CharSequence buildText(Book.ChapterContent chapterContent) {
		SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append(chapterContent.mTitle);
		// INCLUSIVE_EXCLUSIVE spans do not grow over text appended at their end, so the larger
		// size and bold style stay on the title only.
		builder.setSpan(new RelativeSizeSpan(1.2f), 0, builder.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		builder.append("\n\n");

		BufferedReader reader = new BufferedReader(new StringReader(
				chapterContent.getContent()));
		String line = null;
		boolean first = true;
		try {
			while ((line = reader.readLine()) != null) {
				CharSequence realText = StringUtils.trim(line);
				if (realText.length() != 0) {
					if (!first) {
						builder.append('\n');
					} else {
						first = false;
					}
					builder.append("　　");
					builder.append(realText);
				}
			}
		} catch (IOException e) {
			Log.error(LOG_TAG, "BufferedReader.readLine() failed: "
					+ e.toString());
		}

		return builder;
	}

	public Paint getTextPaint() {
		return mPaint;
	}

	/**
	 * Refreshes only the text size; content size and spacing stay as they were.
	 */
	public ParsedChapter reparseChapterWithFontsChanged(ParsedChapter pc) {
		mPaint.setTextSize(mReadSetting.getReaderFontSize());
		return parseChapter(pc.mTitle, pc.mRawText, pc.mChapterIndex);
	}

	/**
	 * width and height are in pixels; padding is subtracted from both sides of each.
	 */
	public ParsedChapter reparseChapterWithSizeChanged(ParsedChapter pc,
			int width, int height) {
		mContentWidth = width - mReadSetting.getPaddingX() * 2;
		mContentHeight = height - mReadSetting.getPaddingY() * 2;
		return parseChapter(pc.mTitle, pc.mRawText, pc.mChapterIndex);
	}

	public ParsedChapter parseChapter(Book.ChapterContent chapterContent,
			int chapterIndex) {
		Log.info(LOG_TAG, "parseChapter()");
		CharSequence text = buildText(chapterContent);
		if (text.length() == 0)
			return null;
		return parseChapter(chapterContent.mTitle, text, chapterIndex);
	}

	private ParsedChapter parseChapter(CharSequence title,
			CharSequence rawText, int chapterIndex) {
		StaticLayout staticLayout = new StaticLayout(rawText, mPaint,
				mContentWidth, Layout.Alignment.ALIGN_NORMAL, mTextSpacingMulti,
				mTextSpacingAdd, true);

		int lineCount = staticLayout.getLineCount();
		ParsedChapter parsedChapter = new ParsedChapter(title, rawText,
				lineCount);

		int pageNumber = 0;
		// Each page is created with endLineIndex set to lineCount, and pages closed in the loop
		// overwrite it with i, so the end index is exclusive and the last page keeps lineCount.
		Page page = new Page(pageNumber++, 0, lineCount, parsedChapter);

		// The first page's first baseline sits 160 px lower than on later pages, where y restarts
		// from 0.
		int y = 160;
		boolean firstPara = true;

		for (int i = 0; i < lineCount; ++i) {
			int startIndex = staticLayout.getLineStart(i);
			int endIndex = staticLayout.getLineEnd(i);

			Line line = new Line(i, startIndex, endIndex,
					staticLayout.getLineAscent(i),
					staticLayout.getLineDescent(i), page);

			int ascent = -staticLayout.getLineAscent(i);
			int descent = staticLayout.getLineDescent(i);

			// y becomes this line's baseline. If the paint's descent below it passes the content
			// height, the page closes before line i and the line starts a new page. E.g. height
			// 1000, y 960 and ascent 40 give 1000 + 10 > 1000, so the line moves to a new page
			// with baseline 40.
			y += ascent;
			if (y + mPaint.descent() > mContentHeight) {
				page.endLineIndex = i;
				parsedChapter.addPage(page);
				page = new Page(pageNumber++, i, lineCount, parsedChapter);
				// The line was built pointing at the old page, so its parent must be switched.
				line.parent = page;
				y = ascent;
			}
			line.baseY = y;
			y += descent;

			boolean endPara = false;
			// A line ends a paragraph when its last character is '\n' or when it reaches the end
			// of the text.
			if (rawText.charAt(line.end - 1) == '\n'
					|| line.end == rawText.length())
				endPara = true;

			// Lines before the first line holding a lone '\n' (the blank line buildText puts after
			// the title) are title lines, even when the title wraps. That blank line is
			// TITLE_UNDER_LINE, and all later lines are paragraph-end or normal lines.
			if (firstPara) {
				if (rawText.charAt(startIndex) == '\n'
						&& startIndex + 1 == endIndex) {
					line.type = LineType.TITLE_UNDER_LINE;
					firstPara = false;
				} else {
					line.type = LineType.TITLE_LINE;
				}
			} else {
				if (endPara) {
					line.type = LineType.PARAGRAPH_END;
				} else {
					line.type = LineType.NORMAL_LINE;
				}
			}

			parsedChapter.mLines[i] = line;
		}

		parsedChapter.addPage(page);
		parsedChapter.mChapterIndex = chapterIndex;

		return parsedChapter;
	}

	public static class Line {
		public int index;
		public int start;
		public int end;
		/**
		 * Keeps StaticLayout's value, which is negative for space above the baseline; baseY holds
		 * the page-relative baseline in pixels.
		 */
		public int ascent;
		public int descent;
		public int baseY;
		public float indent;
		public LineType type;
		public Page parent;

		public Line(int index, int start, int end, int ascent, int descent,
				Page parent) {
			this.index = index;
			this.start = start;
			this.end = end;
			this.ascent = ascent;
			this.descent = descent;
			this.parent = parent;
			type = LineType.NORMAL_LINE;
		}
	}

	public static class Page {
		public int index;
		public int startLineIndex;
		public int endLineIndex;
		public ParsedChapter parent;

		public Page(int index, int startLineIndex, int endLineIndex,
				ParsedChapter parent) {
			this.index = index;
			this.startLineIndex = startLineIndex;
			this.endLineIndex = endLineIndex;
			this.parent = parent;
		}
	}

	/**
	 * mLines is sized to the layout's line count and indexed by line number, and pages refer to
	 * ranges of it by those indices.
	 */
	public static class ParsedChapter {
		public CharSequence mTitle = null;
		public CharSequence mRawText = null;
		public List<Page> mPageList = null;
		public Line[] mLines = new Line[0];
		public int mChapterIndex = 0;

		ParsedChapter(CharSequence title, CharSequence rawText, int lineCount) {
			mTitle = title;
			mRawText = rawText;
			mPageList = new ArrayList<Page>();
			mLines = new Line[lineCount];
		}

		public void addPage(Page page) {
			mPageList.add(page);
		}

		public Page getPage(int index) {
			return mPageList.get(index);
		}

		public int getPageCount() {
			return mPageList.size();
		}

	}

	private ReadSetting mReadSetting = ReadSetting.getInstance();
	private float mTextSpacingMulti = mReadSetting.getSpacingMulti();
	private float mTextSpacingAdd = mReadSetting.getSpacingAdd();

	private TextPaint mPaint = new TextPaint();

	private int mContentWidth;
	private int mContentHeight;

	public static enum LineType {
		TITLE_LINE, 
		TITLE_UNDER_LINE, 
		PARAGRAPH_END, 
		NORMAL_LINE,
	}
}
