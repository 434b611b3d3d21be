/*
 * Click listener that forwards the limit dialog's neutral Buy button to LimitDialog.onBuyClick,
 * keeping a reference to that dialog.
 */
package com.mirotra.view.dialogs;

import android.content.DialogInterface;

public final class LimitBuyListener implements DialogInterface.OnClickListener {

    public final LimitDialog dialog;

    public LimitBuyListener(LimitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.onBuyClick(dialogInterface, which);
    }
}
