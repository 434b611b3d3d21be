/*
 * Click listener that forwards the rule dialog's neutral Cancel button to
 * RuleDialog.onCancelClick, which runs the subclass's onCancel.
 */
package com.mirotra.view.dialogs;

import android.content.DialogInterface;

public final class RuleCancelListener implements DialogInterface.OnClickListener {
    public final RuleDialog dialog;

    public RuleCancelListener(RuleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.onCancelClick(dialogInterface, which);
    }
}
