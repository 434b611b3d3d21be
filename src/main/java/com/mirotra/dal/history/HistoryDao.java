/*
 * Stores notification history rows in the "history" table through the inherited timed-entity DAO,
 * which provides the column readers and the delete and ordered-query helpers used here. Rows are
 * rebuilt from cursor columns by readEntity and written back through putTimedValues. Callers can
 * delete by package, by age or everything. They can read either one summary per package or a
 * single package's entries newest first. The summary query runs while holding DatabaseHelper.lock.
 */
package com.mirotra.dal.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.dal.dao.TimedEntityDao;
import com.mirotra.dal.dao.entity.HistoryEntry;
import com.mirotra.dal.dao.entity.TimedEntity;
import com.mirotra.model.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryDao extends TimedEntityDao<HistoryEntry> {
    public HistoryDao(DatabaseHelper database) {
        super("history", database);
    }

    public void deleteByPackage(String packageName) {
        deleteWhere("package = ?", new String[]{packageName});
    }

    public void deleteOlderThan(Calendar calendar) {
        // The comparison is strict and uses epoch milliseconds, so a row whose timestamp equals
        // the cutoff is kept.
        deleteWhere("timestamp < ?", new String[]{Long.toString(calendar.getTimeInMillis())});
    }

    @Override
    public HistoryEntry readEntity(Cursor cursor) {
        return new HistoryEntry(readId(cursor), readPackage(cursor), readTitle(cursor), readMessage(cursor), readCalendar(cursor));
    }

    @Override
    protected ContentValues toValues(HistoryEntry entity) {
        return putTimedValues(entity);
    }

    /**
     * Groups rows by package into one item that holds the newest timestamp and the row count, with
     * the most recently active package first. For example, rows for one package at 10, 20 and 30
     * become one item with time 30 and count 3.
     */
    public List<HistoryItem> getPackageSummaries() {
        List<HistoryItem> items = new ArrayList<>();
        SQLiteDatabase db;
        synchronized (DatabaseHelper.lock) {
            db = database.getReadableDatabase();
            Cursor c = db.query(getTableName(), new String[]{"package", "max(timestamp)", "count(id)"}, null, null, "package", null,"max(timestamp) desc",null);
            try {
                if (c.moveToFirst()) {
                    do {
                        String packageName = readPackage(c);
                        int count = readInt(c, "count(id)");
                        long lastTimestamp = readLong(c, "max(timestamp)");
                        Calendar lastTime = TimedEntity.toCalendar(lastTimestamp);

                        items.add(new HistoryItem(packageName, lastTime, count));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            c.close();
        }

        return items;
    }

    public List<HistoryEntry> getEntriesForPackage(String packageName) {
        return queryOrdered("package = ?", new String[] {packageName},  null, null, TimedEntityDao.SortOrder.Descending);
    }

    public void deleteAll(){
        // Passes no filter, so the delete is not limited to any package or age.
        deleteWhere(null, null);
    }
}
