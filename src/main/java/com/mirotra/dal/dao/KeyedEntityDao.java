/*
 * Adds lookups by the package, title and message columns that every message-based table shares,
 * plus a helper that fills those three columns. Subclasses start their toValues from putKeyFields
 * and then add their own columns, so inserts and updates always write the key fields.
 */
package com.mirotra.dal.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.dal.dao.entity.MessageEntity;

import java.util.List;

/**
 * DAO for entities keyed by package, title and message.
 */
public abstract class KeyedEntityDao<T extends MessageEntity> extends EntityDao<T> {

    KeyedEntityDao(String tableName, DatabaseHelper database) {
        super(tableName, database);
    }

    ContentValues putKeyFields(T entity) {
        ContentValues values = new ContentValues();
        values.put("package", entity.getPackageName());
        values.put("title", entity.getTitle());
        values.put("message", entity.getMessage());
        return values;
    }

    public List<T> findByPackage(String packageName) {
        return query(null, "package = ?", new String[]{packageName}, null, null, null);
    }

    public List<T> findByPackageTitleMessage(String packageName, String title, String message) {
        // All three columns must match exactly. Rows written through putKeyFields hold an empty
        // string, not null, for a missing title or message, so searches for such rows pass "".
        return query(null, "package = ? AND title = ?  AND message = ?", new String[]{packageName, title, message}, null, null, null);
    }

    protected String readPackage(Cursor c) {
        return readString(c, "package");
    }

    protected String readMessage(Cursor c) {
        return readString(c, "message");
    }

    protected String readTitle(Cursor c) {
        return readString(c, "title");
    }
}
