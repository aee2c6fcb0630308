package com.qihoo.haosou.utils;

import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou.subscribe.vertical.book.R;

public class HintTextUtil {

    /** The search box hint for a page type's name. */
    public static String getHint(String pageName) {
        return QihooApplication.getInstance().getString(R.string.msearch_search_hint, pageName);
    }
}
