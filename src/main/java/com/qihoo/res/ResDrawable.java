package com.qihoo.res;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * Resource ids of the video list, under the names its code uses.
 */
public class ResDrawable {
    public static final int antholoy_background_selector = R.drawable.video_anthology_background;
    public static final int text_hightlighted_color_selector = R.drawable.video_anthology_text_highlighted;
}
