/*
 * Pairs the timed message fields with a string key and an integer osId, which the DAO keeps in the
 * key and os_id columns.
 */
package com.mirotra.dal.dao.entity;

import java.util.Calendar;

public class PendingNotification extends TimedEntity {
    private final String key;
    private final int osId;

    public PendingNotification(long id, String packageName, String title, String message, Calendar timestamp, int osId, String key) {
        super(id, packageName, title, message, timestamp);
        this.osId = osId;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getOsId() {
        return osId;
    }
}
