/*
 * Tests how the listener service handles posted notifications. It checks Block and Allow rules
 * with and without history, a rule for all apps against an app's own rule, delayed blocking, and
 * which unknown notifications are queued as pending in each mode. It also checks that nothing is
 * done while filtering is off or for this app's own notifications, that only the app's own command
 * broadcasts act, and that rules and history survive a database upgrade from versions 1 and 2. A
 * last test checks that the wifi receiver is registered. Each test checks results through the
 * shadow service's active list, TrackingPreferences counters and the repository.
 */
package com.mirotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.service.notification.StatusBarNotification;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.dal.dao.NotificationRuleDao;
import com.mirotra.dal.dao.entity.HistoryEntry;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.WifiStateWatcher;
import com.mirotra.model.prefs.AppSettings;
import com.mirotra.model.prefs.TrackingPreferences;
import com.mirotra.model.service.NotificationCommandReceiver;
import com.mirotra.model.service.NotificationIdStore;
import com.mirotra.model.service.NotificationInterceptor;
import com.mirotra.model.service.PendingNotificationQueue;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class NotificationFilterTest extends AppTestBase {
    private void addRule(String packageName, String title, String message, RuleAction action, boolean historySave, long delay) {
        repository().addRule(packageName, title, message, action, historySave, delay);
        // Lets anything the add posted to the main looper run before the next notification
        // arrives.
        idle();
    }

    @Test
    public void blockRuleCancelsCountsAndKeepsHistoryWhenTheRuleSaysSo() {
        NotificationInterceptor service = startService();
        addRule(MAIL, "", "", RuleAction.Block, true, 0);
        // Both apps are blocked, but only MAIL's rule keeps history.
        addRule(SHOP, "", "", RuleAction.Block, false, 0);

        StatusBarNotification mail = post(service, MAIL, 1, "Inbox", "3 new");
        StatusBarNotification shop = post(service, SHOP, 2, "Sale", "50% off");

        assertNull(active(service, mail.getKey()));
        assertNull(active(service, shop.getKey()));
        TrackingPreferences counters = new TrackingPreferences(app);
        // Both notifications were cancelled, so the blocked and total counts are both 2. Only
        // MAIL's message is in history, because SHOP's rule has historySave false.
        assertEquals(2, counters.getBlockedCount());
        assertEquals(2, counters.getTotalCount());
        List<HistoryEntry> history = repository().getHistory();
        assertEquals(1, history.size());
        assertEquals("3 new", history.get(0).getMessage());
    }

    @Test
    public void allowRuleKeepsTheNotificationAndMarksItsHistoryEntryActive() {
        NotificationInterceptor service = startService();
        addRule(MAIL, "", "", RuleAction.Allow, true, 0);

        StatusBarNotification mail = post(service, MAIL, 7, "Inbox", "3 new");

        assertNotNull(active(service, mail.getKey()));
        assertEquals(0, new TrackingPreferences(app).getBlockedCount());
        HistoryEntry entry = repository().getHistoryFor(MAIL).get(0);
        // Maps the history entry id to the OS notification id while the notification shows; here
        // entry to 7. Removing the notification empties the map.
        Map<Long, Integer> activeIds = new NotificationIdStore(app).getOsIdsByHistoryId();
        assertEquals(Integer.valueOf(7), activeIds.get(entry.getId()));

        service.onNotificationRemoved(mail);
        assertTrue(new NotificationIdStore(app).getOsIdsByHistoryId().isEmpty());
    }

    @Test
    public void ruleForAllAppsMatchesTitleAndMessageAndYieldsToTheAppsOwnRule() {
        NotificationInterceptor service = startService();
        // An empty package makes this a rule for all apps that matches on the title "Sale" only.
        // "Summer Sale" is blocked, "Sale" only in the message is not, and lowercase "sale" is
        // not, so the match is case-sensitive. SHOP's own Allow rule wins over it.
        addRule("", "Sale", "", RuleAction.Block, false, 0);
        addRule(SHOP, "", "", RuleAction.Allow, false, 0);

        StatusBarNotification mailSale = post(service, MAIL, 1, "Summer Sale", "today");
        StatusBarNotification mailOther = post(service, MAIL, 2, "Inbox", "Sale inside");
        StatusBarNotification mailLower = post(service, MAIL, 3, "sale", "");
        StatusBarNotification shopSale = post(service, SHOP, 4, "Sale", "today");

        assertNull(active(service, mailSale.getKey()));
        assertNotNull(active(service, mailOther.getKey()));
        assertNotNull(active(service, mailLower.getKey()));
        assertNotNull(active(service, shopSale.getKey()));
    }

    @Test
    public void delayedBlockIsRemovedOnlyAfterTheDelay() throws Exception {
        NotificationInterceptor service = startService();
        addRule(MAIL, "", "", RuleAction.Block, false, 300);

        StatusBarNotification mail = post(service, MAIL, 1, "Inbox", "3 new");
        // With a delay of 300 the notification is still active right after posting. The loop then
        // polls every 100 ms for up to 50 rounds, 5 s in all, until it goes.
        assertNotNull(active(service, mail.getKey()));

        for (int i = 0; i < 50 && active(service, mail.getKey()) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(active(service, mail.getKey()));
        // The blocked count is 1 once the delayed removal has happened.
        assertEquals(1, new TrackingPreferences(app).getBlockedCount());

        // Two entries that fall due in the same millisecond are both removed.
        StatusBarNotification first = post(service, SHOP, 2, "Sale", "today");
        StatusBarNotification second = post(service, SHOP, 3, "Sale", "tomorrow");
        // A separate queue over the same service schedules two SHOP keys back to back with the
        // same delay.
        PendingNotificationQueue queue = new PendingNotificationQueue(service);
        queue.schedule(SHOP, 2, first.getKey(), 300);
        queue.schedule(SHOP, 3, second.getKey(), 300);
        for (int i = 0; i < 50 && (active(service, first.getKey()) != null || active(service, second.getKey()) != null); i++) {
            Thread.sleep(100);
        }
        assertNull(active(service, first.getKey()));
        assertNull(active(service, second.getKey()));
    }

    @Test
    public void unknownNotificationsAreQueuedPerModeAndNotTwice() {
        NotificationInterceptor service = startService();

        // In the default mode MAIL's normal notification is queued as pending, and SHOP's ongoing
        // one is not.
        post(service, MAIL, 1, "Inbox", "3 new");
        post(service, SHOP, 2, "Playing", "music", true);
        assertEquals(1, repository().getAllPending().size());
        assertEquals(MAIL, repository().getAllPending().get(0).getPackageName());

        // After the pending entry is deleted, posting the same MAIL notification again does not
        // queue it a second time.
        repository().deletePending(repository().getAllPending().get(0).getId());
        post(service, MAIL, 1, "Inbox", "3 new");
        assertTrue(repository().getAllPending().isEmpty());

        AppSettings settings = new AppSettings(app);
        // OngoingOnly queues SHOP's ongoing notification and skips MAIL's normal one, so the
        // single pending entry is SHOP's.
        settings.setNotificationsMode(AppSettings.NotificationRule.OngoingOnly);
        post(service, SHOP, 2, "Playing", "music", true);
        post(service, MAIL, 3, "Inbox", "4 new");
        assertEquals(1, repository().getAllPending().size());
        assertEquals(SHOP, repository().getAllPending().get(0).getPackageName());

        // None queues nothing, and the count stays at 1.
        settings.setNotificationsMode(AppSettings.NotificationRule.None);
        post(service, "com.example.news", 4, "Headline", "text");
        assertEquals(1, repository().getAllPending().size());
    }

    @Test
    public void nothingIsDoneWhileFilteringIsOffNorForTheAppsOwnNotifications() {
        NotificationInterceptor service = startService();
        // A Block rule with every field empty applies to all apps, yet MAIL's notification stays
        // while filtering is off.
        addRule("", "", "", RuleAction.Block, true, 0);
        new TrackingPreferences(app).setEnabled(false);

        StatusBarNotification mail = post(service, MAIL, 1, "Inbox", "3 new");
        assertNotNull(active(service, mail.getKey()));

        new TrackingPreferences(app).setEnabled(true);
        // This app's own notification stays active with filtering on. Neither it nor the post made
        // while filtering was off is counted or stored in history.
        StatusBarNotification own = post(service, app.getPackageName(), 2, "Own", "message");
        assertNotNull(active(service, own.getKey()));
        assertEquals(0, new TrackingPreferences(app).getTotalCount());
        assertTrue(repository().getHistory().isEmpty());
    }

    @Test
    public void commandsFromThisAppApplyRulesAndRemoveNotificationsAndForeignOnesAreIgnored() {
        NotificationInterceptor service = startService();
        StatusBarNotification mail = post(service, MAIL, 1, "Inbox", "3 new");
        StatusBarNotification shop = post(service, SHOP, 2, "Sale", "today");
        StatusBarNotification news = post(service, "com.example.news", 3, "Headline", "text");

        // A rule stored without the command: a foreign clear-all changes nothing.
        new NotificationRuleDao(DatabaseHelper.getInstance(app)).insert(new NotificationRule(-1, MAIL, "", "", RuleAction.Block, false, 0));
        // Built by hand with an action string and a command_action extra of 3. After it, MAIL's
        // notification is still active.
        Intent foreign = new Intent("com.mirotra.model.NOTIFICATION_LISTENER_SERVICE_ACTION").putExtra("command_action", 3);
        app.sendBroadcast(foreign);
        idle();
        assertNotNull(active(service, mail.getKey()));

        // The receiver's clear-all cancels MAIL under the stored rule, and a new MAIL post is now
        // blocked too.
        NotificationCommandReceiver.sendClearAllBroadcast(app);
        idle();
        assertNull(active(service, mail.getKey()));
        StatusBarNotification again = post(service, MAIL, 4, "Inbox", "4 new");
        assertNull(active(service, again.getKey()));

        // Remove works by package and id, dismiss by package, id and key; both cancel their
        // notification.
        NotificationCommandReceiver.sendRemoveBroadcast(app, SHOP, 2);
        NotificationCommandReceiver.sendDismissBroadcast(app, "com.example.news", 3, news.getKey());
        idle();
        assertNull(active(service, shop.getKey()));
        assertNull(active(service, news.getKey()));
    }

    @Test
    public void upgradeFromVersionsOneAndTwoKeepsRulesAndHistory() {
        // Builds a version 1 database by hand, whose rule table has no history_save or delay
        // column, and adds a Block rule, an Allow rule and one history row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("noticlickdb"), null);
        old.execSQL("CREATE TABLE notification_rule (id INTEGER PRIMARY KEY AUTOINCREMENT , package TEXT, title TEXT, message TEXT, action TEXT);");
        old.execSQL("CREATE TABLE pending_notification (id INTEGER PRIMARY KEY AUTOINCREMENT , package TEXT, title TEXT, message TEXT, timestamp INTEGER, os_id INTEGER, key TEXT);");
        old.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT , package TEXT, title TEXT, message TEXT, timestamp INTEGER);");
        for (String action : new String[]{"Block", "Allow"}) {
            ContentValues rule = new ContentValues();
            rule.put("package", MAIL);
            rule.put("title", "t");
            rule.put("message", "m");
            rule.put("action", action);
            old.insert("notification_rule", null, rule);
        }
        ContentValues entry = new ContentValues();
        entry.put("package", MAIL);
        entry.put("title", "Inbox");
        entry.put("message", "3 new");
        entry.put("timestamp", 1000L);
        old.insert("history", null, entry);
        // The stored user version is what makes the helper upgrade this file from version 1 when
        // it next opens it.
        old.setVersion(1);
        old.close();

        // The first repository call opens and upgrades the database. Block then saves history,
        // Allow does not, the delay is 0 and the history row is kept.
        NotificationRule block = repository().getRules(MAIL, RuleAction.Block).get(0);
        NotificationRule allow = repository().getRules(MAIL, RuleAction.Allow).get(0);
        assertTrue(block.isHistorySave());
        assertFalse(allow.isHistorySave());
        assertEquals(0, block.getDelay());
        assertEquals("Inbox", repository().getHistoryFor(MAIL).get(0).getTitle());
    }

    @Test
    public void upgradeFromVersionTwoAddsTheDelay() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("noticlickdb"), null);
        // The version 2 table already has history_save. The upgrade keeps its value of 1 and adds
        // a delay of 0.
        old.execSQL("CREATE TABLE notification_rule (id INTEGER PRIMARY KEY AUTOINCREMENT , package TEXT, title TEXT, message TEXT, action TEXT, history_save INTEGER);");
        old.execSQL("INSERT INTO notification_rule (package, title, message, action, history_save) VALUES ('" + MAIL + "', '', '', 'Allow', 1)");
        old.setVersion(2);
        old.close();

        NotificationRule allow = repository().getRules(MAIL, RuleAction.Allow).get(0);
        assertTrue(allow.isHistorySave());
        assertEquals(0, allow.getDelay());
    }

    @Test
    public void wifiWatcherIsRegisteredForWifiStateChanges() {
        // setPackage limits the query to this app's receivers, and the first match must be
        // WifiStateWatcher, which is declared for this action.
        Intent wifiChange = new Intent("android.net.wifi.STATE_CHANGE").setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(wifiChange, 0);
        assertEquals(WifiStateWatcher.class.getName(), receivers.get(0).activityInfo.name);
        // Calling onReceive directly checks only that it runs without throwing.
        new WifiStateWatcher().onReceive(app, wifiChange);
    }
}
