/*
 * Click listener that forwards the rule dialog's positive Allow button to RuleDialog.onAllowClick,
 * which submits an allow rule.
 */
package com.mirotra.view.dialogs;

import android.content.DialogInterface;

public final class RuleAllowListener implements DialogInterface.OnClickListener {
    public final RuleDialog dialog;

    public RuleAllowListener(RuleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.onAllowClick(dialogInterface, which);
    }
}
