/*
 * Reads the owned-product flags that BillingManager writes. The setters are package-private, so
 * only code in this package can change the flags. Either a full purchase or an active yearly
 * subscription unlocks the full version.
 */
package com.mirotra.view.billing;

import android.content.Context;

import com.mirotra.model.prefs.TrackingPreferences;

/**
 * The products owned, as BillingManager last read them from the store.
 */
public class PurchasePrefs extends TrackingPreferences {
    public PurchasePrefs(Context context) {
        super(context);
    }

    public boolean isFullPurchased() {
        return getBoolean2("full_purchased", false);
    }

    public boolean isFullVersionActive() {
        return isFullPurchased() || getBoolean2("yearly_active", false);
    }

    void setFullPurchased(boolean purchased) {
        putBoolean("full_purchased", purchased);
    }

    void setYearlyActive(boolean active) {
        putBoolean("yearly_active", active);
    }
}
