package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalratec.ReaderApplication;

import java.util.Map;

/**
 * Names of the user's bookshelf folders (areas above 3), kept in the "areas" preferences as name to area.
 */
public class SourceManager {
    private static final int FIRST_USER_AREA = 4;
    private static final int MAX_NAME_LENGTH = 10;

    private static SourceManager sInstance = null;
    private SharedPreferences prefs;

    public static synchronized SourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new SourceManager();
        }
        return sInstance;
    }

    private SourceManager() {
        prefs = ReaderApplication.getAppContext().getSharedPreferences("areas", Context.MODE_PRIVATE);
    }

    /**
     * @return the area of the folder, or -1 when none has this name
     */
    public synchronized int findArea(String name) {
        return prefs.getInt(name, -1);
    }

    /**
     * @return the new area, -1 when the name exists, -2 when it is too long
     */
    public synchronized int addArea(String name) {
        if (findArea(name) >= 0) {
            return -1;
        }
        if (name.length() > MAX_NAME_LENGTH) {
            return -2;
        }
        int area = FIRST_USER_AREA;
        for (Object value : prefs.getAll().values()) {
            area = Math.max(area, (Integer) value + 1);
        }
        putAreaName(name, area);
        return area;
    }

    public synchronized void putAreaName(String name, int area) {
        prefs.edit().putInt(name, area).commit();
    }

    public synchronized String getAreaName(int area) {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue().equals(area)) {
                return entry.getKey();
            }
        }
        return "";
    }
}
