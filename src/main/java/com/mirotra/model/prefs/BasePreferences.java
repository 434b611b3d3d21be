/*
 * Base class for the preference wrappers. Every typed getter and put helper goes through
 * getPreferences(), which defaults to the app-private "PREFS_PRIVATE" file and which subclasses
 * may redirect. Each put opens its own editor and commits it, so each call persists one key before
 * returning.
 */
package com.mirotra.model.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BasePreferences {
    protected final Context context;

    protected BasePreferences(Context context) {
        this.context = context;
    }

    protected boolean getBoolean2(String key, boolean defVal) {
        return getPreferences().getBoolean(key, defVal);
    }

    protected SharedPreferences.Editor edit2() {
        return getPreferences().edit();
    }

    protected int getInt2(String key, int defVal) {
        return getPreferences().getInt(key, defVal);
    }

    /**
     * A missing key returns defVal, "14" returns 14 and an empty string returns 0. Text that is
     * not a number throws NumberFormatException.
     */
    int getIntFromString(String key, int defVal) {
        String res = getString2(key, defVal + "");
        if (res.length() == 0)
            return 0;
        return Integer.parseInt(res);
    }

    protected long getLong2(String key, long defVal) {
        return getPreferences().getLong(key, defVal);
    }

    protected SharedPreferences getPreferences() {
        return getSharedPreferences2();
    }

    protected final SharedPreferences getSharedPreferences2() {
        // Uses the application context, so the file does not depend on which context was passed
        // in.
        return context.getApplicationContext().getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
    }

    protected String getString2(String key, String defVal) {
        return getPreferences().getString(key, defVal);
    }

    protected void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = edit2();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    protected void putInt(String key, int value) {
        SharedPreferences.Editor editor = edit2();
        editor.putInt(key, value);
        editor.commit();
    }

    protected void putLong(String key, long value) {
        SharedPreferences.Editor editor = edit2();
        editor.putLong(key, value);
        editor.commit();
    }

    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = edit2();
        editor.putString(key, value);
        editor.commit();
    }
}
