/*
 * Checked-change listener that forwards the title switch to RuleDialog.onTitleChanged, which
 * enables or disables the title edit field.
 */
package com.mirotra.view.dialogs;

import android.widget.CompoundButton;

public final class TitleSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final RuleDialog dialog;

    public TitleSwitchListener(RuleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        this.dialog.onTitleChanged(compoundButton, checked);
    }
}
