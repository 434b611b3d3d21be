package com.mirotra;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;

import com.mirotra.dal.ContentImporter;
import com.mirotra.dal.ExportContentProvider;
import com.mirotra.dal.JsonBackup;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.remote.MessageCheckPrefs;
import com.mirotra.stubs.MessageServer;
import com.mirotra.stubs.StoreBilling;
import com.mirotra.view.UrlVisitActivity;
import com.mirotra.view.billing.BuyOfferActivity;
import com.mirotra.view.billing.PurchasePrefs;
import com.mirotra.view.dialogs.NewRuleDialog;
import com.mirotra.view.main.MainActivity;
import com.notic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OutsideTest extends AppTestBase {
    private MainActivity showBlockForAllApps() {
        MainActivity main = startMain();
        NewRuleDialog.newUnqueuedRuleDialog("", "", "").show(main.getSupportFragmentManager(), "rule");
        idle();
        return main;
    }

    @Test
    public void buyingThroughTheStoreIsNotPaidSoTheLimitsStay() {
        MainActivity main = showBlockForAllApps();
        press(latestDialog(), BUTTON_NEGATIVE);
        press(latestDialog(), BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult offer = shadowOf(main).getNextStartedActivityForResult();
        BuyOfferActivity offerScreen = Robolectric.buildActivity(BuyOfferActivity.class, offer.intent).setup().get();
        offerScreen.findViewById(R.id.buttonFull).performClick();
        assertTrue(offerScreen.isFinishing());
        Intent choice = shadowOf(offerScreen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(offerScreen).getResultCode());

        shadowOf(main).receiveResult(offer.intent, Activity.RESULT_OK, choice);
        idle();
        assertEquals(main.getString(R.string.purchase_not_completed), text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertFalse(new PurchasePrefs(app).isFullVersionActive());
        assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
        assertTrue(repository().getRulesFor("").isEmpty());
    }

    @Test
    public void grantedFullVersionLiftsLimitsTurnsOnDelayAndTrimsHistory() throws Exception {
        String oldEntry = "{\"history\": [{\"package\": \"" + MAIL + "\", \"title\": \"Old\", \"message\": \"m\", \"timestamp\": "
                + (System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000) + "}]}";
        new JsonBackup(repository()).importJson(oldEntry);
        assertEquals(1, repository().getHistoryFor(MAIL).size());

        StoreBilling.grant("full_version");
        MainActivity main = showBlockForAllApps();
        assertEquals(main.getString(R.string.app_name_pro_in_free), main.getTitle().toString());
        CheckBox delayBox = latestDialog().findViewById(R.id.checkBoxDelay);
        delayBox.performClick();
        assertTrue(delayBox.isChecked());
        ((android.widget.EditText) latestDialog().findViewById(R.id.editTextDelay)).setText("1");
        press(latestDialog(), BUTTON_NEGATIVE);
        assertEquals(60000, repository().getRulesFor("").get(0).getDelay());

        repository().addRule(MAIL, "", "", RuleAction.Allow, true, 0);
        post(startService(), MAIL, 1, "New", "m");
        assertEquals("New", repository().getHistoryFor(MAIL).get(0).getTitle());
        assertEquals(1, repository().getHistoryFor(MAIL).size());
    }

    private void startServiceWithMessages(String messages) throws Exception {
        File file = File.createTempFile("messages", ".tsv");
        file.deleteOnExit();
        Files.write(file.toPath(), messages.getBytes(StandardCharsets.UTF_8));
        MessageServer server = new MessageServer(file.toPath(), 0);
        server.start();
        System.setProperty("message.server", "http://localhost:" + server.getPort() + "/message");
        try {
            startService();
        } finally {
            server.stop();
        }
    }

    private List<Notification> shownNotifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void serverMessagesWithBangAreShownAndEachTapOpensItsOwnLink() throws Exception {
        startServiceWithMessages("en\t0\tNew version! Rules for all apps.\thttps://example.com/news\nen\t99\tToo new!\thttps://example.com/later\n");
        Notification shown = shownNotifications().get(0);
        assertEquals("New version!", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(" Rules for all apps.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(new MessageCheckPrefs(app).isCheckDue());

        app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().remove("message_next_check").commit();
        startServiceWithMessages("en\t0\tQuiet hours! Set them in the rules.\thttps://example.com/quiet\n");
        Notification second = shownNotifications().get(0);
        assertEquals("Quiet hours!", second.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(second.contentIntent).getSavedIntent();
        UrlVisitActivity visit = Robolectric.buildActivity(UrlVisitActivity.class, tap).setup().get();
        assertEquals("https://example.com/quiet", shadowOf(visit).getNextStartedActivity().getDataString());
        assertTrue(visit.isFinishing());
    }

    @Test
    public void messageWithoutBangOrUnreachableServerShowsNothing() throws Exception {
        startService();
        assertTrue(shownNotifications().isEmpty());
        assertTrue(new MessageCheckPrefs(app).isCheckDue());

        startServiceWithMessages("en\t0\tAll is well.\thttps://example.com\n");
        assertTrue(shownNotifications().isEmpty());
        assertFalse(new MessageCheckPrefs(app).isCheckDue());
    }

    @Test
    public void exportProviderAnswersOnlyTheCompanionAndTheImporterCopiesFromIt() {
        repository().addRule(MAIL, "Inbox", "", RuleAction.Block, true, 0);
        ExportContentProvider provider = Robolectric.setupContentProvider(ExportContentProvider.class, "com.notic.export");
        Uri rules = Uri.parse("content://com.notic.export/notification_rule");

        for (String refused : new String[]{app.getPackageName(), "com.example.other"}) {
            shadowOf(provider).setCallingPackage(refused);
            assertNull(provider.query(rules, null, null, null, null));
        }
        shadowOf(provider).setCallingPackage("com.notic.pro");
        try (Cursor cursor = provider.query(rules, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }

        final List<String> reports = new ArrayList<>();
        ContentImporter.ImportListener listener = new ContentImporter.ImportListener() {
            @Override
            public void onProgress(ContentImporter.ImportTarget importTarget, int total, int processed) {
                reports.add(importTarget + " " + processed + "/" + total);
            }

            @Override
            public void onComplete() {
                reports.add("done");
            }

            @Override
            public void onError(Exception ex) {
                reports.add("error");
            }
        };
        new ContentImporter(app, listener).importAll();
        assertEquals("[Rules 1/1, done]", reports.toString());
        assertEquals(1, repository().getRulesFor(MAIL).size());
    }
}
