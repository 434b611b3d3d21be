/*
 * Reads and writes user settings in the default shared preferences by overriding getPreferences.
 * The settings are history retention days (stored as a string), the notification rule, the
 * save-allowed flag and the dark-theme flag. getNotificationsMode chooses its default by OS
 * version and rewrites stored rules that need Oreo on older systems. shouldShowNotification turns
 * that rule plus the ongoing flag into a yes or no.
 */
package com.mirotra.model.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.notic.R;
import com.mirotra.model.util.Logger;

public class AppSettings extends BasePreferences {
    public AppSettings(Context context) {
        super(context);
    }

    public enum ThemeMode {Light, Dark}

    public enum NotificationRule {All, ExceptOngoing, OngoingOnly, None}

    public int getHistoryRetentionDays() {
        // Negative stored values are clamped to 0, so "-3" gives 0, and an empty string also gives
        // 0. Text that is not a number throws from parseInt.
        return Math.max(getIntFromString("delete_from_history_after", 14), 0);
    }

    public NotificationRule getNotificationsMode() {
        try {
            // Oreo and newer default to ExceptOngoing, older systems to All.
            String defaultValue = FeatureFlags.isOreoOrNewer() ? NotificationRule.ExceptOngoing.name() : NotificationRule.All.name();
            String ruleName = getString2("rule_notifications_mode", defaultValue);
            // An unknown stored name makes valueOf throw. The exception is caught below and All is
            // returned.
            NotificationRule rule = NotificationRule.valueOf(ruleName);
            // Ongoing-based rules are downgraded to All on older systems and saved, so later reads
            // skip this rewrite.
            if ((rule == NotificationRule.ExceptOngoing || rule == NotificationRule.OngoingOnly) && !FeatureFlags.isOreoOrNewer()) {
                rule = NotificationRule.All;
                putString("rule_notifications_mode", rule.name());
            }
            return rule;
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return NotificationRule.All;
    }

    public boolean isSaveAllowedNotifications() {
        return getBoolean2("save_allowed_notifications", false);
    }

    /**
     * None gives false and All gives true. ExceptOngoing shows only non-ongoing notifications, and
     * OngoingOnly shows only ongoing ones.
     */
    public boolean shouldShowNotification(boolean isMarkedAsOngoing) {
        boolean shouldShow;

        switch (getNotificationsMode()) {
            case None:
                shouldShow = false;
                break;
            case ExceptOngoing:
                shouldShow = !isMarkedAsOngoing;
                break;
            case OngoingOnly:
                shouldShow = isMarkedAsOngoing;
                break;
            case All:
            default:
                shouldShow = true;
                break;
        }

        return shouldShow;
    }

    public void setHistoryRetentionDays(int days) {
        // Saved as text so that getIntFromString, which parses a string, can read it back.
        putString("delete_from_history_after", days + "");
    }

    public void setNotificationsMode(NotificationRule rule) {
        putString("rule_notifications_mode", rule.name());
    }

    private ThemeMode getThemeMode() {
        boolean isDarkMode = getBoolean2("dark_theme", false);
        return isDarkMode ? ThemeMode.Dark : ThemeMode.Light;
    }

    /**
     * Android applies a theme set here only to views inflated afterwards.
     */
    public void applyTheme(Activity activity) {
        if (getThemeMode() == ThemeMode.Dark) {
            activity.setTheme(R.style.AppDarkTheme);
        } else {
            activity.setTheme(R.style.AppTheme);
        }
    }

    @Override
    protected SharedPreferences getPreferences() {
        return getDefaultPreferences();
    }

    protected final SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
