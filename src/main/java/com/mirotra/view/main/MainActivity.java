/*
 * The main screen keeps the chosen page through billing.setPageType and rebuilds it on create and
 * after rules are added or an import completes. A first-run import runs on a separate thread. Its
 * listener callbacks switch to the UI thread before touching views or billing. Backups are written
 * to and read from one backup.json file in app storage. Filtering is toggled from the menu, and a
 * refresh broadcast is sent afterwards.
 */
package com.mirotra.view.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mirotra.dal.ContentImporter;
import com.mirotra.dal.JsonBackup;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.PageType;
import com.mirotra.model.prefs.RatePreferences;
import com.mirotra.model.service.NotificationCommandReceiver;
import com.mirotra.model.util.AppStorage;
import com.mirotra.model.util.StoreLauncher;
import com.mirotra.view.addapp.AddRuleForAppActivity;
import com.mirotra.view.dialogs.RulesActivity;
import com.mirotra.view.pages.history.HistoryListFragment;
import com.mirotra.view.rules.RulesListFragment;
import com.notic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Scanner;

/**
 * The launcher screen: shows the page the user chose last (Allow rules, Block rules or History),
 * and from its menu adds rules, switches pages and filtering, backs up and opens the settings. On
 * resume it asks for notification access, shows queued notifications and may offer rating.
 */
public class MainActivity extends RulesActivity implements ContentImporter.ImportListener {
    private static final int SETTINGS_REQUEST_CODE = 555;
    /**
     * Indexed by PageType.ordinal(), so the order must follow the enum's Allow, Block, History
     * order; for example, History has ordinal 2 and gets page_history.
     */
    private static final int[] PAGE_TITLES = {R.string.page_allow, R.string.page_block, R.string.page_history};

    private final NotificationPermissionHelper permissionHelper = new NotificationPermissionHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        showPage(billing.getPageType());
        // The import runs off the UI thread. onProgress, onComplete and onError may therefore
        // arrive on that thread, which is why each one posts its work with runOnUiThread.
        if (billing.shouldImport()) {
            final ContentImporter importer = new ContentImporter(this, this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    importer.importAll();
                }
            }).start();
        }
    }

    private void showPage(PageType pageType) {
        // The page is saved before it is built, so onCreate and onActivityResult can restore it
        // later through getPageType.
        billing.setPageType(pageType);
        Fragment page = pageType == PageType.History ? new HistoryListFragment()
                : RulesListFragment.newInstance(pageType == PageType.Allow ? RuleAction.Allow : RuleAction.Block);
        // replace keeps a single page fragment in the container, and a fresh fragment instance
        // reloads its list.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commit();
        getSupportActionBar().setSubtitle(PAGE_TITLES[pageType.ordinal()]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the first run ensurePermission is called every time. On the first run the request
        // is made only while notification access is off.
        if (!billing.isFirstRun()) {
            permissionHelper.ensurePermission(this);
        } else if (!NotificationPermissionHelper.isNotificationAccessEnabled(this)) {
            permissionHelper.requestPermission(this);
        }
        // Queued notifications are offered again on every resume.
        completeQueueItem();
        final RatePreferences ratePreferences = new RatePreferences(this);
        if (ratePreferences.shouldOfferRate()) {
            new AlertDialog.Builder(this).setMessage(R.string.rate_message)
                    .setNegativeButton(R.string.rate_later, null)
                    .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new StoreLauncher().rateApp(MainActivity.this);
                            // The rate state is reset only when the user chooses to rate now;
                            // "later" leaves it unchanged.
                            ratePreferences.resetRateState();
                        }
                    }).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == AddRuleForAppActivity.REQUEST_CODE) {
            // The current page is rebuilt so that a rule added on the other screen appears.
            showPage(billing.getPageType());
        } else if (requestCode == SETTINGS_REQUEST_CODE) {
            // recreate rebuilds the activity, so changed settings take effect here.
            recreate();
        }
        // This runs for every request code, including those handled above.
        permissionHelper.checkPermissionResult(this, requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check mark is refreshed each time the menu opens, so it matches the current
        // filtering state.
        menu.findItem(R.id.filtering).setChecked(billing.isEnabled());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int clicked = item.getItemId();
        if (clicked == R.id.add_rule) {
            startActivityForResult(new Intent(this, AddRuleForAppActivity.class), AddRuleForAppActivity.REQUEST_CODE);
        } else if (clicked == R.id.page_allow) {
            showPage(PageType.Allow);
        } else if (clicked == R.id.page_block) {
            showPage(PageType.Block);
        } else if (clicked == R.id.page_history) {
            showPage(PageType.History);
        } else if (clicked == R.id.filtering) {
            billing.setEnabled(!billing.isEnabled());
            // The broadcast tells the other components that the filtering flag changed.
            NotificationCommandReceiver.sendRefreshBroadcast(this);
        } else if (clicked == R.id.export_backup) {
            exportBackup();
        } else if (clicked == R.id.import_backup) {
            importBackup();
        } else if (clicked == R.id.settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), SETTINGS_REQUEST_CODE);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void exportBackup() {
        File file = new File(AppStorage.resolvePath("backup.json"));
        // mkdirs creates missing folders so that opening the file does not fail on them.
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(new JsonBackup(repository).exportJson(true, true));
            showToast(getString(R.string.backup_exported, file.getPath()));
        } catch (Exception e) {
            showToast(getString(R.string.backup_failed, e.getMessage()));
        }
    }

    private void importBackup() {
        // The delimiter "\A" matches only at the start of input, so next() returns the whole file
        // as one token. An empty or missing file throws, and that lands in the failure toast.
        try (Scanner scanner = new Scanner(new File(AppStorage.resolvePath("backup.json")), "UTF-8")) {
            new JsonBackup(repository).importJson(scanner.useDelimiter("\\A").next());
            showToast(getString(R.string.backup_imported));
        } catch (Exception e) {
            showToast(getString(R.string.backup_failed, e.getMessage()));
        }
        // The fragments are reloaded even after a failed import, so the lists show what the
        // repository holds now.
        reloadFragments();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProgress(final ContentImporter.ImportTarget importTarget, final int total, final int processed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setSubtitle(getString(R.string.import_progress, importTarget.name(), processed, total));
            }
        });
    }

    @Override
    public void onComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The import is marked done before the page is rebuilt with the imported data.
                billing.markImported();
                showPage(billing.getPageType());
            }
        });
    }

    @Override
    public void onError(final Exception ex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.import_failed, ex.getMessage()));
            }
        });
    }
}
