package com.mirotra.model.remote;

import android.content.Context;

import com.mirotra.model.prefs.BasePreferences;

/**
 * When the message server is asked next: a day after a check, a week after a shown message.
 */
public class MessageCheckPrefs extends BasePreferences {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public MessageCheckPrefs(Context context) {
        super(context);
    }

    public boolean isCheckDue() {
        return System.currentTimeMillis() >= getLong2("message_next_check", 0);
    }

    public void markChecked() {
        putLong("message_last_check", System.currentTimeMillis());
    }

    public void scheduleNextCheck() {
        putLong("message_next_check", System.currentTimeMillis() + DAY_MILLIS);
    }

    public void markMessageShown() {
        putLong("message_next_check", System.currentTimeMillis() + 7 * DAY_MILLIS);
    }
}
