package com.qihoo.res;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * Resource ids of the video list, under the names its code uses.
 */
public class ResLayout {
    public static final int anthology_layout = R.layout.video_anthology_item;
}
