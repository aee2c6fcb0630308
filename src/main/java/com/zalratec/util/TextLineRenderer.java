/*
 * Draws a laid-out page of text with justified lines, styled title lines and an underline under a
 * chosen range of lines, and maps a position back to a line index. Each drawPage resets the
 * recorded baselines and the base line index, and drawLine appends each drawn line's baseline to
 * lineOffsets. offsetOf reads those baselines, so it reflects the page drawn last. drawRange sets
 * the highlighted range, which stays in effect for later drawPage calls until drawRange changes
 * it.
 */
package com.zalratec.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 文本绘制用的控件.
 * <p/>
 * 能够实现可视内容的跟踪显示.
 */
public class TextLineRenderer extends PageRenderer {
    /**
     * Inclusive line-index range to underline; drawRange clamps it to the page.
     */
    private int visibleStart = 0;
    private int visibleEnd = 0;
    /**
     * Baseline y of each line drawn since the last drawPage, in drawing order; offsetOf
     * binary-searches it.
     */
    private ArrayList<Integer> lineOffsets = new ArrayList<Integer>();
    /**
     * Index of the page's first line, added to the list position in offsetOf.
     */
    private int baseOffset = 0;
    /**
     * Height in pixels of the highlight underline, one dp.
     */
    private int underlineThickness = 0;

    /**
     * 构造函数.
     * <p/>
     * 创建一个文本画
     *
     * @param context 实现界面需要的上下文环境
     */
    public TextLineRenderer(Context context) {
        super(context);
        underlineThickness = TaskUtils.dpToPx(1.0F);
    }

    @Override
    public void drawPage(Canvas canvas, PageLayouter.Page page) {
        lineOffsets.clear();
        baseOffset = page.startLine;
        super.drawPage(canvas, page);
    }

    /**
     * 设置需要绘制的页面和高亮范围.
     *
     * @param canvas 绘制用的画布.
     * @param page   页面信息
     * @param start  开始位置
     * @param end    结束位置
     */
    public void drawRange(Canvas canvas, PageLayouter.Page page, int start, int end) {
        visibleStart = start;
        visibleEnd = end;
        if (visibleStart < page.startLine)
            visibleStart = page.startLine;
        if (visibleEnd > page.endLine)
            visibleEnd = page.endLine;
        drawPage(canvas, page);
    }

    /**
     * 计算制定位置的偏移.
     *
     * @param position 需要偏移的位置
     * @return 类型的变量, 表示返回的偏移所在位置的值
     */
    public int offsetOf(int position) {
        int result = 0;
        if (lineOffsets == null || lineOffsets.size() == 0) {
            result = baseOffset;
        } else {
            // With no baselines, the page's first line is returned. An exact hit at index i gives
            // i - 1, but at least 0, plus baseOffset. A miss with insertion point p gives
            // baseOffset + p - 1, or baseOffset when p is 0. With baselines [100, 150, 200],
            // position 170 has p = 2 and idx = -3, so the result is baseOffset + 1. Position 150
            // is an exact hit at index 1, so the result is baseOffset.
            int idx = Arrays.binarySearch(lineOffsets.toArray(), position);
            if (idx >= 0) {
                result = idx - 1 >= 0 ? idx - 1 : 0;
                result += baseOffset;
            } else {
                result = idx + 2;
                result = baseOffset - (result <= 0 ? result : 0);
            }
        }
        return result;
    }

    @Override
    protected void drawLine(Canvas canvas, Paint paint, PageLayouter.Line line, CharSequence text) {
        final int start = line.startOffset;
        final int end = line.endOffset;
        // This baseline, recorded for offsetOf, is the line top plus the top padding plus the
        // line's ascent.
        final int baseLine = line.top + paddingTop + line.ascent;

        lineOffsets.add(baseLine);
        // Highlighting depends only on the line index, not on the characters in the line.
        boolean hilighted = line.lineIndex >= visibleStart && line.lineIndex <= visibleEnd;
        switch (line.type) {
            case TITLE_UNDER_LINE: {
                float tmpSize = paint.getStrokeWidth();
                float strokeWidth = 4;
                paint.setStrokeWidth(strokeWidth);
                // Draws a 4 px rule across the text area at the line top shifted up by the paint's
                // negative ascent. The previous stroke width is restored so later lines are
                // unaffected.
                canvas.drawLine(paddingLeft, line.top + paddingTop + paint.ascent(), viewWidth - paddingLeft, line.top + paddingTop + paint.ascent(), paint);
                paint.setStrokeWidth(tmpSize);
                break;
            }
            case TITLE_LINE: {
                float tmpSize = paint.getTextSize();
                // Title text is drawn 1.2 times larger and fake bold. Both settings are restored
                // afterwards because the same paint draws the following lines.
                paint.setTextSize(tmpSize * 1.2f);
                paint.setFakeBoldText(true);
                canvas.drawText(text, start, end, paddingLeft, line.top + paddingTop, paint);
                // changeSourceY is set only while it is 0, from the first title drawn, at 55
                // percent of that title's top-edge y.
                if (changeSourceY == 0) {
                    changeSourceY = (line.top + paddingTop + paint.ascent()) * 0.55f;
                }
                paint.setFakeBoldText(false);
                paint.setTextSize(tmpSize);
                break;
            }
            case PARAGRAPH_END: {
                // The last line of a paragraph is drawn with natural spacing, not justified.
                canvas.drawText(text, start, end, paddingLeft, line.top + paddingTop, paint);
                break;
            }
            default: {
                float[] widths = new float[end - start];
                paint.getTextWidths(text, start, end, widths);
                float totalSize = 0;
                for (float width : widths)
                    totalSize += width;
                // Justifies the line by spreading the leftover width over the n - 1 gaps:
                // lineWidth 300 and 10 characters totalling 282 give dx = 18 / 9 = 2. With one
                // character the divisor is 0, but that character is drawn at paddingLeft before dx
                // is used.
                float dx = (lineWidth - totalSize) / (widths.length - 1);
                float x = paddingLeft;
                for (int i = start; i < end; i++) {
                    canvas.drawText(text, i, i + 1, x, line.top + paddingTop, paint);
                    x += widths[i - start] + dx;
                }
                break;
            }
        }

        // The underline runs lineWidth from paddingLeft and is one underlineThickness tall, with
        // its bottom at the line's descent. It is drawn with the current paint, and title
        // underline rows get none.
        if (hilighted && line.type != PageLayouter.LineType.TITLE_UNDER_LINE)
            canvas.drawRect(paddingLeft, line.top + paddingTop + line.descent - underlineThickness, lineWidth + paddingLeft, line.top + paddingTop + line.descent, paint);
    }
}
