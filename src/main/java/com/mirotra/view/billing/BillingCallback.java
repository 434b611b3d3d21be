package com.mirotra.view.billing;

/**
 * What a screen does when buying or restoring purchases has a result.
 */
public interface BillingCallback {
    void onStateChanged();

    void onYearlyPurchased();

    void onYearlyRequested();

    void showMessage(int messageId);

    void setSubscriptionActive(boolean active);

    void onFullPurchased();
}
