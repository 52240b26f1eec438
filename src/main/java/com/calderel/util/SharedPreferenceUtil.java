package com.calderel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * One preferences file. Strings, Integers, Longs, Booleans and Floats are stored as they are;
 * any other value is stored as JSON and read back as the class of the default given.
 */
public class SharedPreferenceUtil {
    private static final String PROMPT_RATE_FILE_NAME = "PromptRate";
    private static final String PROMPT_RATE = "prompt_rate";
    private static final String PROMPT_RATE_CHANCE_COUNT = "prompt_rate_chance_count";

    private Context mContext;
    private String mFileName;
    private SharedPreferences mSharedPreferences;

    public SharedPreferenceUtil(Context context, String fileName) {
        mContext = context;
        mFileName = fileName;
        mSharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public void putData(String key, Object value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, new Gson().toJson(value));
        }
        editor.commit();
    }

    // The result has the type of defaultValue; a missing key gives defaultValue.
    @SuppressWarnings("unchecked")
    public <T> T getData(String key, T defaultValue) {
        if (defaultValue instanceof String) {
            return (T) mSharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(mSharedPreferences.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(mSharedPreferences.getLong(key, (Long) defaultValue));
        } else if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(mSharedPreferences.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(mSharedPreferences.getFloat(key, (Float) defaultValue));
        }
        String json = mSharedPreferences.getString(key, null);
        if (json == null) {
            return defaultValue;
        }
        return (T) new Gson().fromJson(json, defaultValue.getClass());
    }

    public boolean removeData(String key) {
        return mSharedPreferences.edit().remove(key).commit();
    }

    // Empties the file, so other holders of it see no stale values, then deletes it.
    public boolean deleteSharedPreference() {
        mSharedPreferences.edit().clear().commit();
        return mContext.deleteSharedPreferences(mFileName);
    }

    // Whether the rate prompt is still on; true until switched off.
    public static boolean getPromptRate(Context context) {
        return new SharedPreferenceUtil(context, PROMPT_RATE_FILE_NAME).getData(PROMPT_RATE, true);
    }

    public static void setPromptRate(Context context, boolean promptRate) {
        new SharedPreferenceUtil(context, PROMPT_RATE_FILE_NAME).putData(PROMPT_RATE, promptRate);
    }

    // Starts at 1, so the n-th counted resume reads n.
    public static int getPromptRateChanceCount(Context context) {
        return new SharedPreferenceUtil(context, PROMPT_RATE_FILE_NAME).getData(PROMPT_RATE_CHANCE_COUNT, 1);
    }

    public static void setPromptRateChanceCount(Context context, int count) {
        new SharedPreferenceUtil(context, PROMPT_RATE_FILE_NAME).putData(PROMPT_RATE_CHANCE_COUNT, count);
    }
}
