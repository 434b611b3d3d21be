/*
 * Checked-change listener that forwards the message switch to RuleDialog.onMessageChanged, which
 * enables or disables the message edit field.
 */
package com.mirotra.view.dialogs;

import android.widget.CompoundButton;

public final class MessageSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final RuleDialog dialog;

    public MessageSwitchListener(RuleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        this.dialog.onMessageChanged(compoundButton, checked);
    }
}
