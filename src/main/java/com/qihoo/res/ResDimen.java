package com.qihoo.res;

import com.qihoo.haosou.subscribe.vertical.book.R;

/**
 * Resource ids of the video list, under the names its code uses.
 */
public class ResDimen {
    public static final int common_5dp = R.dimen.video_common_5dp;
}
