/*
 * Stores typed values in SharedPreferences and keeps a string set as one string, with each element
 * followed by a semicolon. put dispatches on the value's runtime type and commits. putSet only
 * builds and stages the joined string, and getStringSet splits it back into elements.
 */
package com.zalratec.utils;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesUtils {
    /**
     * An element that contains this separator comes back as several elements.
     */
    final static String regularEx = ";";

    /**
     * 取得保存在SharedPreferences中的HashSet
     *
     * @param pref     SharedPreferences本身
     * @param tag      想要取得数据的 TAG
     * @param defValue 默认值
     * @return 返回取得的HashSet
     */
    public static Set<String> getStringSet(SharedPreferences pref,
                                           String tag, Set<String> defValue) {
        String TempStr = "";

        try {
            TempStr = pref.getString(tag, "");
        } catch (RuntimeException e) {
            // This message means a real set is stored under the key, so the entry is removed. On
            // any exception the default is returned unchanged.
            if (e.getMessage().equals("java.util.HashSet cannot be cast to java.lang.String")) {
                pref.edit().remove(tag).commit();
            }
            return defValue;
        }

        // An empty or missing string returns defValue as passed, which may be null.
        if (TempStr.length() != 0) {
            String[] node = TempStr.split(regularEx);

            // Elements are added into the caller's own defValue set, which is then returned; empty
            // pieces are skipped, so a;b; yields a and b.
            if (defValue == null)
                defValue = new HashSet<>();

            for (String aNode : node) {
                if (aNode.length() != 0) {
                    defValue.add(aNode);
                }
            }

        }

        return defValue;
    }

    /**
     * SharedPreferences保存数据
     *
     * @param preferences 保存数据的SharedPreferences本身
     * @param tag         This is保存对应数据的 TAG
     * @param data        This is保存的数据对象本身
     * @return 保存是否成功
     */
    public static boolean put(SharedPreferences.Editor preferences, String tag, Object data) {
        boolean Result = false;

        // 判断指针有效性
        if (preferences == null || tag == null || data == null) {
            return false;
        }

        // Any type not listed, such as Double, leaves result false and writes nothing.
        if (data instanceof Boolean) {
            preferences.putBoolean(tag, (Boolean) data).commit();
            Result = true;
        } else if (data instanceof Integer) {
            preferences.putInt(tag, (Integer) data).commit();
            Result = true;
        } else if (data instanceof Long) {
            preferences.putLong(tag, (Long) data).commit();
            Result = true;
        } else if (data instanceof Float) {
            preferences.putFloat(tag, (Float) data).commit();
            Result = true;
        } else if (data instanceof String) {
            preferences.putString(tag, (String) data).commit();
            Result = true;
        } else if (data instanceof Set<?>) {
            // putSet does not commit, so the commit happens here.
            putSet(preferences, tag, (Set<?>) data);
            preferences.commit();
            Result = true;
        }

        return Result;

    }

    /**
     * 以 HashSet 的形式保存数据
     *
     * @param PreferCfg 需要保存的SharedPreferences
     * @param tag       保存对应的 TAG
     * @param CollData  保存的 Collection
     * @return 保存是否成功
     */
    public static boolean putSet(SharedPreferences.Editor PreferCfg, String tag, Set<?> CollData) {
        String Temp = "";
        if ((PreferCfg == null) || (tag == null)) {
            return false;
        }

        // 传入值出现空指针
        if (CollData == null) {
            return false;
        }

        // 遍历Set容器，保存容器数据
        for (Object CollObj : CollData.toArray()) {
            // Each element is written with toString plus the separator, in the set's iteration
            // order, so a set of a and b gives a;b;.
            Temp += CollObj.toString() + regularEx;
        }

        // 以 String 形式保存数据
        PreferCfg.putString(tag, Temp);

        return true;

    }
}
