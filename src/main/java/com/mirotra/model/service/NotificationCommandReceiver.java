/*
 * Carries notification commands from anywhere in the app to the NotificationInterceptor service as
 * broadcasts. The static send methods build an intent for one fixed action, limited to this app's
 * package. Each intent holds a command code, the notification's package, id and key as needed, and
 * a PendingIntent created by the sender. register attaches a receiver for that action through the
 * interceptor. onReceive drops intents that lack a command code or whose PendingIntent was not
 * created by this app's package, then hands the command to the matching interceptor method.
 */
package com.mirotra.model.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class NotificationCommandReceiver extends BroadcastReceiver {
    /**
     * Codes start at 1 because onReceive reads a missing code as 0 and ignores it.
     */
    private static final int COMMAND_DISMISS_NOTIFICATION = 1;
    private static final int COMMAND_REMOVE_NOTIFICATION = 2;
    private static final int COMMAND_CLEAR_ALL = 3;
    private static final int COMMAND_REFRESH_STATE = 4;

    private static final String PARAM_COMMAND_ACTION = "command_action";
    private static final String PARAM_NOTIFICATION_ID = "notification_id";
    private static final String PARAM_NOTIFICATION_PACKAGE = "notification_package";
    private static final String PARAM_NOTIFICATION_KEY = "notification_key";
    private static final String PARAM_COMMAND_SENDER = "command_sender";

    private static final String NOTIFICATION_LISTENER_SERVICE_ACTION = "com.mirotra.model.NOTIFICATION_LISTENER_SERVICE_ACTION";
    private final NotificationInterceptor interceptor;

    public NotificationCommandReceiver(NotificationInterceptor interceptor) {
        super();
        this.interceptor = interceptor;
    }

    /**
     * Id -1 is the default for a missing extra, so such intents are dropped; package and key may
     * still be null when passed on.
     */
    private void dismissNotification(Intent intent) {
        int id = intent.getIntExtra(PARAM_NOTIFICATION_ID, -1);
        if (id == -1) {
            return;
        }

        String packageName = intent.getStringExtra(PARAM_NOTIFICATION_PACKAGE);
        String key = intent.getStringExtra(PARAM_NOTIFICATION_KEY);
        interceptor.dismissNotification(packageName, id, key);
    }

    private void clearAllNotifications() {
        interceptor.clearAllNotifications();
    }

    /**
     * Every outgoing command is built here, so each one carries the sender PendingIntent that
     * isSentByOwnPackage later checks.
     */
    private static Intent createCommandIntent(Context context) {
        Intent intent = new Intent(NOTIFICATION_LISTENER_SERVICE_ACTION);
        intent.setPackage(context.getPackageName());
        // FLAG_IMMUTABLE exists only from API 23 (M); older versions pass no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        intent.putExtra(PARAM_COMMAND_SENDER, PendingIntent.getBroadcast(context, 0, new Intent(), flags));
        return intent;
    }

    private static boolean isSentByOwnPackage(Context context, Intent intent) {
        PendingIntent sender = intent.getParcelableExtra(PARAM_COMMAND_SENDER);
        // getCreatorPackage reports the package that created the PendingIntent, so a command
        // passes only if that package equals the receiving app's own; a missing extra fails the
        // check.
        return sender != null && context.getPackageName().equals(sender.getCreatorPackage());
    }

    private void removeNotification(Intent intent) {
        int id = intent.getIntExtra(PARAM_NOTIFICATION_ID, -1);
        if (id == -1) {
            return;
        }

        String packageName = intent.getStringExtra(PARAM_NOTIFICATION_PACKAGE);
        interceptor.removeNotification(packageName, id);
    }

    /**
     * Registration goes through the interceptor, so commands reach it only for as long as that
     * registration lasts.
     */
    public static NotificationCommandReceiver register(NotificationInterceptor interceptor) {
        NotificationCommandReceiver receiver = new NotificationCommandReceiver(interceptor);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NOTIFICATION_LISTENER_SERVICE_ACTION);
        interceptor.registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * The receiver would drop id -1 anyway, so no broadcast is sent for it; a remove command
     * carries no key.
     */
    public static void sendRemoveBroadcast(Context context, String notificationPackageName, int id) {
        if (id == -1) {
            return;
        }

        Intent intent = createCommandIntent(context);
        intent.putExtra(PARAM_NOTIFICATION_PACKAGE, notificationPackageName);
        intent.putExtra(PARAM_NOTIFICATION_ID, id);
        intent.putExtra(PARAM_COMMAND_ACTION, COMMAND_REMOVE_NOTIFICATION);
        context.sendBroadcast(intent);
    }

    /**
     * Unlike sendRemoveBroadcast, this sends even for id -1, which dismissNotification on the
     * receiving side then ignores.
     */
    public static void sendDismissBroadcast(Context context, String notificationPackageName, int id, String key) {
        Intent intent = createCommandIntent(context);
        intent.putExtra(PARAM_NOTIFICATION_PACKAGE, notificationPackageName);
        intent.putExtra(PARAM_NOTIFICATION_ID, id);
        intent.putExtra(PARAM_NOTIFICATION_KEY, key);
        intent.putExtra(PARAM_COMMAND_ACTION, COMMAND_DISMISS_NOTIFICATION);
        context.sendBroadcast(intent);
    }

    public static void sendRefreshBroadcast(Context context) {
        Intent intent = createCommandIntent(context);
        intent.putExtra(PARAM_COMMAND_ACTION, COMMAND_REFRESH_STATE);
        context.sendBroadcast(intent);
    }

    private void refreshState() {
        interceptor.refreshState();
    }

    public static void sendClearAllBroadcast(Context context) {
        Intent intent = createCommandIntent(context);
        intent.putExtra(PARAM_COMMAND_ACTION, COMMAND_CLEAR_ALL);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents of this action that lack a command code stop here, before the sender check.
        int command = intent.getIntExtra(PARAM_COMMAND_ACTION, 0);
        if (command == 0) {
            return;
        }

        if (!isSentByOwnPackage(context, intent)) {
            return;
        }

        // Codes other than these four are ignored.
        if (command == COMMAND_DISMISS_NOTIFICATION) {
            dismissNotification(intent);
        } else if (command == COMMAND_REMOVE_NOTIFICATION) {
            removeNotification(intent);
        } else if (command == COMMAND_CLEAR_ALL) {
            clearAllNotifications();
        } else if (command == COMMAND_REFRESH_STATE) {
            refreshState();
        }
    }
}
