/*
 * Exposes the rule and history tables for reading through a content provider, limited to a fixed
 * set of other apps. query logs the request, checks the calling package and maps the URI path to a
 * table name. It then runs the caller's projection, selection and sort order on the shared
 * database. insert, delete, update and getType all throw.
 */
package com.mirotra.dal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mirotra.model.util.Logger;

public class ExportContentProvider extends ContentProvider {

    /**
     * Codes returned by uriMatcher, which query turns into table names.
     */
    private static final int NOTIFICATION_RULE_URI_KEY = 1;
    private static final int HISTORY_URI_KEY = 2;

    private static final Uri notificationRulesUri = Uri.parse("content://com.notic.export/notification_rule");
    private static final Uri historyUri = Uri.parse("content://com.notic.export/history");

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.notic.export", "notification_rule", NOTIFICATION_RULE_URI_KEY);
        uriMatcher.addURI("com.notic.export", "history", HISTORY_URI_KEY);
    }


    /**
     * Accepts only the two listed package names. It refuses this app's own package, a null caller
     * and a missing context.
     */
    private boolean isCallerAllowed(String callingPackage) {
        if (callingPackage == null)
            return false;

        Context context = getContext();
        if (context == null || context.getPackageName().equals(callingPackage))
            return false;

        return callingPackage.equals("com.notic") || callingPackage.equals("com.notic.pro");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Logger.logCaller();
        Logger.logMessage(uri.toString());

        // May be null, which isCallerAllowed refuses.
        String callingPackage = getCallingPackage();

        Logger.logMessage((callingPackage != null) ? callingPackage : "Calling package is null");

        // A refused caller gets a null cursor rather than an exception, which ContentImporter
        // treats as nothing to import.
        if (!isCallerAllowed(callingPackage))
            return null;


        String table = null;

        // Any URI other than the two registered paths leaves table null and yields a null cursor.
        switch(uriMatcher.match(uri)) {
            case NOTIFICATION_RULE_URI_KEY:
                table = "notification_rule";
                break;
            case HISTORY_URI_KEY:
                table = "history";
                break;
        }

        if (table == null)
            return null;

        Logger.logMessage(table);

        // Reads through the same singleton helper the app uses. The caller's selection and
        // arguments go to SQLite as given, and no grouping or having clause is applied.
        SQLiteDatabase db = new DatabaseProvider(getContext()).getHelper().getReadableDatabase();
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
