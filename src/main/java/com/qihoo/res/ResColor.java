package com.qihoo.res;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * Resource ids of the video list, under the names its code uses.
 */
public class ResColor {
    public static final int text_color_pressed = R.color.video_text_color_pressed;
    public static final int source_checked_color = R.color.video_source_checked_color;
}
