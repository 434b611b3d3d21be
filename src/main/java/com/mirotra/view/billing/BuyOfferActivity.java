/*
 * Runs the offer screen and decodes its answer. start opens the screen with request code 888, and
 * a button sets RESULT_OK with the "yearly" extra and closes it. handleResult, called from the
 * opener's onActivityResult, ignores other request codes, cancelled results and missing intents,
 * and reports yearly or full to the callback.
 */
package com.mirotra.view.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mirotra.model.prefs.AppSettings;
import com.notic.R;

/**
 * Offers the yearly subscription and the full version. The choice goes back to the opening
 * activity as the result, which handleResult turns into the purchase.
 */
public class BuyOfferActivity extends AppCompatActivity {
    private static final int REQUEST_CODE = 888;
    private static final String EXTRA_YEARLY = "yearly";

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, BuyOfferActivity.class), REQUEST_CODE);
    }

    public static void handleResult(PurchasePrefs prefs, BillingCallback callback, int requestCode, int resultCode, Intent intent) {
        // Leaving with Back sets no result, so resultCode is RESULT_CANCELED and nothing is
        // reported.
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        // A missing extra reads as false and so counts as the full version.
        if (intent.getBooleanExtra(EXTRA_YEARLY, false)) {
            callback.onYearlyPurchased();
        } else {
            callback.onFullPurchased();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        new AppSettings(this).applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_offer);
        findViewById(R.id.buttonYearly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(true);
            }
        });
        findViewById(R.id.buttonFull).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(false);
            }
        });
    }

    private void choose(boolean yearly) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_YEARLY, yearly));
        finish();
    }
}
