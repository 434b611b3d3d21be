/*
 * Adds queue bookkeeping to rule dialogs: on creation it loads the item behind itemId, and for
 * queue-based dialogs it settles the pending entry when the dialog goes away. actionTaken records
 * whether Cancel or a submit ran. onDismiss then completes the queue item if so, and removes it
 * otherwise, for example after a back press.
 */
package com.mirotra.view.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.mirotra.dal.dao.entity.MessageEntity;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.util.Logger;

public abstract class RuleQueueDialog extends RuleDialog {
    protected MessageEntity queueItem;
    /**
     * Set by the button handlers, which run before the AlertDialog dismisses itself, so onDismiss
     * sees the final value.
     */
    boolean actionTaken = false;

    private void removeQueueItem() {
        try {
            Logger.logMessage("Removing from queue: " + itemId);
            getProvider().removeFromQueue(itemId);
        } catch (NullPointerException e) {
            Logger.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancel() {
        Logger.logCaller();
        actionTaken = true;
        if (getOperation() == RuleOperation.AddRuleFromQueue) {
            removeQueueItem();
        }
    }

    protected MessageEntity loadQueueItem(long itemId) {
        // AddRule and EditRule look up a stored rule by id, while AddRuleFromQueue looks up the
        // pending notification.
        switch (getOperation()) {
            case AddRuleFromQueue:
                return getProvider().getQueueItem(itemId);
            case EditRule:
                return getProvider().getRule(itemId);
            case AddRule:
                return getProvider().getRule(itemId);
            default:
                return null;
        }
    }

    @Override
    protected void submitRule(RuleAction ruleAction) {
        Logger.logCaller();
        actionTaken = true;
        super.submitRule(ruleAction);
    }

    @Override
    protected void readArguments(Bundle bundle) {
        super.readArguments(bundle);
        queueItem = loadQueueItem(itemId);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        Logger.logMessage("onDismiss: " + actionTaken);
        try {
            if (getOperation() == RuleOperation.AddRuleFromQueue) {
                Logger.logMessage("From queue");
                if (actionTaken) {
                    getProvider().completeQueueItem();
                } else {
                    removeQueueItem();
                }
            }
        } catch (NullPointerException e) {
            Logger.logException(e);
            e.printStackTrace();
        }
    }
}
