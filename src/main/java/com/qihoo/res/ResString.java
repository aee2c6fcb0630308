package com.qihoo.res;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * Resource ids of the video list, under the names its code uses.
 */
public class ResString {
    public static final int playCurrentIndexString = R.string.video_play_current_index;
}
