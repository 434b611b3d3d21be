/*
 * Base for the app's activities. On create it builds the settings, applies their theme, and builds
 * the purchase preferences that subclasses use. While resumed, it holds a receiver for the
 * database-update broadcast, which makes every Refreshable fragment refresh; reloadFragments does
 * the same for Reloadable fragments. Each start reads and then renews the last run time and may
 * prompt about the doze whitelist. A flag guarded by a lock records whether instance state has
 * been saved since the last create or restore.
 */
package com.mirotra.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.notic.R;
import com.mirotra.model.prefs.AppSettings;
import com.mirotra.model.service.ServiceUtils;
import com.mirotra.model.util.Logger;
import com.mirotra.view.billing.PurchasePrefs;
import com.mirotra.view.rules.Refreshable;
import com.mirotra.view.rules.Reloadable;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Settings and purchase state shared with subclasses
     */

    protected AppSettings preferences;

    protected PurchasePrefs billing;

    private boolean stateSaved = false;

    private final Object stateLock = new Object();

    /**
     * Uses the MIUI-specific message when ServiceUtils reports a MIUI device; the negative button
     * is added only when animate is true.
     */
    private void showDozeDialog(boolean animate) {
        AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
        int message = ServiceUtils.isMiuiDevice(this) ? R.string.doze_whitelist_info_miui : R.string.doze_whitelist_info;
        alertBuild.setMessage(message);
        alertBuild.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });

        if (animate) {
            alertBuild.setNegativeButton(android.R.string.cancel, null);
        }
        alertBuild.create().show();
    }

    /**
     * Returns early when animate is true or when less than one minute has passed since checkTime.
     * For example, a checkTime 30 000 ms ago gives an elapsed time of 30 000, below 60 000, so
     * nothing happens. Otherwise, if the service is not enabled, it is started and the dialog is
     * shown.
     */
    protected void checkDozeWhitelist(boolean animate, long checkTime) {
        long elapsed = System.currentTimeMillis() - checkTime;
        if (animate || (elapsed < 1000 * 60)) {
            return;
        }

        if (!ServiceUtils.isServiceEnabled(this)) {
            ServiceUtils.ensureRunning(this);
            showDozeDialog(false);
        }
    }

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the activity is
     * paused do not reach it.
     */
    public class DbUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.logCaller();
            refreshFragments();
        }
    }
    private DbUpdateReceiver dbReceiver;

    /**
     * Find all fragments of this activity and refresh their states
     */
    protected void refreshFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Null entries are skipped, and an exception from one fragment is logged so the remaining
        // fragments still refresh.
        for (Fragment fragment : fragments) {
            if (fragment == null) {
                continue;
            }

            try {
                if (fragment instanceof Refreshable) {
                    ((Refreshable)fragment).refresh();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Find all fragments of this activity and reload their states
     */
    protected void reloadFragments() {
        // Same walk as refreshFragments, but for Reloadable fragments and their reload().
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment == null) {
                continue;
            }

            try {
                if (fragment instanceof Reloadable) {
                    ((Reloadable)fragment).reload();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Guarded by stateLock, so a read from another thread sees the latest value written by the
     * lifecycle callbacks.
     */
    private void setStateSaved(boolean saved) {
        synchronized (stateLock) {
            stateSaved = saved;
        }
    }

    protected boolean isStateSaved() {
        synchronized (stateLock) {
            return stateSaved;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStateSaved(false);
        preferences = new AppSettings(this);
        // The theme is applied before super.onCreate so the window is built with it; billing is
        // created afterwards, so subclasses have both once super.onCreate returns.
        preferences.applyTheme(this);
        super.onCreate(savedInstanceState);
        billing = new PurchasePrefs(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerDbReceiver in onResume, which creates a fresh receiver each time, so
        // this removes the one from the latest resume.
        this.unregisterReceiver(dbReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setStateSaved(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerDbReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setStateSaved(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The previous check time is read before updateLastRun overwrites it. It is then passed
        // on as checkTime.
        long lastCheck = billing.getLastRunTime();
        billing.updateLastRun();
        // When isFirstRun() is true, checkDozeWhitelist returns without checking.
        boolean needCheck = billing.isFirstRun();
        checkDozeWhitelist(needCheck, lastCheck);
    }

    private void registerDbReceiver() {
        dbReceiver = new DbUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mirotra.db_update_action");
        registerReceiver(dbReceiver, intentFilter);
    }
}
