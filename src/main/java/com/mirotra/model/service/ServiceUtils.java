/*
 * Checks on and restarts the notification listener service. isServiceEnabled needs both
 * notification access and a NotificationInterceptor found among the ActivityManager's running
 * services. ensureRunning restarts the service when either is missing, and a restart disables and
 * then re-enables the service's component. isMiuiDevice stands apart and scans the installed apps.
 */
package com.mirotra.model.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mirotra.model.util.Logger;
import com.mirotra.view.apps.PackageQuery;
import com.mirotra.view.main.NotificationPermissionHelper;

import java.util.List;

public class ServiceUtils {
    // MIUI is detected by any installed package under com.miui.
    public static boolean isMiuiDevice(Context context) {
        PackageQuery query = new PackageQuery(context);
        List<ApplicationInfo> installedApps = query.getInstalledApps();

        for (ApplicationInfo app :  installedApps) {
            final String pName = app.packageName;
            if (pName != null && pName.startsWith("com.miui.")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service, so no cap hides a match; matching
            // is by the full class name.
            for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    Logger.logMessage("Service is running");
                    return true;
                }
            }
            Logger.logMessage("Service not running");
            return false;
        }
        // A missing ActivityManager counts as not running, so ensureRunning then restarts the
        // service.
        Logger.logMessage("Can't get ActivityManager");
        return false;
    }

    public static boolean isServiceEnabled(Context context) {
        // Access is checked first, so the running-services query runs only when access is granted.
        return NotificationPermissionHelper.isNotificationAccessEnabled(context) && isServiceRunning(context, NotificationInterceptor.class);
    }

    public static void ensureRunning(Context context) {
        if (isServiceEnabled(context)) {
            // access is granted and the service is already running
            return;
        }
        restartService(context);
    }

    private static void toggleComponent(Context context) {
        PackageManager manager = context.getPackageManager();
        // DONT_KILL_APP keeps the app's process alive through each change, and enabling last
        // leaves the component enabled.
        manager.setComponentEnabledSetting(new ComponentName(context, NotificationInterceptor.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        manager.setComponentEnabledSetting(new ComponentName(context, NotificationInterceptor.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void restartService(Context context) {
        Logger.logCaller();
        toggleComponent(context);
    }
}
