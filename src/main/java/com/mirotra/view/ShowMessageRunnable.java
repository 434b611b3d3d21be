/*
 * Carries a message id to the UI thread, where run() has the given DialogHostActivity show it in a
 * message dialog.
 */
package com.mirotra.view;

public final class ShowMessageRunnable implements Runnable {
    public ShowMessageRunnable(final DialogHostActivity activity, final int messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        this.activity.showMessageOnUiThread(messageId);
    }
    private final DialogHostActivity activity;
    private final int messageId;
}
