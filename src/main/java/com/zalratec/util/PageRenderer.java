/*
 * Draws one page of a chapter onto a Canvas. drawPage picks the color theme from ReadSetting,
 * paints the background, and draws a battery gauge, the time and the read percentage along the
 * bottom. For a non-null page it then draws a header (page number, optional translation-status tag
 * and a truncated title) and the page's lines from the PageLayouter result. Lines are drawn by
 * type: normal lines are justified character by character, paragraph ends are left-aligned, title
 * lines are enlarged and bold, and the title gap line becomes a rule. The first page also draws
 * the source-change icon and keeps its bounds for getChangeSourceRect.
 */
package com.zalratec.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.setting.ReadSetting;
import com.zalratec.setting.ReadSetting.ColorMode;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PageRenderer {

	private static final String TAG = PageRenderer.class.getName();

	private Resources resources;
	protected PageLayouter pageLayouter = null;

	protected int paddingLeft;
	
	protected int paddingRight;
	
	protected int paddingTop;
	
	protected int paddingBottom;

	/** 阅读View宽度 */
	protected int viewWidth;
	/** 阅读View高度 */
	protected int viewHeight;
	protected int lineWidth;

	////////// battery ///////////////////
	/** 电池框的bitmap */
	private Bitmap batteryFrame;
	/** 电池icon绘制x坐标 */
	private float batteryX;
	/** 电池icon填充区域width */
	private int batteryFillWidth;
	/** 电池level */
	private int batteryLevel = 0;

	/** 阅读百分比 */
	private float readPercent;

	/** 原文全文翻译图标 */
	protected Bitmap sourceIcon;
	/** 原文全文翻译图标,夜间模式*/
	protected Bitmap sourceIconWhite;
	/** 原文全文翻译图标,现在用的*/
	protected Bitmap currentSourceIcon;
	
	/** 变化原文图标区域 */
	protected Rect changeSourceRect;

	protected ReadSetting settings;
	/** 原文全文翻译图标宽度 */
	protected float iconWidth;
	/** 原文全文翻译图标高度 */
	protected float iconHeight;
	
	/** 原文全文翻译图标距离右边距 */
	protected float rightMargin; 
	
	/** 原文全文翻译图标所处的Y位置*/
	protected float changeSourceY = 0;

	protected ColorMode theme;

	public Paint paint;
	private Paint fillPaint;
	private Paint textPaint;

	private int  spaceWidth;
	private int ellipsisWidth;
	
	/** 是否展示原文全文翻译状态标签. */
	protected boolean showTransStatus;

	/** 绿色、线宽2的画笔 */
	protected Paint linePaint;

	private SimpleDateFormat timeFormat;

	public PageRenderer(Context context) {
		resources = context.getResources();

		pageLayouter = PageLayouter.getInstance(context);
		settings = ReadSetting.getInstance();

		paddingLeft = paddingRight = settings.getPaddingX();
		paddingTop = paddingBottom = settings.getPaddingY();

		Point point = ScreenUtils.getUsableSize(context);
		viewWidth = point.x;
		viewHeight = point.y;
		// lineWidth excludes the left and right padding; drawLine justifies NORMAL_LINE text to
		// exactly this width.
		lineWidth = viewWidth - (paddingLeft + paddingRight);

		batteryFrame = BitmapFactory.decodeResource(resources,
				R.drawable.battery_frame);
		batteryX = paddingLeft;
		// Scans the top row of the frame bitmap, and the last non-zero pixel sets the fill width.
		// For example, a last opaque pixel at x 30 gives a fill width of 28.
		for (int x = 0; x < batteryFrame.getWidth(); x++) {
			// 计算电池level的绘制宽度,电池level宽度比电池框宽度小2像素
			if (batteryFrame.getPixel(x, 0) != 0) {
				batteryFillWidth = x - 2;
			}
		}
		
		// 与文章来源图标位置相关
		sourceIcon = BitmapFactory.decodeResource(resources,
				 R.drawable.content_source_change);
		
		sourceIconWhite = BitmapFactory.decodeResource(resources,
				R.drawable.content_source_change_white);
		
		// Starts with the day icon; setTheme switches to the white icon for the NIGHT theme.
		currentSourceIcon = sourceIcon;
		rightMargin = paddingRight;
		iconWidth = currentSourceIcon.getWidth();
		iconHeight = currentSourceIcon.getHeight();

		// paint
		theme = settings.getColorMode();
		paint = new Paint();

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		// The battery fill and the status text both use the theme's HAndfColor until setTheme
		// changes it.
		fillPaint.setColor(theme.HAndfColor);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(theme.HAndfColor);
		textPaint.setTextSize(ScreenUtils.dpToPx(12));

		// These widths are reserved when the header title width is computed in drawHeader.
		spaceWidth = (int) textPaint.measureText("  ");
		ellipsisWidth = (int) textPaint.measureText("...");

		showTransStatus = settings.isShowTransStatus();

		linePaint = new Paint();
		linePaint.setStrokeWidth(2.0F);
		linePaint.setColor(0xFF00FF00);

		timeFormat = new SimpleDateFormat(
				"");
	}

	public void setReadPercent(float percent) {
		this.readPercent = percent;
	}

	public void setBatteryLevel(int level) {
		this.batteryLevel = level;
	}

	public void setViewSize(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		lineWidth = this.viewWidth - paddingLeft - paddingRight;
	}

	protected void setTheme(ColorMode theme) {
		this.theme = theme;
		fillPaint.setColor(theme.HAndfColor);
		textPaint.setColor(theme.HAndfColor);
		// For CUSTOM, the user's custom color overrides the theme color after the defaults are
		// applied.
		if(theme == ColorMode.NIGHT) {
			currentSourceIcon = this.sourceIconWhite;
		}else {
			currentSourceIcon = sourceIcon;
		}
		if (this.theme == ColorMode.CUSTOM) {
			fillPaint.setColor(ReadSetting.getInstance().getCustomColor());
			textPaint.setColor(ReadSetting.getInstance().getCustomColor());
		}
	}

	protected void drawBackground(Canvas canvas) {
		// SOFT stretches a drawable over the whole view and falls back to the plain background
		// color if the drawable is null. CUSTOM stretches the user's bitmap instead.
		if (theme == ColorMode.SOFT && resources != null) {
			Drawable drawable = resources.getDrawable(R.drawable.default_content_bg);
			if (drawable != null) {
				drawable.setBounds(0, 0, viewWidth, viewHeight);
				drawable.draw(canvas);
			} else {
				canvas.drawColor(theme.BgColor);
			}
		} else if (theme == ColorMode.CUSTOM) {
			Bitmap bg = ReadSetting.getInstance().getCustomBackground();
			Drawable drawable = new BitmapDrawable(bg);
			drawable.setBounds(0, 0, viewWidth, viewHeight);
			drawable.draw(canvas);
		} else {
			canvas.drawColor(theme.BgColor);
		}
	}

	/**
	 * 绘制电池.
	 * 
	 * @param canvas
	 */
	protected void drawBattery(Canvas canvas) {
		// 绘制电池
		if (batteryFrame == null || batteryFrame.isRecycled())
			return;
		// The battery sits 10 px above the bottom edge, raised by the text descent so it lines up
		// with the time and percent text.
		int y = viewHeight - 10 - batteryFrame.getHeight()
				- (int) textPaint.descent();
		// The fill scales with the level; for example, level 50 with a fill width of 28 gives 14.
		// Level 100 uses the full width directly.
		int width = (batteryLevel == 100) ? batteryFillWidth
				: (int) ((batteryLevel / 100.0) * batteryFillWidth);
		canvas.drawRect(batteryX + 2, y + 2, batteryX + width,
				y + batteryFrame.getHeight() - 2, fillPaint);
		canvas.drawBitmap(batteryFrame, batteryX, y, fillPaint);
	}

	/**
	 * 绘制时间.
	 * 
	 * @param canvas
	 */
	protected void drawTime(Canvas canvas) {
		// 绘制当前时间
		float dateWidth = paddingLeft + ScreenUtils.dpToPx(20);
		// The time and percent share the same baseline, 10 px above the bottom minus the text
		// descent.
		String nowTime = timeFormat.format(new Date());
		canvas.drawText(nowTime, dateWidth, viewHeight - 10 - textPaint.descent(),
				textPaint);
	}

	/**
	 * 绘制阅读百分比.
	 * 
	 * @param canvas
	 */
	protected void drawPercent(Canvas canvas) {
		String percent = String.format(
				"",
				readPercent);
		float width = textPaint.measureText(percent);
		canvas.drawText(percent, viewWidth - width - paddingRight, viewHeight
				- 10 - textPaint.descent(), textPaint);
	}

	/**
	 * 绘制页眉部分的标题文字
	 * @param canvas
	 * @param title
	 */
	protected void drawHeaderText(Canvas canvas, String title, float endX) {
		String text = title;
		float y = 10;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float height = fm.descent - fm.ascent;
		// When the title is wider than endX, breakText counts the characters that fit in endX and
		// "..." is appended. drawHeader already subtracts the ellipsis width from endX.
		if (textPaint.measureText(text) > endX) {
			int breakNum = textPaint.breakText(text, true, endX, null);
			String sub = text.substring(0, breakNum);
			canvas.drawText(sub + "...", paddingLeft, y + height, textPaint);
		} else {
			canvas.drawText(text, paddingLeft, y + height, textPaint);
		}
	}

	/**
	 * 绘制页码.
	 * 
	 * 
	 * @param canvas
	 * @param pageIndex
	 * @param allPage
	 * @return 页码Text宽度
	 */
	protected float drawPageNumber(Canvas canvas, int pageIndex, int allPage) {
		String text = String.format("", pageIndex,
				allPage);
		float y = 10;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float height = fm.descent - fm.ascent;
		float sourceWidth = textPaint.measureText(text);
		canvas.drawText(text, viewWidth - sourceWidth - paddingRight, y + height,
				textPaint);
		return sourceWidth;

	}

	/**
	 * 绘制页面整篇翻译状态标签
	 * @param canvas
	 * @param startX
	 * @return
	 */
	protected float drawTransStatus(Canvas canvas, float startX) {
		String text = resources.getString(R.string.wap_trans_status);
		float y = 10;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float height = fm.descent - fm.ascent;
		float textWidth = textPaint.measureText(text);
		// The tag is placed left of the page number: startX is the space already taken on the
		// right, plus a paddingLeft gap.
		float left = viewWidth - startX - paddingRight - textWidth - paddingLeft;
		float right = left + textWidth;
		float top = y + height + fm.ascent;
		float bottom = y + height + fm.descent;
		float linewidth = TaskUtils.dpToPx(1);

		canvas.drawText(text, left, y + height, textPaint);

		// Four thin rectangles, each linewidth thick, outline the text from its ascent to its
		// descent.
		canvas.drawRect(left - linewidth, top, left, bottom, textPaint);
		canvas.drawRect(left, top - linewidth, right, top, textPaint);
		canvas.drawRect(right, top, right + linewidth, bottom, textPaint);
		canvas.drawRect(left, bottom, right, bottom + linewidth, textPaint);
		// The returned width includes this tag and its gap, so the title gets correspondingly less
		// room.
		return startX + textWidth + paddingLeft;
	}

	public void drawPage(Canvas canvas, PageLayouter.Page page) {
		if (ReadSetting.getInstance().isNightTheme()) {
			setTheme(ColorMode.NIGHT);
		} else {
			setTheme(ReadSetting.getInstance().getColorMode());
		}
		// The layouter's shared TextPaint is recolored on every draw, so layout and drawing always
		// use the same font size.
		Paint paint = pageLayouter.getTextPaint();

		paint.setColor(theme != ColorMode.CUSTOM ?
				theme.TextColor : ReadSetting.getInstance().getCustomColor());
		//背景
		drawBackground(canvas);
		//电池
		drawBattery(canvas);
		//时间
		drawTime(canvas);
		//百分比
		drawPercent(canvas);
		if (page != null) {
			//页眉
			drawHeader(canvas, page);
			//正文行
			drawLines(canvas, paint, page);

			//第一页绘制文章来源变更按钮
			if (page.index == 0) {
				// 绘制文章来源变更按钮
				drawSourceIcon(canvas);
			}else{
				// Other pages get an empty rect, so a hit test against it matches nothing.
				changeSourceRect = new Rect(0, 0, 0, 0);
			}
		}
	}

	/**
	 * 绘制页眉部分内容(包括页码、全文翻译状态标签、标题等)
	 * @param canvas
	 * @param page
	 */
	private void drawHeader(Canvas canvas, PageLayouter.Page page) {
		float x = drawPageNumber(canvas, page.index + 1, page.chapter.getPageCount());
		if (showTransStatus) {
			x = drawTransStatus(canvas, x);
		}
		// The title's width is the line width minus the right-hand header items, a double space
		// and the ellipsis.
		drawHeaderText(canvas, page.chapter.title.toString(),
				lineWidth - x - spaceWidth - ellipsisWidth);
	}

	/**
	 * 绘制本页的正文行。
	 * @param canvas
	 * @param paint
	 * @param page
	 */
	protected void drawLines(Canvas canvas, Paint paint, PageLayouter.Page page) {
		PageLayouter.Line[] lines = page.chapter.lines;
		int index = page.startLine;
		int endIndex = page.endLine;
		CharSequence buf = page.chapter.content;
		// Draws lines from startLine up to, but not including, endLine.
		while (index < endIndex) {
			drawLine(canvas, paint, lines[index], buf);
			index++;
		}
	}

	protected void drawLine(Canvas canvas, Paint paint, PageLayouter.Line line,
			CharSequence buf) {
		int startOffset = line.startOffset;
		int endOffset = line.endOffset;
		switch (line.type) {
		case NORMAL_LINE:
			// Spreads the leftover width evenly between characters. For example, 10 characters
			// totalling 400 px with lineWidth 436 give a step of 36 / 9 = 4 px.
			float[] widths = new float[endOffset - startOffset];
			paint.getTextWidths(buf, startOffset, endOffset, widths);
			float itemSum = 0;
			for (float textWidth : widths) {
				itemSum += textWidth;
			}
			float step = (lineWidth - itemSum) / (widths.length - 1);

			float x = paddingLeft;
			for (int index = startOffset; index < endOffset; index++) {
				// Each character is drawn at line.top + paddingTop, which is the baseline.
				canvas.drawText(buf, index, index + 1, x, line.top
						+ paddingTop, paint);
				x += widths[index - startOffset] + step;
			}
			
			break;
		case PARAGRAPH_END:
			canvas.drawText(buf, startOffset, endOffset, paddingLeft, line.top
					+ paddingTop, paint);
			break;
		case TITLE_LINE: {
			// The title is drawn at 1.2x, matching the RelativeSizeSpan used during layout. The
			// size and bold flag are restored afterwards because this paint is shared.
			float textSize = paint.getTextSize();
			paint.setTextSize(textSize * 1.2f);
			paint.setFakeBoldText(true);
			canvas.drawText(buf, startOffset, endOffset, paddingLeft, line.top
					+ paddingTop, paint);
			// 记录原文翻译图标所处的Y值,取标题行顶部位置的0.55倍
			// 这里记录一次Y值，导致如果有手动设置字体大小操作则此处会造成无法居中
			if(changeSourceY == 0) {
				// The icon's Y is taken only once, from the first title line drawn, and later
				// draws reuse it.
				changeSourceY = (line.top + paddingTop + paint.ascent()) * 0.55f;
			}
			paint.setFakeBoldText(false); // 取消设置的粗体
			paint.setTextSize(textSize);
		}
			break;
		case TITLE_UNDER_LINE: {
			// Draws a 4 px rule at the ascent height above the baseline, then restores the
			// previous stroke width.
			float width = paint.getStrokeWidth();
			paint.setStrokeWidth(4f);
			canvas.drawLine(paddingLeft, line.top + paddingTop + paint.ascent(),
					viewWidth - paddingLeft, line.top + paddingTop
							+ paint.ascent(), paint);
			paint.setStrokeWidth(width);
		}
			break;
		}
	}
	
	/**
	 * 绘制文章来源变更图标.
	 * 
	 * @param canvas
	 */
	protected void drawSourceIcon (Canvas canvas) {
		// When showChangeSource is off, changeSourceRect keeps whatever value it already had.
		if(AppConfig.showChangeSource){
			changeSourceRect = new Rect((int) (viewWidth - rightMargin - iconWidth), (int) changeSourceY,
					(int) (viewWidth - rightMargin), (int) (changeSourceY + iconHeight));
			canvas.drawBitmap(currentSourceIcon, changeSourceRect.left, changeSourceRect.top, new Paint());
		}
	}
	
	/**
	 * 获取变化原文按钮区域 
	 */
	public Rect getChangeSourceRect() {
		return changeSourceRect;
	}
	/**
	 * 获取顶部的边距
	 */
	public int getTopPadding() {
		return paddingTop;
	}
	
	/**
	 * 获取底部的边距
	 */
	public int getBottomPadding() {
		return paddingBottom;
	}
}
