package com.mirotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.model.service.NotificationInterceptor;
import com.mirotra.stubs.StoreBilling;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Shared set-up: a fresh database and billing stand-in for every test (Robolectric keeps the
 * app's statics across tests), AsyncTasks run at once, and notifications posted to the service as
 * Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetAppState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseHelper old = (DatabaseHelper) instance.get(null);
        if (old != null) {
            old.close();
        }
        instance.set(null, null);
        StoreBilling.revokeAll();
        System.setProperty("message.server", "http://localhost:1/message");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected NotificationInterceptor startService() {
        NotificationInterceptor service = Robolectric.buildService(NotificationInterceptor.class).create().get();
        idle();
        return service;
    }

    protected static ShadowNotificationListenerService shadowService(NotificationInterceptor service) {
        return Shadow.extract(service);
    }

    /**
     * Makes the notification active in the service, then hands it to onNotificationPosted.
     */
    protected StatusBarNotification post(NotificationInterceptor service, String packageName, int id, String title, String text, boolean ongoing) {
        Notification notification = new Notification.Builder(app, "test")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
        String key = shadowService(service).addActiveNotification(packageName, id, notification);
        StatusBarNotification posted = active(service, key);
        service.onNotificationPosted(posted);
        idle();
        return posted;
    }

    protected StatusBarNotification post(NotificationInterceptor service, String packageName, int id, String title, String text) {
        return post(service, packageName, id, title, text, false);
    }

    protected static StatusBarNotification active(NotificationInterceptor service, String key) {
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                return sbn;
            }
        }
        return null;
    }
}
