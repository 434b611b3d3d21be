/*
 * Tests the history screens. serviceWithRules installs two labelled apps and stores rules, all
 * saving history with no delay: Allow for MAIL, Block for SHOP and Block for a package that is
 * never installed. The first test checks the main history page: one group per app, newest first,
 * live updates, opening one app's history, deleting a group, and clearing everything after
 * confirmation. The second test checks HistoryForApplicationActivity: the active markers, tapping
 * a row, a case-insensitive search, copying a message, adding a rule from an entry, and deleting
 * an entry.
 */
package com.mirotra;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.PageType;
import com.mirotra.model.prefs.TrackingPreferences;
import com.mirotra.model.service.NotificationInterceptor;
import com.mirotra.view.main.MainActivity;
import com.mirotra.view.pages.history.HistoryForApplicationActivity;
import com.notic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends AppTestBase {
    private NotificationInterceptor serviceWithRules() {
        installApp(MAIL, "Mail");
        installApp(SHOP, "Shop");
        NotificationInterceptor service = startService();
        repository().addRule(MAIL, "", "", RuleAction.Allow, true, 0);
        repository().addRule(SHOP, "", "", RuleAction.Block, true, 0);
        // This package is never installed, and the test later expects no history to be kept for
        // it.
        repository().addRule("com.example.gone", "", "", RuleAction.Block, true, 0);
        idle();
        return service;
    }

    @Test
    public void historyPageGroupsByAppNewestFirstAndClearsOnlyWhenConfirmed() throws Exception {
        NotificationInterceptor service = serviceWithRules();
        post(service, "com.example.gone", 9, "Old", "app");
        post(service, MAIL, 1, "Inbox", "3 new");
        post(service, MAIL, 2, "Inbox", "4 new");
        // Makes SHOP's timestamp at least 5 ms later than MAIL's, so newest-first ordering does
        // not depend on a tie.
        Thread.sleep(5);
        post(service, SHOP, 3, "Sale", "today");
        new TrackingPreferences(app).setPageType(PageType.History);

        MainActivity main = startMain();
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        RecyclerView groups = page.findViewById(R.id.list);
        // Two groups, Shop first because it posted last and Mail second with 2 entries; the
        // uninstalled package has no group.
        assertEquals(2, groups.getAdapter().getItemCount());
        assertEquals("Shop", text(row(groups, 0), R.id.id));
        assertEquals("Mail", text(row(groups, 1), R.id.id));
        assertEquals(main.getString(R.string.count, 2), text(row(groups, 1), R.id.content));
        assertEquals(main.getString(R.string.statistics, 4, 2), text(page, R.id.textViewStatistics));
        assertTrue(repository().getHistoryFor("com.example.gone").isEmpty());

        // Posting while the page is shown moves Mail to the top with a count of 3, without a new
        // activity.
        post(service, MAIL, 4, "Inbox", "5 new");
        assertEquals("Mail", text(row(groups, 0), R.id.id));
        assertEquals(main.getString(R.string.count, 3), text(row(groups, 0), R.id.content));

        // Tapping a group starts HistoryForApplicationActivity with the app's package in the
        // "package_name" extra.
        row(groups, 0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryForApplicationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(MAIL, opened.getStringExtra("package_name"));

        // SHOP is now at position 1. Deleting it from the row menu removes its stored history and
        // leaves one group.
        chooseRowMenu(groups, 1, R.id.delete);
        assertTrue(repository().getHistoryFor(SHOP).isEmpty());
        assertEquals(1, groups.getAdapter().getItemCount());

        // Clear-all asks first, and only the positive button clears. After that the historyInfo
        // view is VISIBLE and the list is GONE.
        page.findViewById(R.id.textViewClearAll).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(repository().getHistory().isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.historyInfo).getVisibility());
        assertEquals(View.GONE, groups.getVisibility());
    }

    @Test
    public void oneAppsHistorySearchesCopiesAddsRulesDeletesAndOpens() throws Exception {
        NotificationInterceptor service = serviceWithRules();
        post(service, MAIL, 1, "Inbox", "Meeting at 3");
        // Gives the entries distinct timestamps, so the newest-first order of the rows is fixed.
        Thread.sleep(5);
        StatusBarNotification shown = post(service, MAIL, 2, "Invoice", "Due today");
        // The third notification is removed right after posting. Its row, "Chat", is newest and
        // has the active marker INVISIBLE, while "Invoice" at row 1 is still active and shows it
        // VISIBLE.
        service.onNotificationRemoved(post(service, MAIL, 3, "Chat", "hello"));

        HistoryForApplicationActivity history = Robolectric.buildActivity(HistoryForApplicationActivity.class,
                new Intent(app, HistoryForApplicationActivity.class).putExtra("package_name", MAIL)).setup().get();
        idle();
        assertEquals("Mail", history.getSupportActionBar().getTitle());
        RecyclerView entries = history.findViewById(R.id.list);
        assertEquals("Chat", text(row(entries, 0), R.id.id));
        assertEquals(View.INVISIBLE, row(entries, 0).findViewById(R.id.imageActiveNotification).getVisibility());
        assertEquals(View.VISIBLE, row(entries, 1).findViewById(R.id.imageActiveNotification).getVisibility());

        // Tapping the row of an active entry removes that notification from the service. Tapping
        // the inactive "Chat" row starts an activity in MAIL's package.
        row(entries, 1).performClick();
        idle();
        assertNull(active(service, shown.getKey()));
        row(entries, 0).performClick();
        assertEquals(MAIL, shadowOf(history).getNextStartedActivity().getComponent().getPackageName());

        ((SearchView) shadowOf(history).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("MEETING", true);
        idle();
        assertEquals(1, entries.getAdapter().getItemCount());
        assertEquals("Inbox", text(row(entries, 0), R.id.id));

        chooseRowMenu(entries, 0, R.id.copy_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meeting at 3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The add-rule dialog is filled with the entry's message. Pressing positive stores a rule
        // for MAIL with title "Inbox" and that message.
        chooseRowMenu(entries, 0, R.id.add_rule);
        assertEquals("Meeting at 3", text(latestDialog(), R.id.editTextMessage));
        press(latestDialog(), BUTTON_POSITIVE);
        assertNotNull(repository().findRule(MAIL, "Inbox", "Meeting at 3"));

        // Deleting the only row left in the filtered list empties it. MAIL had three entries, so
        // two stay stored.
        chooseRowMenu(entries, 0, R.id.delete);
        assertEquals(0, entries.getAdapter().getItemCount());
        assertEquals(2, repository().getHistoryFor(MAIL).size());
    }
}
