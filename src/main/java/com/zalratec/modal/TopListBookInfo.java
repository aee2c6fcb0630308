/*
 * Fills a ranking-list book entry from JSON, adding collect, pv and future counts to the shared
 * book metadata.
 */
package com.zalratec.modal;

import org.json.JSONException;
import org.json.JSONObject;

public class TopListBookInfo extends Book.BookMeta {

    private static final long serialVersionUID = 8625209880731585221L;
    public int collect; // 收藏数
    public int pvnum;   // pv数量
    public int future;

    @Override
    public void loadJson(JSONObject item) throws JSONException {
        id = item.getString("id");
        name = item.getString("name");
        author = item.getString("author");
        description = item.getString("desc");
        classify = item.getString("classify");
        cover = item.getString("cover");
        status = item.getInt("status");
        chn = item.getInt("nch");
        if (item.has("uptime"))
            updatetime = item.getInt("uptime");
        if (item.has("newest_title")) {
            lastChapter = item.getString("newest_title");
        }
        if (item.has("collect")) {
            collect = item.getInt("collect");
        }
        if (item.has("pvnum")) {
            pvnum = item.getInt("pvnum");
        }
        if (item.has("future")){
            future = item.getInt("future");
        }
    }
}
