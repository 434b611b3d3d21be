package com.mirotra;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.PageType;
import com.mirotra.model.prefs.TrackingPreferences;
import com.mirotra.model.service.NotificationInterceptor;
import com.mirotra.view.addapp.AddRuleForAppActivity;
import com.mirotra.view.billing.BuyOfferActivity;
import com.mirotra.view.dialogs.NewRuleDialog;
import com.mirotra.view.main.MainActivity;
import com.notic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class RulesTest extends AppTestBase {
    private static RecyclerView pageList(MainActivity main) {
        return (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    @Test
    public void addRuleForAnAppFromTheMainScreen() {
        installApp(SHOP, "Shop");
        installApp(MAIL, "Mail");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.add_rule);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddRuleForAppActivity.class.getName(), started.intent.getComponent().getClassName());

        AddRuleForAppActivity addRule = Robolectric.buildActivity(AddRuleForAppActivity.class, started.intent).setup().get();
        idle();
        RecyclerView apps = addRule.findViewById(R.id.list);
        assertEquals(4, apps.getAdapter().getItemCount());
        assertEquals("All apps", text(row(apps, 0), R.id.id));
        assertEquals("Mail", text(row(apps, 1), R.id.id));
        assertEquals(addRule.getString(R.string.app_name), text(row(apps, 2), R.id.id));
        assertEquals("Shop", text(row(apps, 3), R.id.id));

        Menu menu = shadowOf(addRule).getOptionsMenu();
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("SH", true);
        idle();
        assertEquals(1, apps.getAdapter().getItemCount());
        row(apps, 0).performClick();
        idle();

        AlertDialog dialog = latestDialog();
        assertEquals("Shop", text(dialog, R.id.appName));
        ((Switch) dialog.findViewById(R.id.switchTitle)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editTextTitle)).setText("Sale");
        ((Switch) dialog.findViewById(R.id.switchMessage)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.editTextMessage)).setText("ignored");
        press(dialog, BUTTON_NEGATIVE);

        assertTrue(addRule.isFinishing());
        NotificationRule rule = repository().getRules(SHOP, RuleAction.Block).get(0);
        assertEquals("Sale", rule.getTitle());
        assertEquals("", rule.getMessage());
        assertTrue(rule.isHistorySave());

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(main.getString(R.string.page_block), main.getSupportActionBar().getSubtitle());
        assertEquals("Shop", text(row(pageList(main), 0), R.id.appName));
    }

    @Test
    public void searchTypedWhileAppsLoadIsKeptAndATapDuringARefreshIsIgnored() {
        installApp(SHOP, "Shop");
        installApp(MAIL, "Mail");
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AddRuleForAppActivity addRule = Robolectric.buildActivity(AddRuleForAppActivity.class).setup().get();
        SearchView search = (SearchView) shadowOf(addRule).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // Typed before the app list has loaded.
        search.setQuery("SH", true);
        background.forEach(Runnable::run);
        background.clear();
        idle();
        RecyclerView apps = addRule.findViewById(R.id.list);
        assertEquals(1, apps.getAdapter().getItemCount());

        // A row tapped after the next search result arrives but before the list is laid out again.
        View shopRow = row(apps, 0);
        ShadowChoreographer.setPaused(true);
        search.setQuery("MAIL", true);
        background.forEach(Runnable::run);
        idle();
        shopRow.performClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, apps.getAdapter().getItemCount());
    }

    private AlertDialog showNewRuleDialog(MainActivity main, String packageName) {
        NewRuleDialog.newUnqueuedRuleDialog(packageName, "", "").show(main.getSupportFragmentManager(), "rule");
        idle();
        return latestDialog();
    }

    @Test
    public void freeVersionLimitsOfferTheFullVersionOrSavingAsAllow() {
        for (int i = 0; i < 10; i++) {
            repository().addRule("com.example.app" + i, "", "", RuleAction.Block, true, 0);
        }
        MainActivity main = startMain();

        press(showNewRuleDialog(main, SHOP), BUTTON_NEGATIVE);
        AlertDialog limit = latestDialog();
        assertEquals(main.getString(R.string.free_version_rules_limitation), text(limit, android.R.id.message));
        press(limit, BUTTON_NEUTRAL);
        assertEquals(BuyOfferActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(repository().getRulesFor(SHOP).isEmpty());

        press(showNewRuleDialog(main, SHOP), BUTTON_NEGATIVE);
        press(latestDialog(), BUTTON_POSITIVE);
        assertEquals(RuleAction.Allow, repository().getRulesFor(SHOP).get(0).getAction());
        assertEquals(10, repository().countRules(RuleAction.Block));

        AlertDialog allApps = showNewRuleDialog(main, "");
        CheckBox delayBox = allApps.findViewById(R.id.checkBoxDelay);
        delayBox.performClick();
        idle();
        assertFalse(delayBox.isChecked());
        assertEquals(BuyOfferActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        press(allApps, BUTTON_NEGATIVE);
        limit = latestDialog();
        assertEquals(main.getString(R.string.social_message_buy_end), text(limit, android.R.id.message));
        press(limit, BUTTON_NEGATIVE);
        assertTrue(repository().getRulesFor("").isEmpty());
    }

    @Test
    public void queuedNotificationsAreDecidedOneAtATimeOldestFirst() throws Exception {
        NotificationInterceptor service = startService();
        post(service, MAIL, 1, "Inbox", "3 new");
        Thread.sleep(5);
        StatusBarNotification shop = post(service, SHOP, 2, "Sale", "today");
        Thread.sleep(5);
        post(service, "com.example.news", 3, "Headline", "text");
        Thread.sleep(5);
        StatusBarNotification mail = post(service, MAIL, 4, "Inbox", "4 new");

        MainActivity main = startMain();
        AlertDialog first = latestDialog();
        assertEquals("Sale", text(first, R.id.editTextTitle));
        press(first, BUTTON_NEGATIVE);
        assertNull(active(service, shop.getKey()));
        assertEquals(RuleAction.Block, repository().getRulesFor(SHOP).get(0).getAction());

        AlertDialog second = latestDialog();
        assertEquals("Headline", text(second, R.id.editTextTitle));
        press(second, BUTTON_NEUTRAL);
        assertTrue(repository().getRulesFor("com.example.news").isEmpty());

        AlertDialog third = latestDialog();
        assertEquals("4 new", text(third, R.id.editTextMessage));
        press(third, BUTTON_POSITIVE);
        assertNotNull(active(service, mail.getKey()));
        NotificationRule allow = repository().getRulesFor(MAIL).get(0);
        assertEquals(RuleAction.Allow, allow.getAction());
        assertEquals("Inbox", allow.getTitle());

        assertTrue(repository().getAllPending().isEmpty());
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertEquals(1, pageList(main).getAdapter().getItemCount());
    }

    @Test
    public void rulesListEditsAddsSimilarAndDeletesWithTheDelayInMinutes() {
        installApp(MAIL, "Mail");
        repository().addRule("", "Sale", "", RuleAction.Block, true, 0);
        repository().addRule(MAIL, "Inbox", "spam", RuleAction.Block, false, 120000);
        new TrackingPreferences(app).setPageType(PageType.Block);
        MainActivity main = startMain();
        RecyclerView list = pageList(main);
        assertEquals("All apps", text(row(list, 0), R.id.appName));
        assertEquals("Sale", text(row(list, 0), R.id.id));
        assertEquals("Mail", text(row(list, 1), R.id.appName));
        assertEquals("spam", text(row(list, 1), R.id.content));
        long mailRuleId = repository().getRulesFor(MAIL).get(0).getId();

        chooseRowMenu(list, 1, R.id.edit);
        AlertDialog edit = latestDialog();
        assertEquals("2", text(edit, R.id.editTextDelay));
        ((EditText) edit.findViewById(R.id.editTextMessage)).setText("ads");
        press(edit, BUTTON_NEGATIVE);
        NotificationRule edited = repository().getRule(mailRuleId);
        assertEquals("ads", edited.getMessage());
        assertEquals(120000, edited.getDelay());
        assertEquals("ads", text(row(list, 1), R.id.content));

        chooseRowMenu(list, 1, R.id.add_similar);
        AlertDialog similar = latestDialog();
        assertEquals("2", text(similar, R.id.editTextDelay));
        ((EditText) similar.findViewById(R.id.editTextTitle)).setText("Promo");
        press(similar, BUTTON_NEGATIVE);
        List<NotificationRule> mailRules = repository().getRulesFor(MAIL);
        assertEquals(2, mailRules.size());
        assertEquals("Promo", mailRules.get(1).getTitle());
        assertEquals(120000, mailRules.get(1).getDelay());
        assertEquals(3, list.getAdapter().getItemCount());

        chooseRowMenu(list, 0, R.id.delete);
        assertTrue(repository().getRulesFor("").isEmpty());
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
