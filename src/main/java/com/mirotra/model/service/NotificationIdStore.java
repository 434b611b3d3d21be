package com.mirotra.model.service;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.mirotra.model.prefs.BasePreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationIdStore extends BasePreferences {
    private Map<Integer, Long> historyIds;

    public NotificationIdStore(Context context) {
        super(context);
        // The map is loaded once; later changes are kept in memory and written back in full on
        // every put or remove.
        historyIds = loadIds();
    }

    private Map<Integer, Long> loadIds() {
        String ids = getString2("notification_ids", "");
        Map<Integer, Long> result = new HashMap<>();
        try {
            // The stored form is a JSON object mapping the id as a decimal string to the history
            // entry id. Unparseable text leaves the map empty.
            JSONObject jsonObject = new JSONObject(ids);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(Integer.valueOf(key), jsonObject.getLong(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void saveIds() {
        JSONObject json = new JSONObject();
        for (Map.Entry<Integer, Long> entry : historyIds.entrySet()) {
            try {
                json.put(entry.getKey().toString(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        putString("notification_ids", json.toString());
    }

    /**
     * This inverts the map. Ids sharing the same history id collapse into one entry, and which
     * id survives is unspecified.
     */
    public Map<Long, Integer> getOsIdsByHistoryId() {
        Map<Long, Integer> result = new HashMap<>();
        for (Map.Entry<Integer, Long> entry : historyIds.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

    /**
     * The latest history id per OS id wins; entries are keyed by id alone, not by package.
     */
    public void putNotification(StatusBarNotification notification, long historyId) {
        Integer id = notification.getId();
        historyIds.put(id, historyId);
        saveIds();
    }

    public void removeNotificationId(StatusBarNotification notification) {
        historyIds.remove(notification.getId());
        saveIds();
    }
}
