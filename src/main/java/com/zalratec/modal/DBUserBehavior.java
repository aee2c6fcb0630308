/*
 * Keeps, for each book, whether the user liked it, as one ORMLite row keyed by the book id.
 * setIsLiked only changes memory, while updateIsLiked also calls save. save writes the row with
 * createOrUpdate and releases the shared helper in finally.
 */
package com.zalratec.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalratec.ReaderApplication;
import com.zalratec.database.DataBaseHelper;

/**
 * What the user did with a book (table UserBehavior): whether he liked it.
 */
@DatabaseTable(tableName = "UserBehavior")
public class DBUserBehavior {

    @DatabaseField(id = true)
    String mBookId = "";
    @DatabaseField
    boolean mIsLiked;

    /**
     * No-argument constructor that ORMLite uses when reading rows.
     */
    DBUserBehavior() {
    }

    public DBUserBehavior(String bookId) {
        mBookId = bookId;
    }

    public boolean isLiked() {
        return mIsLiked;
    }

    public void setIsLiked(boolean liked) {
        mIsLiked = liked;
    }

    public void updateIsLiked(boolean liked) {
        mIsLiked = liked;
        save();
    }

    public void save() {
        DataBaseHelper helper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
        try {
            helper.getUserBehaviorDao().createOrUpdate(this);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
