package com.zalratec.util;

import android.content.SharedPreferences;

import com.zalratec.utils.SharedPreferencesUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferencesUtils (put, getStringSet) plus staged values and maps stored as JSON.
 */
public class PrefsHelper extends SharedPreferencesUtils {

	/**
	 * Stages a value on the editor without committing; false for a null key or value or an
	 * unsupported type.
	 */
	public static boolean putValue(SharedPreferences.Editor editor, String key, Object value) {
		if (editor == null || key == null || value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Set<?>) {
			return putSet(editor, key, (Set<?>) value);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Stores a map (values such as strings, numbers or JSONObjects) as one JSON string and commits.
	 */
	public static boolean putObject(SharedPreferences.Editor editor, String key, Map value) {
		return editor.putString(key, new JSONObject(value).toString()).commit();
	}

	/**
	 * Fills defValue, in stored order, with the map that putObject stored; unchanged when there is
	 * none or it cannot be read.
	 */
	public static Object getObject(SharedPreferences prefs, String key, Map defValue) {
		String data = prefs.getString(key, null);
		if (data == null) {
			return defValue;
		}
		try {
			JSONObject json = new JSONObject(data);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				defValue.put(name, json.get(name));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defValue;
	}
}
