/*
 * Maps pending notifications to the pending_notification table, adding the os_id and key columns
 * to the shared key and timestamp columns. toValues and readEntity handle the same columns, so the
 * fields written here are the ones read back.
 */
package com.mirotra.dal.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.dal.dao.entity.PendingNotification;

public class PendingNotificationDao extends TimedEntityDao<PendingNotification> {

    public PendingNotificationDao(DatabaseHelper database) {
        super("pending_notification", database);
    }

    @Override
    protected ContentValues toValues(PendingNotification entity) {
        ContentValues values = super.putTimedValues(entity);
        values.put("os_id", entity.getOsId());
        values.put("key", entity.getKey());
        return values;
    }

    @Override
    protected PendingNotification readEntity(Cursor c) {
        return new PendingNotification(
                readId(c),
                readPackage(c),
                readTitle(c),
                readMessage(c),
                readCalendar(c),
                readInt(c, "os_id"),
                readString(c, "key"));
    }
}
