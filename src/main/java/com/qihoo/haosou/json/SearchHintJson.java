package com.qihoo.haosou.json;

/** Recommended word reply: {"result": {"key": word to search, "title": hint to show}}. */
public class SearchHintJson {
    private Result result;

    public static class Result {
        private String key;
        private String title;

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }
    }

    public Result getResult() {
        return result;
    }
}
