/*
 * Reads and writes the rule dialogs' fragment arguments under fixed string keys, supplying a
 * default whenever a key is absent. Each put and its matching get must use the same key.
 */
package com.mirotra.view.dialogs;

import android.os.Bundle;

import com.notic.R;

public class RuleArguments {
    public static long getDelay(Bundle bundle) {
        return bundle.getLong("delay", 0);
    }

    public static int getDialogMessage(Bundle bundle) {
        return bundle.getInt("dialog_message", R.string.free_version_rules_limitation);
    }

    static long getItemId(Bundle bundle) {
        // -1 is also the id NewRuleDialog stores when there is no backing item.
        return bundle.getLong("item_id", -1);
    }

    public static RuleDialog.RuleOperation getOperation(Bundle bundle) {
        // Stored as the enum name, so an unknown or renamed name makes valueOf throw
        // IllegalArgumentException; a missing key gives AddRule.
        return RuleDialog.RuleOperation.valueOf(bundle.getString("operation", RuleDialog.RuleOperation.AddRule.name()));
    }

    public static String getPackageName(Bundle bundle) {
        // Bundle.getString returns the default both when the key is missing and when null was
        // stored, so a null package name comes back as "" and isPackageEmpty can call length
        // without a null check.
        return bundle.getString("package", "");
    }

    public static String getMessage(Bundle bundle) {
        return bundle.getString("message", "");
    }

    public static String getTitle(Bundle bundle) {
        return bundle.getString("title", "");
    }

    public static void putRuleArgs(Bundle bundle, String packageName, String title, String message, boolean historySave, long delay) {
        bundle.putString("package", packageName);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("history_save", historySave);
        bundle.putLong("delay", delay);
    }

    public static boolean isHistorySave(Bundle bundle) {
        // Defaults to true, matching the history setting that NewRuleDialog and QueueRuleDialog
        // pass.
        return bundle.getBoolean("history_save", true);
    }

    public static void putDialogMessage(Bundle bundle, int message) {
        bundle.putInt("dialog_message", message);
    }

    static void putItemId(Bundle bundle, long itemId) {
        bundle.putLong("item_id", itemId);
    }

    public static void putOperation(Bundle bundle, RuleDialog.RuleOperation ruleOperation) {
        bundle.putString("operation", ruleOperation.name());
    }
}
