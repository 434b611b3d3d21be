/*
 * Secondary dialog shown when a Block request is refused, offering Cancel, Buy, or falling back to
 * an allow rule. It is built from the parent rule dialog's current inputs, which travel through
 * its argument bundle together with the parent's operation and a message resource, so it needs no
 * bound edit fields. Buy hands off to the hosting activity as a BillingCallback. Allow dispatches
 * the stored inputs with RuleAction.Allow through the same RuleOperator path the parent uses.
 */
package com.mirotra.view.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.notic.R;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.view.billing.BillingCallback;

public class LimitDialog extends RuleQueueDialog {
    /**
     * Copied from the parent dialog rather than fixed, so Allow performs whichever add, queue-add
     * or edit the parent was doing.
     */
    private RuleOperation operation;
    private int dialogMessage;

    protected BillingCallback getBillingSubject() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BillingCallback) {
            return (BillingCallback) activity;
        }
        throw new RuntimeException("This dialog can be used only from IBuyingSubject activity");
    }

    private void buyRule(DialogInterface dialogInterface, int which) {
        getBillingSubject().onYearlyRequested();
    }

    /**
     * The operation and message id go into the bundle first; applyRuleArgs then adds the shared
     * rule keys to the same bundle and sets it as the arguments.
     */
    private static LimitDialog createDialog(long itemId, RuleOperation ruleOperation, String packageName, String title, String message, boolean historySave, long delay, int dialogMessage) {
        Bundle bundle = new Bundle();
        RuleArguments.putItemId(bundle, itemId);
        RuleArguments.putOperation(bundle, ruleOperation);
        RuleArguments.putDialogMessage(bundle, dialogMessage);
        return (LimitDialog) RuleDialog.applyRuleArgs(new LimitDialog(), bundle, itemId, packageName, title, message, historySave, delay);
    }

    protected static LimitDialog newLimitDialog(long itemId, RuleOperation ruleOperation, String packageName, String title, String message, boolean historySave, long delay) {
        return createDialog(itemId, ruleOperation, packageName, title, message, historySave, delay, R.string.free_version_rules_limitation);
    }

    protected static LimitDialog newBuyEndDialog(long itemId, RuleOperation ruleOperation, String packageName, String title, String message, boolean historySave, long delay) {
        return createDialog(itemId, ruleOperation, packageName, title, message, historySave, delay, R.string.social_message_buy_end);
    }

    public void onBuyClick(DialogInterface dialogInterface, int which) {
        buyRule(dialogInterface, which);
    }

    private void allowRule(DialogInterface dialogInterface, int which) {
        // Uses the fields read from the arguments instead of submitRule, because onCreateDialog
        // here never inflates the rule layout and the edit fields stay unset.
        dispatchRule(RuleAction.Allow, itemId, packageName, title, message, historySave, delay);
    }

    public void onAllowRuleClick(DialogInterface dialogInterface, int which) {
        allowRule(dialogInterface, which);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(dialogMessage);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.social_button_buy, new LimitBuyListener(this));
        builder.setPositiveButton(R.string.title_allow, new LimitAllowListener(this));
        return builder.create();
    }

    @Override
    protected RuleOperation getOperation() {
        return operation;
    }

    @Override
    protected void readArguments(Bundle bundle) {
        // The operation must be read before super.readArguments, which loads the queue item by
        // switching on getOperation; with operation still null that switch would throw.
        operation = RuleArguments.getOperation(bundle);
        dialogMessage = RuleArguments.getDialogMessage(bundle);
        super.readArguments(bundle);
    }
}
