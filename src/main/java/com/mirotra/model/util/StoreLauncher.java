/*
 * Opens links through ACTION_VIEW intents. rateApp opens this app's store listing using the market
 * scheme and falls back to the web store page when no activity handles that scheme. openUrl
 * catches ActivityNotFoundException and shows a long toast instead.
 */
package com.mirotra.model.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class StoreLauncher {
    public static Intent createViewIntent(String uri){
        // Uri.parse does not validate the string, so a bad URI surfaces only when an activity is
        // started.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private void openStoreListing(Context context, String appPackage) {
        Uri uri = Uri.parse("market://details?id=" + appPackage);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The flag is cleared only in the catch, so only ActivityNotFoundException triggers the
        // web fallback, and other exceptions propagate.
        boolean openedStore = true;
        try {
            context.startActivity(goToMarket);
            openedStore = true;
        } catch (ActivityNotFoundException e) {
            openedStore = false;
        }

        if (!openedStore)
            openUrl(context, "https://play.google.com/store/apps/details?id=" + appPackage);
    }

    public void rateApp(Context context) {
        // Uses the running app's own package name as the store listing id.
        String packageName = context.getPackageName();
        openStoreListing(context, packageName);
    }

    public void openUrl(Context context, String uri){
        try {
            context.startActivity(createViewIntent(uri));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, String.format("Failed to visit url %s. Maybe you don't have browser for it", uri), Toast.LENGTH_LONG).show();
        }
    }
}
