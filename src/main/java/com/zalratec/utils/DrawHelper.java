/*
 * Draws one reading page onto a Canvas: background, battery gauge, clock, chapter percentage, a
 * header with the chapter title and page number, then the page's text lines. The constructor reads
 * paddings and the color mode from the ReadSetting singleton and the screen size from
 * ResolutionUtil, decodes the battery frame bitmap and measures fixed strings once. Callers push
 * changing state through setBatteryLevel, setChapterPercent and setScreenSize, then call drawPage,
 * which picks the color mode again on every call. release recycles the battery bitmap, after which
 * drawBattery draws nothing.
 */
package com.zalratec.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.zalratec.R;
import com.zalratec.setting.ReadSetting;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawHelper {
    private static final String LOG_TAG = DrawHelper.class.getName();

    /**
     * 电池电量
     */
    private int mBatteryLevel = 0;

    /**
     * 阅读进度：章节百分比
     */
    private float mChapterPercent;

    // 颜色模式
    private ReadSetting.ColorMode mColorMode;
    // 背景画笔
    public Paint mBgPanit;

    private Paint mTextPaint;
    private Paint mBatteryPaint; // 电池画笔
    private Paint mDebugPaint;   // 调试用的画笔

    private Bitmap mBatteryFrame; // 电池边框

    private SimpleDateFormat mSimpleDataFormat;

    private Resources mRes;
    private ChapterPageFactory mChapterPageFactory;
    private ReadSetting mReadSetting;

    /**
     * Public and overwritten by setScreenSize; they start as the real screen size.
     */
    public int mWidth;
    public int mHeight;

    private int mBatteryFullWidth; // 电池宽度（最大宽度）
    private float mBatteryLeft; // 电池左上角横坐标

    private int mTwoEnglishSpaceWidth; // 两个英文空格的宽度

    private int mEnglishEllipsisWidth; // 英文省略号宽度

    private int mPaddingLeft;
    private int mPaddingRight;

    private int mPaddingTop;
    private int mPaddingBottom;

    private int mContentWidth; // 内容宽度：宽度 - paddingLeft - paddingRight

    public DrawHelper(Resources res) {
        mRes = res;
        mChapterPageFactory = ChapterPageFactory.getInstance();
        mReadSetting = ReadSetting.getInstance();

        //加载数据
        mPaddingLeft = mPaddingRight = mReadSetting.getPaddingX();
        // Left and right share one padding setting, and top and bottom share another.
        mPaddingTop = mPaddingBottom = mReadSetting.getPaddingY();

        mWidth = ResolutionUtil.getScreenWidthReal();
        mHeight = ResolutionUtil.getScreenHeightReal();

        // Recomputed in setScreenSize; the title width in the header and the spacing of justified
        // lines both depend on it.
        mContentWidth = mWidth - (mPaddingLeft + mPaddingRight);

        //初始化相关对象
        mBatteryFrame = BitmapFactory.decodeResource(res, R.drawable.battery_frame);

        mBatteryLeft = mPaddingLeft;

        // 获取实际电池总宽度
        for (int i = 0; i < mBatteryFrame.getWidth(); i++) {
            // Scans the bitmap's top pixel row; each column with a non-zero pixel overwrites the
            // result, so the last such column wins. If that column is 40, the fill can be at most
            // 38 pixels wide. If no column qualifies, the field keeps its default of 0.
            int color = mBatteryFrame.getPixel(i, 0);
            if (color != 0x00000000) {
                mBatteryFullWidth = i - 2;
            }
        }

        mColorMode = mReadSetting.getColorMode();

        // 构造背景画笔
        mBgPanit = new Paint();

        mBatteryPaint = new Paint();
        mBatteryPaint.setStyle(Paint.Style.FILL);
        mBatteryPaint.setAntiAlias(true);
        mBatteryPaint.setDither(true);
        // HAndfColor colors the battery and the header and footer text; page body text uses
        // TextColor, set in drawPage.
        mBatteryPaint.setColor(mColorMode.HAndfColor); // 设置电池颜色

        // 构造文字画笔
        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setColor(mColorMode.HAndfColor);
        // Header and footer text use the default content size converted from dip to pixels, and
        // this paint's size is not changed later.
        mTextPaint.setTextSize(ResolutionUtil.dip2px(Constants.DEFAULT_CONTENT_TEXT_SIZE)); // 设置文字大小

        // 计算所有必要的测量值
        mTwoEnglishSpaceWidth = (int) mTextPaint
                .measureText(Constants.TWO_ENGLISH_SPACES);
        // Measured once; drawHeader subtracts both widths when it sizes the chapter title.
        mEnglishEllipsisWidth = (int) mTextPaint
                .measureText(Constants.ENGLISH_ELLIPSIS);

        // 调试画笔
        mDebugPaint = new Paint();
        mDebugPaint.setStrokeWidth(2f);
        mDebugPaint.setColor(0xFF00FF00);

        // 时间格式化
        mSimpleDataFormat = new SimpleDateFormat(Constants.READER_VIEW_TIME_FORMAT);
    }

    /**
     * 设置阅读章节进度百分比进度
     *
     * @param percent
     */
    public void setChapterPercent(float percent) {
        mChapterPercent = percent;
    }

    /**
     * 设置电池电量
     *
     * @param level
     */
    public void setBatteryLevel(int level) {
        mBatteryLevel = level;
    }

    /**
     * 设置显示尺寸
     *
     * @param width
     * @param height
     */
    public void setScreenSize(int width, int height) {
        mWidth = width;
        mHeight = height;

        // Paddings are not reread here, so they keep the values loaded in the constructor.
        mContentWidth = mWidth - mPaddingLeft - mPaddingRight;
    }


    /**
     * 设置显示模式
     *
     * @param mode
     */
    public void setMode(ReadSetting.ColorMode mode) {
        mColorMode = mode;
        // Only this helper's own paints are recolored here; the content paint gets its color in
        // drawPage.
        mBatteryPaint.setColor(mode.HAndfColor);
        mTextPaint.setColor(mode.HAndfColor);
    }

    /**
     * 获取显示模式
     *
     * @return
     */
    public ReadSetting.ColorMode getMode() {
        return mColorMode;
    }

    /**
     * 绘制背景
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        //绘制背景
        if (mColorMode == ReadSetting.ColorMode.SOFT && mRes != null) {
            // Only the SOFT mode, with resources present, stretches this drawable over the whole
            // page; every other mode, and a null drawable, fills the canvas with the mode's
            // BgColor.
            Drawable bgDrawable = mRes.getDrawable(R.drawable.default_content_bg);
            if (bgDrawable != null) {
                bgDrawable.setBounds(0, 0, mWidth, mHeight);
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(mColorMode.BgColor);
            }

        } else {
            canvas.drawColor(mColorMode.BgColor);
        }
    }

    /**
     * 绘制电池
     */
    private void drawBattery(Canvas canvas) {
        if (mBatteryFrame == null || mBatteryFrame.isRecycled()) {
            return;
        }
        // Places the frame so its bottom edge sits at the footer baseline that drawTime and
        // drawChapterPage also use: height minus footer padding minus text descent.
        int yBatteryTop = mHeight
                - Constants.PADDING_BOTTOM_OF_PAGE_FOOTER
                - mBatteryFrame.getHeight() - (int) mTextPaint.descent();

        int width;

        // mBatteryLevel is a percentage; 100 uses the full width directly, other levels scale it,
        // e.g. level 45 with a full width of 38 gives (int)(0.45 * 38) = 17 pixels.
        if (mBatteryLevel == 100) {
            width = mBatteryFullWidth;
        } else {
            width = (int) (((double) mBatteryLevel / 100d) * mBatteryFullWidth);
        }

        // The fill is inset 2 pixels from the left, top and bottom of the frame, and it is drawn
        // before the frame bitmap so the outline stays on top.
        float batteryContentLeft = mBatteryLeft + 2;
        int battertContentTop = yBatteryTop + 2;

        canvas.drawRect(batteryContentLeft, battertContentTop, mBatteryLeft + width,
                yBatteryTop + mBatteryFrame.getHeight() - 2, mBatteryPaint);

        canvas.drawBitmap(mBatteryFrame, mBatteryLeft, yBatteryTop, mBatteryPaint);
    }

    /**
     * 绘制时间
     */
    private void drawTime(Canvas canvas) {

        String time = mSimpleDataFormat.format(new Date());

        // The clock is drawn 20 dip to the right of the left padding, where the battery gauge
        // starts, on the shared footer baseline.
        canvas.drawText(time,
                mPaddingLeft + ResolutionUtil.dip2px(20),
                mHeight - Constants.PADDING_BOTTOM_OF_PAGE_FOOTER - mTextPaint.descent(), mTextPaint);
    }

    /**
     * 绘制章节位置百分比数值
     */
    private void drawChapterPage(Canvas canvas) {

        float chapterPage = mChapterPercent;
        // The value is printed as given, with no scaling, so 37.5 shows as 37.50%.
        String chapterPercent = String.format(Constants.CHAPTER_NUMBER_FORMAT, chapterPage);
        float witdh = mTextPaint.measureText(chapterPercent);

        // Right-aligned, so the text ends exactly at the right padding.
        canvas.drawText(chapterPercent, mWidth - witdh - mPaddingRight,
                mHeight - Constants.PADDING_BOTTOM_OF_PAGE_FOOTER - mTextPaint.descent(), mTextPaint);

    }

    /**
     * 绘制章节名
     *
     * @param canvas
     * @param maxWidht 章节名能够显示的最大宽度
     */
    private void drawChapterTitle(Canvas canvas, String chapterName, float maxWidht) {

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The header baseline is one full font height, descent minus ascent, plus the header top
        // padding.
        float fontHeight = fm.descent - fm.ascent;
        float width = mTextPaint.measureText(chapterName);

        if (width > maxWidht) {
            // breakText counts how many leading characters fit in maxWidht, and the ellipsis is
            // appended after them; drawHeader already reserved the ellipsis width, so the
            // shortened title still fits.
            int count = mTextPaint.breakText(chapterName, true, maxWidht, null);
            String showText = chapterName.substring(0, count) + Constants.ENGLISH_ELLIPSIS;
            canvas.drawText(showText, mPaddingLeft, fontHeight + Constants.PADDING_TOP_OF_PAGE_HEADER,
                    mTextPaint);
        } else {
            canvas.drawText(chapterName, mPaddingLeft, fontHeight + Constants.PADDING_TOP_OF_PAGE_HEADER,
                    mTextPaint);
        }
    }

    /**
     * 绘制页码数字
     *
     * @return 所绘制的页码数字宽度
     */
    private float drawPageNumber(Canvas canvas, int currentPage, int pageCount) {

        String pageNumber = String.format(Constants.PAGE_NUMBER_FORMAT,
                currentPage,
                pageCount);

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float fontHeight = fm.descent - fm.ascent;

        float pageNumberWidth = mTextPaint.measureText(pageNumber);

        canvas.drawText(pageNumber,
                mWidth - pageNumberWidth - mPaddingRight, // 右边距 = 内容区宽度 - 页码宽度
                fontHeight + Constants.PADDING_TOP_OF_PAGE_HEADER,
                mTextPaint);

        // Returned so drawHeader can shrink the space left for the title.
        return pageNumberWidth;
    }

    public void release() {
        // Nulling the field makes later drawBattery calls return early, and a second release call
        // does nothing.
        if (mBatteryFrame != null && !mBatteryFrame.isRecycled()) {
            mBatteryFrame.recycle();
            mBatteryFrame = null;
        }
    }

    /**
     * 绘制页面
     *
     * @param canvas
     * @param page
     */
    public void drawPage(Canvas canvas, ChapterPageFactory.Page page) {
        // Night theme overrides the stored color mode; because the choice is made on every draw, a
        // settings change shows on the next page drawn.
        if (ReadSetting.getInstance().isNightTheme()) {
            setMode(ReadSetting.ColorMode.NIGHT);
        } else {
            setMode(ReadSetting.getInstance().getColorMode());
        }

        //获取分页画笔
        Paint paint = mChapterPageFactory.getTextPaint();

        // The paint comes from ChapterPageFactory and is recolored in place, so the new color
        // stays on that shared paint after this call. The background is drawn first because every
        // later step draws over it.
        paint.setColor(mColorMode.TextColor);

        // 绘制背景
        drawBackground(canvas);
        // 绘制电池
        drawBattery(canvas);
        // 绘制时间
        drawTime(canvas);
        // 绘制章节百分比
        drawChapterPage(canvas);
        // 绘制页眉
        drawHeader(canvas, page);
        // 绘制页内容
        drawPageContent(canvas, paint, page);
    }

    /**
     * 绘制页头
     *
     * @param canvas
     * @param page
     *            : 页头包含章名和页码两部分
     */
    private void drawHeader(Canvas canvas, ChapterPageFactory.Page page) {

        // 获取页码所占的宽度
        float pageNumberWidth = drawPageNumber(canvas, page.index + 1,
                page.parent.getPageCount());

        // 章节名能展示的最大宽度
        float chapterMaxWidth = mContentWidth - pageNumberWidth
                - mTwoEnglishSpaceWidth - mEnglishEllipsisWidth;

        // page.index is zero-based and is shown plus one, so index 0 of 12 pages reads 1/12. The
        // page number is drawn first because its width limits the title: a content width of 1000,
        // a page number of 60, two spaces of 20 and an ellipsis of 30 leave 890 pixels.
        drawChapterTitle(canvas, page.parent.mTitle.toString(), chapterMaxWidth);
    }

    /**
     * 绘制页内容
     *
     * @param canvas
     * @param paint
     * @param page
     */
    private void drawPageContent(Canvas canvas, Paint paint, ChapterPageFactory.Page page) {
        // 要绘制的行
        ChapterPageFactory.Line[] lines = page.parent.mLines;
        // 要绘制的起始行 和结束行
        int startLineIndex = page.startLineIndex, endLineIndex = page.endLineIndex;
        CharSequence text = page.parent.mRawText;
        // The page covers a half-open range of the chapter's mLines, with endLineIndex excluded,
        // and every line holds start and end offsets into the one raw chapter text.
        for (int i = startLineIndex; i < endLineIndex; i++) {
            drawLine(canvas, paint, lines[i], text);
        }
    }

    /**
     * 绘制行
     *
     * @param canvas
     * @param paint
     * @param line
     * @param text
     */
    private void drawLine(Canvas canvas, Paint paint, ChapterPageFactory.Line line, CharSequence text) {
        // 行的起止字符在文中的位置
        int start = line.start, end = line.end;
        switch (line.type) {
            case PARAGRAPH_END:
                // Paragraph-end lines are drawn left-aligned without stretching, so a paragraph's
                // last line keeps normal spacing.
                canvas.drawText(text, start, end, mPaddingLeft, line.baseY
                        + mPaddingTop, paint);
                break;
            case TITLE_UNDER_LINE:
                // The stroke width is saved and restored because the same paint draws the
                // following lines.
                float oldStrokeWidth = paint.getStrokeWidth(); // 存储原来的画笔线宽
                // 这个地方还是要设置线宽的
                paint.setStrokeWidth(Constants.TITLE_UNDERLINE_STROKE_WIDTH);
                // The rule sits at the ascent height above the line's baseline and runs from the
                // left padding to the same distance from the right edge.
                canvas.drawLine(mPaddingLeft, line.baseY + mPaddingTop
                        + paint.ascent(), mWidth - mPaddingLeft, line.baseY
                        + mPaddingTop + paint.ascent(), paint);
                // 恢复原来的线宽
                paint.setStrokeWidth(oldStrokeWidth);
                break;
            // Title lines are drawn 1.2 times larger and fake-bold, then the size and bold flag
            // are reset so the following lines draw normally.
            case TITLE_LINE:
                // 存储原来的字体大小
                float oldTextSize = paint.getTextSize();
                // 将字体放大
                paint.setTextSize(oldTextSize * 1.2f);
                // 设置为粗体
                paint.setFakeBoldText(true);

                canvas.drawText(text, start, end, mPaddingLeft, line.baseY
                        + mPaddingTop, paint);
                // 文本又设置成原 来的字体与字体大小
                paint.setFakeBoldText(false);
                paint.setTextSize(oldTextSize);
                break;
            default: // 默认的就是正常的行了

                // 获取每个字占的宽度
                float widths[] = new float[end - start];
                paint.getTextWidths(text, start, end, widths);

                // Justifies a normal line: the gap between the content width and the summed glyph
                // widths is split evenly between characters. For example, 10 glyphs totalling 910
                // in a content width of 1000 give (1000 - 910) / 9 = 10 pixels of extra space
                // between glyphs.
                float sumWidth = 0.0f;
                for (float width : widths) {
                    sumWidth += width;
                }
                // 将两端对齐的间距均分
                float averageWidth = (mContentWidth - sumWidth) / (widths.length - 1);
                // 行的起始坐标为默认的边距
                float xPos = mPaddingLeft;
                // Characters are drawn one at a time so each can be shifted by the extra space;
                // widths starts at index 0, hence i - start.
                for (int i = start; i < end; i++) {
                    canvas.drawText(text, i, i + 1, xPos, line.baseY
                            + mPaddingTop, paint);
                    // 于是下个字的间距 = 当前要绘制字符的宽度 + 均分到两端的间距
                    xPos += widths[i - start] + averageWidth;
                }
                break;
        }
    }

}
