/*
 * Click listener that forwards the limit dialog's positive Allow button to
 * LimitDialog.onAllowRuleClick, keeping a reference to that dialog.
 */
package com.mirotra.view.dialogs;

import android.content.DialogInterface;

public final class LimitAllowListener implements DialogInterface.OnClickListener {
    public final LimitDialog dialog;

    public LimitAllowListener(LimitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.onAllowRuleClick(dialogInterface, which);
    }
}
