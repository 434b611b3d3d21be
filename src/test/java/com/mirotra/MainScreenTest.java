/*
 * Tests the main screen's features. It checks that settings change the theme, the history
 * retention and what gets queued, and that a backup exports, imports and reports bad files. It
 * also checks the menu switch for filtering, when the rate prompt is offered, and how notification
 * access and the doze check are requested on first and later starts. Each test starts fresh
 * activities with startMain, and state carries over only through the database and preferences.
 * Dialogs are read back through Robolectric's latest-dialog and shown-dialog records.
 */
package com.mirotra;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;

import androidx.recyclerview.widget.RecyclerView;

import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.PageType;
import com.mirotra.model.prefs.AppSettings;
import com.mirotra.model.prefs.TrackingPreferences;
import com.mirotra.model.service.NotificationInterceptor;
import com.mirotra.model.util.AppStorage;
import com.mirotra.view.main.HintActivity;
import com.mirotra.view.main.MainActivity;
import com.mirotra.view.main.SettingsActivity;
import com.notic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

public class MainScreenTest extends AppTestBase {
    @Test
    public void settingsChangeTheThemeRetentionAndWhatIsQueued() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.settings);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The settings screen is built from the intent that main started for a result. Its
        // preferences are changed directly, then receiveResult hands RESULT_OK back to main as the
        // system would.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        ((CheckBoxPreference) settings.findPreference("dark_theme")).setChecked(true);
        ((EditTextPreference) settings.findPreference("delete_from_history_after")).setText("3");
        ((ListPreference) settings.findPreference("rule_notifications_mode")).setValue("None");
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();

        TypedValue isLight = new TypedValue();
        // A fresh activity picks up the dark theme, so isLightTheme resolves to 0.
        startMain().getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, isLight, true);
        assertEquals(0, isLight.data);
        assertEquals(3, new AppSettings(app).getHistoryRetentionDays());
        // With the rule notifications mode set to "None", an unknown notification is not queued as
        // pending.
        post(startService(), MAIL, 1, "Inbox", "3 new");
        assertTrue(repository().getAllPending().isEmpty());
    }

    @Test
    public void backupExportsAndImportsRulesAndHistoryAndReportsBadFiles() throws Exception {
        repository().addRule(MAIL, "Inbox", "", RuleAction.Allow, true, 0);
        post(startService(), MAIL, 1, "Inbox", "3 new");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.export_backup);
        // Export writes backup.json at the path AppStorage resolves, and the toast names that
        // path.
        File backup = new File(AppStorage.resolvePath("backup.json"));
        assertEquals(main.getString(R.string.backup_exported, backup.getPath()), ShadowToast.getTextOfLatestToast());

        // With the rule and the history removed, a new main screen shows no rules, so only the
        // import below can bring them back.
        repository().deleteRule(repository().getRulesFor(MAIL).get(0));
        repository().deleteHistoryFor(MAIL);
        main = startMain();
        RecyclerView rules = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(0, rules.getAdapter().getItemCount());
        shadowOf(main).clickMenuItem(R.id.import_backup);
        assertEquals(main.getString(R.string.backup_imported), ShadowToast.getTextOfLatestToast());
        assertEquals("Inbox", repository().getRulesFor(MAIL).get(0).getTitle());
        assertEquals("3 new", repository().getHistoryFor(MAIL).get(0).getMessage());
        // The rules list that was already shown now has one row, with no new activity.
        assertEquals(1, rules.getAdapter().getItemCount());

        try (FileWriter writer = new FileWriter(backup)) {
            // "Maybe" is not a RuleAction, so import fails. The check only compares the toast's
            // start with backup_failed formatted with "", because the failure text follows it.
            writer.write("{\"rules\": [{\"action\": \"Maybe\"}]}");
        }
        shadowOf(main).clickMenuItem(R.id.import_backup);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.backup_failed, "")));
        // A missing file fails with the same toast.
        assertTrue(backup.delete());
        shadowOf(main).clickMenuItem(R.id.import_backup);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.backup_failed, "")));
    }

    @Test
    public void filteringCanBeSwitchedOffAndOnFromTheMenu() {
        NotificationInterceptor service = startService();
        repository().addRule(MAIL, "", "", RuleAction.Block, false, 0);
        MainActivity main = startMain();

        // The first click turns filtering off, so a Block rule leaves the notification active. The
        // second click turns it on again, and the next post is cancelled.
        shadowOf(main).clickMenuItem(R.id.filtering);
        idle();
        assertFalse(new TrackingPreferences(app).isEnabled());
        StatusBarNotification kept = post(service, MAIL, 1, "Inbox", "3 new");
        assertNotNull(active(service, kept.getKey()));

        shadowOf(main).clickMenuItem(R.id.filtering);
        idle();
        StatusBarNotification blocked = post(service, MAIL, 2, "Inbox", "4 new");
        assertNull(active(service, blocked.getKey()));
    }

    @Test
    public void rateIsOfferedAfter25BlockedAtMostEveryFourDaysUntilRated() {
        TrackingPreferences counters = new TrackingPreferences(app);
        // 24 blocked notifications are one short of the prompt, so no dialog appears.
        for (int i = 0; i < 24; i++) {
            counters.incrementBlocked();
        }
        startMain();
        assertNull(ShadowDialog.getLatestDialog());

        // The 25th brings the prompt. Declining it stores the offer date, so the next start shows
        // nothing new and one dialog stays shown in total.
        counters.incrementBlocked();
        startMain();
        press(latestDialog(), BUTTON_NEGATIVE);
        startMain();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // An offer date of 0 makes the last offer look long past, so the prompt returns.
        app.getSharedPreferences("PREFS_PRIVATE", 0).edit().putLong("rate_offer_date", 0).commit();
        MainActivity main = startMain();
        assertEquals(main.getString(R.string.rate_message), text(latestDialog(), android.R.id.message));
        // Positive opens the market details page for this package. Once the user has rated,
        // resetting the date again brings no new prompt, and two dialogs stay shown.
        press(latestDialog(), BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        app.getSharedPreferences("PREFS_PRIVATE", 0).edit().putLong("rate_offer_date", 0).commit();
        startMain();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void accessIsRequestedOnFirstRunExplainedLaterAndDozeCheckedOnLaterStarts() {
        // On the first run without access, main starts HintActivity and then the notification
        // listener settings.
        setNotificationAccess(false);
        MainActivity first = startMain();
        assertEquals(HintActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(first).getNextStartedActivity().getAction());

        setNotificationAccess(true);
        // Once access is granted and one second of looper time has passed, main restarts itself
        // with FLAG_ACTIVITY_CLEAR_TASK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent back = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        setNotificationAccess(false);
        // A later start without access explains in a dialog whose message is two strings joined by
        // a space.
        MainActivity later = startMain();
        assertEquals(later.getString(R.string.enable_permission_message_1) + " " + later.getString(R.string.enable_permission_message_2),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));

        setNotificationAccess(true);
        // With access granted and last_run reset to 0, a start with the History page saved shows
        // the doze whitelist dialog.
        app.getSharedPreferences("PREFS_PRIVATE", 0).edit().putLong("last_run", 0).commit();
        new TrackingPreferences(app).setPageType(PageType.History);
        startMain();
        assertEquals(later.getString(R.string.doze_whitelist_info), text(latestDialog(), android.R.id.message));
    }
}
