package com.qihoo.haosou.skin.theme.attrs;

import com.qihoo.haosou.subscribe.vertical.book.R;

/** The theme attributes the browser screens read by position from the day or night theme. */
public class ThemeAttrs {
    public static final int[] nightTheme = R.styleable.HaosouTheme;
}
