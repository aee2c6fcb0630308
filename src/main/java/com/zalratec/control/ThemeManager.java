/*
 * Turns the night-theme setting from ReadSetting into a day or night theme value and then into the
 * matching style resource id, with a singleton that holds no state of its own.
 */
package com.zalratec.control;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.setting.ReadSetting;

public class ThemeManager {
    public enum ThemeType {
        ThemeDay,
        ThemeNight
    }

    private static ThemeManager instance = null;

    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private ThemeManager() {}

    public ThemeType getCurrentTheme() {
        return ReadSetting.getInstance().isNightTheme() ? ThemeType.ThemeNight : ThemeType.ThemeDay;
    }

    public int getCurrentThemeResId() {
        return getThemeResId(getCurrentTheme());
    }

    /**
     * Any value other than ThemeNight falls back to the day style, the same value the variable
     * starts with.
     */
    public int getThemeResId(final ThemeType themeType) {
        int themeId = R.style.DayDefaultTheme;

        switch (themeType) {
            case ThemeNight:
                themeId = R.style.NightDefaultTheme;
                break;
            case ThemeDay:
            default:
                themeId = R.style.DayDefaultTheme;
                break;
        }
        return themeId;
    }
}
