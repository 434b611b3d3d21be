/*
 * Rule dialog that edits a stored NotificationRule, dispatching through editRule. On binding it
 * switches off an empty title or message field.
 */
package com.mirotra.view.dialogs;

import android.view.View;

import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.RuleAction;

public class EditRuleDialog extends RuleQueueDialog {
    public static EditRuleDialog newEditRuleDialog(NotificationRule notificationRule) {
        return RuleDialog.withRuleArgs(new EditRuleDialog(), notificationRule.getId(), notificationRule.getPackageName(), notificationRule.getTitle(), notificationRule.getMessage(), notificationRule.isHistorySave(), notificationRule.getDelayMinutes());
    }

    @Override
    protected boolean canBlock() {
        // queueItem was loaded with getRule because the operation is EditRule, so the cast holds.
        // A rule that already blocks may keep blocking even when the base limit check would
        // refuse.
        return ((NotificationRule) queueItem).getAction() == RuleAction.Block || super.canBlock();
    }

    @Override
    protected RuleOperation getOperation() {
        return RuleOperation.EditRule;
    }

    @Override
    protected void bindViews(View view, String packageName, String title, String message, boolean historySave, long delay) {
        super.bindViews(view, packageName, title, message, historySave, delay);
        updateToggles(title, message);
    }
}
