/*
 * Base for the Robolectric tests. Before each test, resetAppState closes and clears the
 * DatabaseHelper singleton, revokes billing, makes AsyncTasks run inline and grants notification
 * access. The helpers then act as the user and the system would: they start the activity and the
 * service, post notifications through the shadow service, install apps with launcher entries, lay
 * out a list to reach a row, pick items from a row's popup menu and press dialog buttons. Most
 * helpers end with idle, so work queued on the main looper has run before the test checks
 * anything.
 */
package com.mirotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.dal.NotificationRepository;
import com.mirotra.model.service.NotificationInterceptor;
import com.mirotra.stubs.StoreBilling;
import com.mirotra.view.main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;

/**
 * Shared set-up: a fresh database and billing stand-in for every test (Robolectric keeps the
 * app's statics across tests), AsyncTasks run at once, and notifications posted to the service as
 * Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Package names for the apps that post notifications and own rules; installApp gives them the
     * labels the tests expect.
     */
    protected static final String MAIL = "com.example.mail";
    protected static final String SHOP = "com.example.shop";

    protected Application app;

    /**
     * A new repository on every call, over the current Application.
     */
    protected NotificationRepository repository() {
        return new NotificationRepository(app);
    }

    @Before
    public void resetAppState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static field named instance is read and cleared by reflection. The old helper is
        // closed first, so its database connection is not left open when
        // DatabaseHelper.getInstance is next called.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseHelper old = (DatabaseHelper) instance.get(null);
        if (old != null) {
            old.close();
        }
        instance.set(null, null);
        StoreBilling.revokeAll();
        System.setProperty("message.server", "http://localhost:1/message");
        // Every AsyncTask now runs on the calling thread as soon as it is executed, so its work is
        // done before the test's next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Access is granted by default; tests that need it missing call
        // setNotificationAccess(false).
        setNotificationAccess(true);
    }

    /**
     * What the user grants in the system's notification-access list.
     */
    protected void setNotificationAccess(boolean granted) {
        // Writes the secure setting that lists the enabled notification listeners. It holds the
        // service's flattened component name when access is granted and an empty string when it is
        // not.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(app, NotificationInterceptor.class).flattenToString() : "");
    }

    protected static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * parent must be a View or a Dialog, because anything else fails the cast. The view found must
     * be a TextView.
     */
    protected static String text(Object parent, int viewId) {
        View view = parent instanceof View ? ((View) parent).findViewById(viewId) : ((android.app.Dialog) parent).findViewById(viewId);
        return ((TextView) view).getText().toString();
    }

    protected static void idle() {
        // Runs every task queued on the main looper that is due now; delayed tasks are left for
        // later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected NotificationInterceptor startService() {
        // Only create() is called on the service; idle then runs anything its onCreate posted.
        NotificationInterceptor service = Robolectric.buildService(NotificationInterceptor.class).create().get();
        idle();
        return service;
    }

    protected static ShadowNotificationListenerService shadowService(NotificationInterceptor service) {
        // The shadow lets tests add notifications to the service's active list.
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
        // addActiveNotification returns the notification's key. Reading the StatusBarNotification
        // back from getActiveNotifications gives the object that is then handed to
        // onNotificationPosted.
        String key = shadowService(service).addActiveNotification(packageName, id, notification);
        StatusBarNotification posted = active(service, key);
        service.onNotificationPosted(posted);
        idle();
        return posted;
    }

    protected StatusBarNotification post(NotificationInterceptor service, String packageName, int id, String title, String text) {
        return post(service, packageName, id, title, text, false);
    }

    /**
     * Linear search by key that returns null once the notification is no longer active; the tests
     * use this to see that a notification was cancelled.
     */
    protected static StatusBarNotification active(NotificationInterceptor service, String key) {
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                return sbn;
            }
        }
        return null;
    }

    /**
     * An installed app with a launcher activity, as the package manager reports it.
     */
    protected void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label that label lookups return, such as "Mail" for MAIL.
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        // Adds an activity named after the package plus ".Main" with a MAIN/LAUNCHER intent
        // filter, so queries for launchable activities find the package.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    protected static View row(RecyclerView list, int position) {
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at a fixed 480 by 4000 pixels first. A position whose row does not fit in that
        // height has no holder, and getting itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens the row's menu and picks the item, as a user taps them.
     */
    protected static void chooseRowMenu(RecyclerView list, int position, int menuItemId) {
        // Clicking the row's popupMenu view shows its PopupMenu, which the shadow records as the
        // latest one.
        row(list, position).findViewById(com.notic.R.id.popupMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Runs the menu item's handler as a tap would; flags 0 asks for no special behaviour.
        popup.getMenu().performIdentifierAction(menuItemId, 0);
        idle();
    }

    protected static AlertDialog latestDialog() {
        // Returns null when no dialog has been shown, and the cast fails if the latest dialog is
        // not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(AlertDialog dialog, int button) {
        // idle makes sure work posted by the button's handler has run before the caller checks
        // anything.
        dialog.getButton(button).performClick();
        idle();
    }
}
