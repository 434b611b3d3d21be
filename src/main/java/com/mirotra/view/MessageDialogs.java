/*
 * Shows an alert with the given string resource as its message and a single OK button that only
 * dismisses it.
 */
package com.mirotra.view;

import android.app.AlertDialog;
import android.content.Context;

public class MessageDialogs {
    public static void showMessageDialog(int messageId, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
