/*
 * Remembers recently snoozed notifications so that a repeat within a time window can be
 * recognized. Entries of key, title, message and timestamp live in a list guarded by snoozeLock.
 * At construction the list is loaded from the "snoozed_cache" string in the "PREFS_TMP"
 * preferences file, with expired entries dropped. snoozeNotification prunes the list and either
 * refreshes a matching entry or adds a new one, and save writes the list back as a JSON array.
 * Changes stay in memory until save is called.
 */
package com.mirotra.model.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirotra.model.prefs.BasePreferences;
import com.mirotra.model.prefs.FeatureFlags;
import com.mirotra.model.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnoozeStore extends BasePreferences {
    static class SnoozedEntry {
        String key, title, message;
        long timestamp;

        SnoozedEntry(String key, String title, String message, long timestamp) {
            super();
            this.key = key;
            this.timestamp = timestamp;
            this.title = title;
            this.message = message;
        }
    }

    private final Object snoozeLock = new Object();
    private List<SnoozedEntry> snoozed;

    SnoozeStore(Context context) {
        super(context);
        synchronized (snoozeLock) {
            snoozed = loadSnoozed();
        }
    }

    /**
     * An entry stays while its timestamp lies within the flag timeout plus 2 minutes of now; with
     * a 5 minute timeout, an entry 6 minutes old is kept and one 8 minutes old is dropped. Empty
     * or null input gives a new empty list.
     */
    private List<SnoozedEntry> filterExpired(List<SnoozedEntry> entries) {
        List<SnoozedEntry> stillSnoozed = new ArrayList<SnoozedEntry>();
        if (entries == null || entries.size() == 0) {
            return stillSnoozed;
        }
        long minValidTimestamp = System.currentTimeMillis() - (FeatureFlags.getTimeoutMillis() + 2 * 60 * 1000L);
        try {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).timestamp >= minValidTimestamp) {
                    stillSnoozed.add(entries.get(i));
                }
            }
        } catch (NullPointerException ex) {
            Logger.logException(ex);
        }
        return stillSnoozed;
    }

    private List<SnoozedEntry> parseEntries(String json) {
        List<SnoozedEntry> result = new ArrayList<>();
        // Parsing stops at the first malformed element, and the entries parsed before it are kept.
        try {
            final JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject snoozedEntry = array.getJSONObject(i);
                String key = snoozedEntry.getString("k");
                String title = snoozedEntry.getString("t");
                String message = snoozedEntry.getString("m");
                long timestamp = snoozedEntry.getLong("ts");
                result.add(new SnoozedEntry(key, title, message, timestamp));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private List<SnoozedEntry> loadSnoozed() {
        String json = getString2("snoozed_cache", "");
        // With no stored value, an empty list is returned without parsing.
        if (json.length() == 0) {
            return new ArrayList<SnoozedEntry>();
        }

        return filterExpired(parseEntries(json));
    }

    private SharedPreferences getPrefs() {
        return context.getApplicationContext().getSharedPreferences("PREFS_TMP", Context.MODE_PRIVATE);
    }

    private String serialize(List<SnoozedEntry> stillSnoozed) {
        JSONArray array = new JSONArray();
        for (SnoozedEntry entry: stillSnoozed) {
            JSONObject object = new JSONObject();
            try {
                object.put("k", entry.key);
                object.put("t", entry.title);
                object.put("m", entry.message);
                object.put("ts", entry.timestamp);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * Replaces the base preferences with the "PREFS_TMP" file, opened from the application
     * context.
     */
    @Override
    protected SharedPreferences getPreferences() {
        return getPrefs();
    }

    void save() {
        synchronized (snoozeLock) {
            putString("snoozed_cache", serialize(snoozed));
        }
    }

    /**
     * Returns true only when an entry with the same key, title and message is already within the
     * window, and then restarts that entry's timestamp; otherwise it adds the entry and returns
     * false. Example: snoozing the same notification twice within the window gives false, then
     * true.
     */
    boolean snoozeNotification(String key, String title, String message) {
        boolean result = false;
        Logger.logMessage("k: " + key + ", t: " + title + ", msg: " + message);
        synchronized (snoozeLock) {
            // Pruning first keeps expired entries from matching.
            snoozed = filterExpired(snoozed);
            Logger.logMessage(serialize(snoozed));
            boolean found = false;
            for (SnoozedEntry entry : snoozed) {
                if (entry.key.equals(key) &&
                        entry.title.equals(title) &&
                        entry.message.equals(message)) {
                    result = true;
                    found = true;
                    entry.timestamp = System.currentTimeMillis();
                    break;
                }

            }

            if (!found) {
                Logger.logMessage("Not found");
                result = false;
                snoozed.add(new SnoozedEntry(key, title, message, System.currentTimeMillis()));
            }
        }
        return result;
    }
}
