/*
 * Sends chapter start and end reports without waiting for a result. Each method hands
 * TaskUtils.runAsync a Runnable that GETs the REPORT_CHAPTER URL, built from type 1 for start or 2
 * for end plus bookId, chapterId and source. getQuietly drops the response and turns any failure
 * into null, so the caller never learns the outcome.
 */
package com.zalratec.util;

import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

public class ChapterReporter {

    public static void reportChapterStart(String bookId, String chapterId, String source) {
        TaskUtils.runAsync(new Runnable(){
            @Override
            public void run() {
                HttpUtils.getQuietly(UrlConfigManager.getInstance().formatEncodedUrl("REPORT_CHAPTER", 1, bookId, chapterId, source));
            }
        });
    }

    public static void reportChapterEnd(String bookId, String chapterId, String source) {
        TaskUtils.runAsync(new Runnable(){
            @Override
            public void run() {
                HttpUtils.getQuietly(UrlConfigManager.getInstance().formatEncodedUrl("REPORT_CHAPTER", 2, bookId, chapterId, source));
            }
        });
    }
}
