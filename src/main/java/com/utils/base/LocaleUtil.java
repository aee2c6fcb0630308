package com.utils.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app in simplified Chinese, whatever the device language, so texts and formats match.
 */
public class LocaleUtil {

    private static LocaleUtil sInstance;
    private final Context mContext;
    private Locale mLocale;

    private LocaleUtil(Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized LocaleUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocaleUtil(context);
        }
        return sInstance;
    }

    public void init() {
        mLocale = Locale.SIMPLIFIED_CHINESE;
        Locale.setDefault(mLocale);
    }

    public void applyLocale() {
        if (mLocale == null) {
            init();
        }
        Resources res = mContext.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(mLocale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
