/*
 * Activity base that hosts billing. A BillingManager is created after BaseActivity has built its
 * preferences, restores purchases on each resume, and is destroyed with the activity. Billing
 * callbacks start purchases, open the offer screen or show message dialogs. Purchase results from
 * other activities go to BuyOfferActivity.handleResult.
 */
package com.mirotra.view;

import android.content.Intent;
import android.os.Bundle;

import com.notic.R;
import com.mirotra.view.billing.BillingCallback;
import com.mirotra.view.billing.BillingManager;
import com.mirotra.view.billing.BuyOfferActivity;

public abstract class DialogHostActivity  extends BaseActivity implements
        BillingCallback {
    private BillingManager billingHelper;

    private void initBilling() {
        billingHelper = new BillingManager(this, this);
    }

    private void showMessageDialog(int messageId) {
        MessageDialogs.showMessageDialog(messageId, this);
    }

    /**
     * Actions for updating the UI after billing updates happen
     */
    @Override
    public void onStateChanged() {
        // When the full version is owned, the title switches before subclasses get the
        // onBillingReady hook.
        if (billing.isFullPurchased()) {
            setTitle(R.string.app_name_pro_in_free);
        }
        onBillingReady();
    }

    /**
     * Perform post-billing init here
     */
    protected void onBillingReady() {

    }

    @Override
    public void onYearlyPurchased() {
        billingHelper.buyYearly();
    }

    @Override
    public void onYearlyRequested() {
        BuyOfferActivity.start(this);
    }

    @Override
    public void showMessage(int messageId) {
        // Nothing is shown once the activity is finishing; otherwise the dialog is posted to the
        // UI thread, so this callback can be made from any thread.
        if (isFinishing()) return;

        runOnUiThread(new ShowMessageRunnable(this, messageId));
    }

    public void showMessageOnUiThread(int messageId) {
        showMessageDialog(messageId);
    }

    @Override
    public void setSubscriptionActive(boolean active) {

    }

    @Override
    public void onFullPurchased() {
        billingHelper.buyFullVersion();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BuyOfferActivity.handleResult(billing, this, requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the manager that initBilling created in onCreate.
        billingHelper.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        billingHelper.restorePurchases();
    }
}
