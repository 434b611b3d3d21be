/*
 * Click listener that forwards the rule dialog's negative Block button to RuleDialog.onBlockClick,
 * which blocks or opens the limit dialog.
 */
package com.mirotra.view.dialogs;

import android.content.DialogInterface;

public final class RuleBlockListener implements DialogInterface.OnClickListener {
    public final RuleDialog dialog;

    public RuleBlockListener(RuleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.onBlockClick(dialogInterface, which);
    }
}
