/*
 * Gives each table-backed DAO shared insert, find, update and delete operations, with subclasses
 * supplying only the mapping between an entity and a row through toValues and readEntity. Every
 * database call runs inside a synchronized block on the shared DatabaseHelper.lock, so calls from
 * different DAOs never overlap. Reads walk a cursor row by row into entities. An exception while
 * mapping is logged, not thrown.
 */
package com.mirotra.dal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.dal.dao.entity.BaseEntity;
import com.mirotra.model.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base DAO for a single table: subclasses map entities to and from ContentValues and cursors.
 */
public abstract class EntityDao<T extends BaseEntity> {

    protected DatabaseHelper database;

    protected String tableName;

    protected EntityDao(String tableName, DatabaseHelper database) {
        this.tableName = tableName;
        this.database = database;
    }

    public void deleteById(long id) {
        // The id is sent as a bound argument, turned into text by concatenation, e.g. 42 becomes
        // "42".
        deleteWhere("id = ?", new String[]{id + ""});
    }

    protected void deleteWhere(String where, String[] whereArgs) {
        synchronized (DatabaseHelper.lock) {
            database.getWritableDatabase().delete(tableName, where, whereArgs);
        }
    }

    /**
     * Returns null when no row has the id, and also when readEntity throws, because the exception
     * is only logged.
     */
    public T findById(long id) {
        synchronized (DatabaseHelper.lock) {
            Cursor c = database.getReadableDatabase().query(getTableName(), null, "id = ?", new String[]{id + ""}, null, null, null);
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

    public List<T> findAll() {
        return query(null, null, null, null, null, null);
    }

    /**
     * The arguments map one to one onto SQLiteDatabase.query, and all nulls read every row and
     * column. An empty table yields an empty list, never null.
     */
    protected List<T> query(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        synchronized (DatabaseHelper.lock) {
            ArrayList<T> list = new ArrayList<T>();
            Cursor c = database.getReadableDatabase().query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy);
            try {
                if (c.moveToFirst()) {
                    do {
                        T item = readEntity(c);
                        list.add(item);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                // If readEntity fails partway, the returned list keeps the entities read before
                // the failure.
                Logger.logException(e);
            }
            c.close();
            return list;
        }
    }

    protected long readId(Cursor c) {
        return readLong(c, "id");
    }

    /**
     * The column must be among the queried columns. A caller passing a narrower columns array to
     * query must include every column readEntity reads.
     */
    protected long readLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndex(column));
    }

    protected int readInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    String readString(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    protected abstract T readEntity(Cursor c);

    protected abstract ContentValues toValues(T entity);

    protected String getTableName() {
        return tableName;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert, since insert reports errors
     * that way instead of throwing.
     */
    protected long insertValues(ContentValues values) {
        synchronized (DatabaseHelper.lock) {
            return database.getWritableDatabase().insert(tableName, null, values);
        }
    }

    public long insert(T t) {
        ContentValues values = toValues(t);
        return insertValues(values);
    }

    /**
     * Overwrites the columns from toValues on the row with the given id. The entity's own id plays
     * no part, and nothing changes when no row has that id.
     */
    public void update(long id, T t) {
        synchronized (DatabaseHelper.lock) {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = toValues(t);
            db.update(getTableName(), values, "id = ?", new String[]{id + ""});
        }
    }
}
