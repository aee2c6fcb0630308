/*
 * Parses a recommendation response into a list of suggested books, keeping only entries that have
 * both a name and an id. loadFromData checks the top-level errno and the nested err_code before
 * reading the recc array, and replaces the list once that array is found non-empty; the accessors
 * then read that list.
 */
package com.zalratec.modal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestBooks {
    public static class SuggestBook {
        protected String mName = null;
        protected String mId = null;
        protected String mAuthor = null;
        protected String mDesc = null;
        protected String mCover = null;
        protected String mClazz = null;
        /**
         * -1 means no status was given; getStatus treats it like any other value that is not 0.
         */
        protected int mStatus = -1;

        public SuggestBook(){
        }


        /**
         * Copies the display fields from a ranking entry so it can be shown like a recommended
         * book.
         */
        public SuggestBook(TopListBookInfo info){
            mName = info.name;
            mId = info.id;
            mAuthor = info.author;
            mDesc = info.description;
            mCover = info.cover;
            mClazz = info.classify;
            mStatus = info.status;
        }

        public String getName()   { return mName; }
        public String getId()     { return mId; }
        public String getAuthor() { return mAuthor; }
        public String getDesc()   { return mDesc; }
        public String getCover()  { return mCover; }
        public String getClazz()  { return mClazz;}
        /**
         * Returns the first label only for status 0; every other value, including the default -1,
         * gets the second label.
         */
        public String getStatus() {return mStatus == 0 ? "已完结" : "连载中";}

        public boolean isValid()  { return mName != null && !mName.isEmpty() && mId != null && !mId.isEmpty(); }
    }

    private ArrayList<SuggestBook>  mBooks = null;

    public boolean loadFromData(String data) {
        try {
            JSONObject object = new JSONObject(data);
            // errno is read as a string, so a numeric 0 and a string "0" both pass, while a
            // missing key gives an empty string and fails.
            if (!object.optString("errno").equals("0")) {
                return false;
            }

            JSONObject dataObj = object.optJSONObject("data");
            // A missing err_code counts as success.
            if (dataObj == null || dataObj.optInt("err_code", 0) != 0) return false;

            JSONArray recc = dataObj.optJSONArray("recc");
            if (recc == null || recc.length() == 0) return false;

            mBooks = new ArrayList<SuggestBook>(recc.length());
            for (int i = 0; i < recc.length(); ++i) {
                // getJSONObject throws if an element is not an object, which ends the whole parse
                // with false.
                JSONObject obj = recc.getJSONObject(i);
                SuggestBook book = new SuggestBook();
                // optString returns an empty string for a missing key, never null, so isValid
                // also rejects an empty name or bid.
                book.mName   = obj.optString("name");
                book.mId     = obj.optString("bid");
                book.mClazz  = obj.optString("classify");
                book.mCover  = obj.optString("cover");
                book.mDesc   = obj.optString("desc");
                book.mStatus = obj.optInt("status", -1);
                if (book.isValid()) {
                    mBooks.add(book);
                }
            }
            // True only if at least one entry passed isValid; if every entry was dropped the
            // result is false, yet the earlier list has already been replaced.
            if (mBooks.size() > 0) return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getSize() {
        return mBooks == null ? 0 : mBooks.size();
    }

    public SuggestBook get(int index) {
        return mBooks.get(index);
    }

    public List<SuggestBook> getBookList() {
        return mBooks;
    }
}
