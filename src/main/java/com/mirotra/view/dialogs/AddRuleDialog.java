/*
 * Rule dialog for adding a rule prefilled from an existing NotificationRule. On binding it
 * switches off the title or message field whose prefilled text is empty.
 */
package com.mirotra.view.dialogs;

import android.view.View;

import com.mirotra.dal.dao.entity.NotificationRule;

public class AddRuleDialog extends RuleQueueDialog {
    /**
     * The rule's id goes into the arguments, so RuleQueueDialog can reload the rule through
     * getRule when the fragment is created.
     */
    public static AddRuleDialog newAddRuleDialog(NotificationRule notificationRule) {
        return RuleDialog.withRuleArgs(new AddRuleDialog(), notificationRule.getId(), notificationRule.getPackageName(), notificationRule.getTitle(), notificationRule.getMessage(), notificationRule.isHistorySave(), notificationRule.getDelayMinutes());
    }

    @Override
    protected RuleOperation getOperation() {
        return RuleOperation.AddRule;
    }

    @Override
    protected void bindViews(View view, String packageName, String title, String message, boolean historySave, long delay) {
        super.bindViews(view, packageName, title, message, historySave, delay);
        updateToggles(title, message);
    }
}
