/*
 * Keeps counters, run state, page type and import state in the private preferences file.
 * getCalendar and putCalendar store Calendar values as epoch-millisecond longs, and
 * RatePreferences uses them for its offer date.
 */
package com.mirotra.model.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirotra.model.PageType;
import com.mirotra.model.importing.ImportChecker;

import java.util.Calendar;

public class TrackingPreferences extends BasePreferences {
    public TrackingPreferences(Context context) {
        super(context);
    }

    private void incrementCounter(String key) {
        // A missing key counts as 0, so the first increment stores 1.
        int total = getInt2(key, 0) + 1;
        putInt(key, total);
    }

    //------- Getters  ------------------------------

    public int getBlockedCount() {
        return getInt2("blocked", 0);
    }

    Calendar getCalendar(String key, Calendar defVal) {
        SharedPreferences prefs = getPreferences();
        // With no preferences, the caller's own Calendar instance is returned.
        if (prefs == null)
            return defVal;

        // The default is passed as millis, so a missing key yields a new Calendar with the same
        // time as defVal.
        long millis = prefs.getLong(key, defVal.getTimeInMillis());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public long getLastRunTime() {
        // -1 means no run has been recorded. Once updateLastRun has stored a time, this getter
        // also clears first_run as a side effect.
        long millis = getLong2("last_run", -1);
        if (millis != -1)
            if (isFirstRun())
                putBoolean("first_run", false);
        return millis;
    }

    public PageType getPageType() {
        // Defaults to Allow. An unknown stored name makes valueOf throw IllegalArgumentException.
        String typeName = getString2("page_type", PageType.Allow.name());
        return PageType.valueOf(typeName);
    }

    public int getTotalCount() {
        return getInt2("total", 0);
    }


    public void incrementBlocked() {
        incrementCounter("blocked");
    }

    public void incrementTotal() {
        incrementCounter("total");
    }

    //-------- Checks --------------------------

    public boolean isEnabled() {
        return getBoolean2("is_enabled", true);
    }

    public boolean isFirstRun() {
        return getBoolean2("first_run", true);
    }

    public boolean shouldImport() {
        // Outside debug mode this returns false and leaves did_import untouched.
        if (FeatureFlags.isDebug() == false)
            return false;

        if (new ImportChecker(context).isImportAllowed()) {
            boolean done = getBoolean2("did_import", false);
            return done == false;
        }
        // When import is not allowed, it is marked as done, so later calls with import allowed
        // still return false.
        markImported();
        return false;
    }

    //------ Setters -----------------------------------

    public void markImported() {
        putBoolean("did_import", true);
    }

    public void setEnabled(boolean isEnabled) {
        putBoolean("is_enabled", isEnabled);
    }

    public void setPageType(PageType pageType) {
        putString("page_type", pageType.name());
    }

    public void updateLastRun() {
        putLong("last_run", System.currentTimeMillis());
    }

    void putCalendar(String key, Calendar calendar) {
        long millis = calendar.getTimeInMillis();
        putLong(key, millis);
    }
}
