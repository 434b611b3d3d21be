/*
 * Extends the keyed DAO with a timestamp column stored as epoch milliseconds and read back as a
 * Calendar. Subclasses build rows with putTimedValues and can list rows in time order or fetch the
 * newest row for a package.
 */
package com.mirotra.dal.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.dal.dao.entity.TimedEntity;
import com.mirotra.model.util.Logger;

import java.util.Calendar;
import java.util.List;

/**
 * DAO for keyed entities that also carry a timestamp.
 */
public abstract class TimedEntityDao<T extends TimedEntity> extends KeyedEntityDao<T> {

    protected TimedEntityDao(String tableName, DatabaseHelper database) {
        super(tableName, database);
    }

    protected ContentValues putTimedValues(T entity) {
        ContentValues values = super.putKeyFields(entity);
        values.put("timestamp", entity.getTimestamp().getTimeInMillis());
        return values;
    }

    protected List<T> queryOrdered(String selection, String[] selectionArgs, String groupBy, String having, SortOrder order) {
        // Ascending appends nothing because SQL sorts ascending by default; Descending produces
        // "timestamp desc".
        return query(null, selection, selectionArgs, groupBy, having, "timestamp" + (order == SortOrder.Descending ? " desc" : ""));
    }

    public T findLatest(String packageName) {
        synchronized (DatabaseHelper.lock) {
            // Sorting newest first with a limit of "1" fetches only the latest row. The result is
            // null when the package has no rows or mapping fails.
            Cursor c = database.getReadableDatabase().query(getTableName(), null, "package = ?", new String[]{packageName + ""}, null, null, "timestamp desc", "1");
            T item = null;
            try {
                if (c.moveToFirst()) {
                    item = readEntity(c);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            c.close();
            return item;
        }
    }

    public enum SortOrder {Ascending, Descending}

    protected Calendar readCalendar(Cursor c) {
        return TimedEntity.toCalendar(readLong(c, "timestamp"));
    }
}
