/*
 * Add-rule dialog for a rule not taken from the queue: item id -1, history saving on, no delay,
 * and cancelling does nothing.
 */
package com.mirotra.view.dialogs;

public class NewRuleDialog extends RuleDialog {
    public static NewRuleDialog newUnqueuedRuleDialog(String packageName, String title, String message) {
        return withRuleArgs(new NewRuleDialog(), -1, packageName, title, message, true, 0);
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected RuleOperation getOperation() {
        return RuleOperation.AddRule;
    }
}
