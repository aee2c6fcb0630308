/*
 * Reads and writes the read-record table through the DAO of the shared DataBaseHelper. Every shelf
 * query goes through shelfWhere, so counting and listing use the same conditions. Adding a book
 * enforces a 500-book cap across all areas. Deleting only flags the row, while removeRecord and
 * clearRecords drop rows for good. SQLExceptions from the query builders are logged and turned
 * into 0 or an empty list.
 */
package com.zalratec.database;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zalratec.ReaderApplication;
import com.zalratec.control.UserManager;
import com.zalratec.modal.DBReadRecord;
import com.utils.log.Log.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries on the ReadRecord table. Shelf records have mRecordType 1 and mDeleteFlag 0; area -1
 * means every area. includeSecret true leaves the private books out, as the shelf passes
 * ConfigManager.isSecretHidden().
 */
public class ReadRecordDao {

    /**
     * The cap counts the shelf books of every area together, secret ones included.
     */
    private static final int MAX_SHELF_BOOKS = 500;

    private final RuntimeExceptionDao<DBReadRecord, String> mDao;

    public ReadRecordDao() {
        // Takes the helper instance that OpenHelperManager shares, so every ReadRecordDao works on
        // the same helper.
        mDao = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class).getReadRecordDao();
    }

    /**
     * The conditions are set on the builder's own Where, so callers can ignore the return value
     * and query qb directly. For example, area 2 with includeSecret true asks for mRecordType 1,
     * mDeleteFlag 0, area 2 and secret false.
     */
    private Where<DBReadRecord, String> shelfWhere(QueryBuilder<DBReadRecord, String> qb, int area, boolean includeSecret)
            throws SQLException {
        Where<DBReadRecord, String> where = qb.where().eq("mRecordType", 1).and().eq("mDeleteFlag", 0);
        if (area >= 0) {
            where.and().eq("area", area);
        }
        if (includeSecret) {
            where.and().eq("secret", false);
        }
        return where;
    }

    public int countByArea(int area) {
        try {
            QueryBuilder<DBReadRecord, String> qb = mDao.queryBuilder();
            shelfWhere(qb, area, false);
            // Runs a COUNT with the shelf conditions instead of loading the rows.
            return (int) qb.countOf();
        } catch (SQLException e) {
            LogUtils.exception("ReadRecordDao", e);
            return 0;
        }
    }

    /**
     * True when the book is on the shelf.
     */
    public boolean exists(String bkey) {
        DBReadRecord record = findRecord(bkey);
        // A deleted or non-shelf record still has its row, so finding the row alone is not enough.
        return record != null && record.isOnBookshelf();
    }

    public DBReadRecord findRecord(String bkey) {
        // A null key returns null without touching the database.
        return bkey == null ? null : mDao.queryForId(bkey);
    }

    /**
     * The record of the book, created (not on the shelf) when it has none yet.
     */
    public DBReadRecord getRecord(String bkey) {
        DBReadRecord record = findRecord(bkey);
        if (record == null && bkey != null) {
            record = new DBReadRecord(bkey);
            // The new row is written at once, so the later update in tryAddRecord finds it.
            mDao.create(record);
        }
        return record;
    }

    public List<DBReadRecord> getAllRecords() {
        return mDao.queryForAll();
    }

    public List<DBReadRecord> listRecords(int area, boolean includeSecret) {
        // Passing -1 for start and count turns paging off in the private overload, which then
        // returns every matching row.
        return listRecordsInRange(area, -1, -1, includeSecret);
    }

    public List<DBReadRecord> listRecordsByArea(int area) {
        // includeSecret is false here, so secret books are listed too.
        return listRecords(area, false);
    }

    public List<DBReadRecord> listRecordsForShelf(int area, boolean includeSecret) {
        return listRecords(area, includeSecret);
    }

    /**
     * The read records: every book's record, on the shelf or not, newest read first.
     */
    public List<DBReadRecord> listRecordsInRange(int start, int count, boolean includeSecret) {
        try {
            QueryBuilder<DBReadRecord, String> qb = mDao.queryBuilder();
            // No shelf conditions apply here, only the secret filter, so deleted and non-shelf
            // records are listed as well.
            if (includeSecret) {
                qb.where().eq("secret", false);
            }
            return qb.orderBy("readTimestamp", false).offset((long) start).limit((long) count).query();
        } catch (SQLException e) {
            LogUtils.exception("ReadRecordDao", e);
            return new ArrayList<DBReadRecord>();
        }
    }

    private List<DBReadRecord> listRecordsInRange(int area, int start, int count, boolean includeSecret) {
        try {
            QueryBuilder<DBReadRecord, String> qb = mDao.queryBuilder();
            shelfWhere(qb, area, includeSecret);
            qb.orderBy("readTimestamp", false);
            // Paging applies only when both values are set; start 0 with count 20 gives the 20
            // most recently read records.
            if (start >= 0 && count > 0) {
                qb.offset((long) start).limit((long) count);
            }
            return qb.query();
        } catch (SQLException e) {
            LogUtils.exception("ReadRecordDao", e);
            return new ArrayList<DBReadRecord>();
        }
    }

    /**
     * Puts the book on the shelf in the area; false when the shelf is full.
     */
    public boolean tryAddRecord(String bkey, int area) {
        DBReadRecord record = getRecord(bkey);
        // A book already on the shelf passes even when the shelf is full, so it can still be moved
        // between areas; countByArea(-1) counts all areas.
        if (!record.isOnBookshelf() && countByArea(-1) >= MAX_SHELF_BOOKS) {
            return false;
        }
        record.setRecordType(1);
        // Clears any earlier deletion along with its user key, so a deleted book comes back to the
        // shelf.
        record.setDeleteFlag(0, "");
        record.setBookshelfArea(area);
        // Stores seconds cut to an int; 5,500 ms gives 5.
        record.setReadTimestamp((int) (System.currentTimeMillis() / 1000));
        mDao.update(record);
        return true;
    }

    public boolean tryAddRecordWithMeta(String bkey, String name, int area, int readMode) {
        if (!tryAddRecord(bkey, area)) {
            return false;
        }
        // Reads the row again after tryAddRecord's update, then writes the name and read mode in a
        // second update.
        DBReadRecord record = findRecord(bkey);
        record.setName(name);
        record.setReadMode(readMode);
        mDao.update(record);
        return true;
    }

    /**
     * Marks the record deleted by the current user, so that a later sync does not bring it back.
     */
    public void deleteRecord(String bkey) {
        DBReadRecord record = findRecord(bkey);
        if (record != null) {
            record.setDeleteFlag(1, UserManager.getInstance().getUserKey());
            // The row stays with flag 1, so shelfWhere leaves it out but findRecord still returns
            // it.
            record.resetCacheInfoAndSave();
        }
    }

    public void removeRecord(DBReadRecord record) {
        // Removes the row itself, unlike deleteRecord.
        mDao.delete(record);
    }

    public void clearRecords() {
        try {
            // A delete builder with no where clause removes every row.
            mDao.deleteBuilder().delete();
        } catch (SQLException e) {
            LogUtils.exception("ReadRecordDao", e);
        }
    }
}
