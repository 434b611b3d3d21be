/*
 * Static switches. The six flag getters each return a private static field set at initialisation,
 * and this class has no setter for them. The OS checks compare SDK_INT with Oreo, and the timeout
 * is chosen by device manufacturer.
 */
package com.mirotra.model.prefs;

import android.os.Build;

public class FeatureFlags {

    private static boolean enabledFlag = true;
    private static boolean loggingFlag = false;
    private static boolean debugFlag = false;
    private static boolean rateFlag = false;
    private static boolean historyFlag = false;
    private static boolean notifyFlag = false;

    public static boolean isNotifyEnabled(){
        return notifyFlag;
    }

    public static boolean isEnabled() {
        return enabledFlag;
    }

    public static boolean isRateEnabled() {
        return rateFlag;
    }

    public static boolean isHistoryEnabled() {
        return historyFlag;
    }

    public static boolean isDebug() {
        return debugFlag;
    }

    public static boolean isLoggingEnabled() {
        return loggingFlag;
    }

    /**
     * Uses the same test as isOreoOrNewer.
     */
    public static boolean hasNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isOreoOrNewer(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static long getTimeoutMillis(){
        // The comparison ignores case, and a null manufacturer string does not match.
        boolean isOneplus = "oneplus".equalsIgnoreCase(Build.MANUFACTURER);
        if (isOneplus){
            return 1200000000L;
        }
        return 10000000000000L;
    }
}
