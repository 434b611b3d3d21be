package com.mirotra.view.main;

import android.content.Intent;

/**
 * Reads the link that MessageNotification puts into the intent it opens.
 */
public class IntentUrlReader {
    static final String EXTRA_URL = "url";

    public static String readUrl(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_URL);
    }
}
