/*
 * Passes purchases to StoreBilling and, after any purchase succeeds, re-reads every owned product.
 * That set overwrites both flags in PurchasePrefs and is reported to the screen through
 * BillingCallback. Call destroy when the screen is done with the store.
 */
package com.mirotra.view.billing;

import android.app.Activity;

import com.mirotra.stubs.StoreBilling;
import com.notic.R;

import java.util.Set;

/**
 * Buys and restores the full version and the yearly subscription through the store's billing
 * service, and keeps PurchasePrefs in step with what the store says is owned.
 */
public class BillingManager {
    static final String PRODUCT_FULL = "full_version";
    static final String PRODUCT_YEARLY = "yearly";

    private final StoreBilling store = new StoreBilling();
    private final PurchasePrefs prefs;
    private final BillingCallback callback;

    public BillingManager(Activity activity, BillingCallback callback) {
        this.prefs = new PurchasePrefs(activity);
        this.callback = callback;
    }

    public void restorePurchases() {
        // Both flags are rewritten from the owned set, so a product no longer owned is cleared.
        // For example, owning only "full_version" sets full to true and yearly to false, and
        // reports the subscription as inactive.
        Set<String> owned = store.queryOwned();
        prefs.setFullPurchased(owned.contains(PRODUCT_FULL));
        prefs.setYearlyActive(owned.contains(PRODUCT_YEARLY));
        callback.setSubscriptionActive(owned.contains(PRODUCT_YEARLY));
        callback.onStateChanged();
    }

    private void buy(String productId) {
        if (store.purchase(productId)) {
            // After a successful purchase everything is re-read from the store, rather than only
            // the bought product being set.
            restorePurchases();
        } else {
            callback.showMessage(R.string.purchase_not_completed);
        }
    }

    public void buyFullVersion() {
        buy(PRODUCT_FULL);
    }

    public void buyYearly() {
        buy(PRODUCT_YEARLY);
    }

    public void destroy() {
        store.release();
    }
}
