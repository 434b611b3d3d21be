/*
 * Holds one scheduled dismissal: the due time is the creation time plus the delay, and fireIfDue
 * dismisses the notification through the interceptor once that time is near.
 */
package com.mirotra.model.service;

import java.util.Calendar;

public class PendingNotification {
    private long dueTime;
    private com.mirotra.dal.dao.entity.PendingNotification notification;

    public PendingNotification(String packageName, int id, String key, long delay) {
        Calendar c = Calendar.getInstance();
        dueTime = c.getTimeInMillis() + delay;
        notification = new com.mirotra.dal.dao.entity.PendingNotification(id, packageName, "", "", c, id, key);
    }

    public boolean fireIfDue(long currentTimeInMillis, NotificationInterceptor interceptor) {
        // Fires up to 5 seconds early: with a delay of 10000 ms set at time t, it fires for any
        // current time from t + 5000 on.
        if (currentTimeInMillis < dueTime - 5000) {
            return false;
        }

        interceptor.dismissNotification(notification.getPackageName(), notification.getOsId(), notification.getKey());
        return true;
    }

    public long getDueTime() {
        return dueTime;
    }
}
