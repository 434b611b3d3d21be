/*
 * Gives subclasses and callers in this package lazy access to the shared DatabaseHelper singleton,
 * caching it on the first getHelper call.
 */
package com.mirotra.dal;

import android.content.Context;

public class DatabaseProvider {

    private final Context context;
    private DatabaseHelper helper;

    public DatabaseProvider(Context context) {
        this.context = context;
    }

    protected DatabaseHelper getHelper() {
        if (helper == null)
            helper = DatabaseHelper.getInstance(context);

        return helper;
    }
}
