/*
 * Checks in the background for a remote message for this app. The constructor captures the package
 * name, version code and device language, and doInBackground fetches with them through
 * MessageClient. On success, and while the interceptor is still alive, onPostExecute records the
 * check and schedules the next one. When the message contains '!', it splits the message into
 * title and body and posts it as a notification. isReady tells the caller whether a check is due.
 */
package com.mirotra.model.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.mirotra.model.remote.MessageCheckPrefs;
import com.mirotra.model.remote.MessageClient;
import com.mirotra.model.util.Logger;
import com.mirotra.view.main.MessageNotification;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class NotificationSyncTask extends AsyncTask<Void, Void, Boolean> {
    private int appVersionCode;
    private final String packageName;
    private final String language;
    private final MessageClient messageClient;
    private MessageCheckPrefs checkPrefs;
    /**
     * Held weakly so a pending task does not keep the service alive; onPostExecute does nothing
     * once the service is gone.
     */
    private WeakReference<NotificationInterceptor> interceptorRef;

    NotificationSyncTask(NotificationInterceptor interceptor) {
        interceptorRef = new WeakReference<>(interceptor);
        packageName = interceptor.getPackageName();
        loadVersionCode(interceptor);
        messageClient = new MessageClient();
        language = Locale.getDefault().getLanguage();
        this.checkPrefs = new MessageCheckPrefs(interceptor);
    }

    private void loadVersionCode(Context context) {
        try {
            // If the lookup fails, the version code stays 0 and is sent as 0.
            appVersionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }
    }

    private void showNotification(Context context, String title, String message, String link) {
        Notification notification = MessageNotification.create(context, title, message, link);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // A fixed id of 0 makes each new message replace the previous one.
            notificationManager.notify(0, notification);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            messageClient.fetch(appVersionCode, language, packageName);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    boolean isReady() {
        return checkPrefs.isCheckDue();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success == Boolean.FALSE) {
            return;
        }
        NotificationInterceptor interceptor = interceptorRef.get();
        if (interceptor == null) {
            return;
        }

        checkPrefs.markChecked();
        checkPrefs.scheduleNextCheck();

        String msg = messageClient.getMessage();
        if (!msg.contains("!")) {
            return;
        }

        checkPrefs.markMessageShown();
        // the title ends at the first '!' or '.'
        int delimiter = msg.indexOf('!');
        int dot = msg.indexOf('.');
        if (dot != -1) {
            delimiter = Math.min(delimiter, dot);
        }
        showNotification(interceptor, msg.substring(0, delimiter + 1), msg.substring(delimiter + 1), messageClient.getLink());
    }
}
