/*
 * Turns a pending queued notification into a rule, dispatching through addFromQueue. History
 * saving starts on and the delay at zero, and the queue entry is completed or removed on dismiss.
 */
package com.mirotra.view.dialogs;

import com.mirotra.dal.dao.entity.PendingNotification;

public class QueueRuleDialog extends RuleQueueDialog {
    public static QueueRuleDialog newQueueRuleDialog(PendingNotification pendingNotification) {
        return RuleDialog.withRuleArgs(new QueueRuleDialog(), pendingNotification.getId(), pendingNotification.getPackageName(), pendingNotification.getTitle(), pendingNotification.getMessage(), true, 0);
    }

    @Override
    protected RuleOperation getOperation() {
        return RuleOperation.AddRuleFromQueue;
    }
}
