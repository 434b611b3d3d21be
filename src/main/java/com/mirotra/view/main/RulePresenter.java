/*
 * Turns the rule dialogs' requests into repository calls and shows the queue one item at a time.
 * completeQueueItem opens a dialog for the oldest pending notification. Confirming it through
 * addFromQueue adds the rule, dismisses the original notification for a Block rule, and deletes
 * the queue entry, so the next completeQueueItem call moves on.
 */
package com.mirotra.view.main;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mirotra.dal.NotificationRepository;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.PendingNotification;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.service.NotificationCommandReceiver;
import com.mirotra.view.dialogs.QueueRuleDialog;
import com.mirotra.view.dialogs.RulesActivity;

/**
 * Carries out what the rule dialogs ask for on the repository, and shows queued notifications to
 * the user one at a time.
 */
public class RulePresenter {
    private final RulesActivity activity;
    private final NotificationRepository repository;

    public RulePresenter(RulesActivity activity, NotificationRepository repository) {
        this.activity = activity;
        this.repository = repository;
    }

    public void addRule(String packageName, String title, String message, RuleAction action, boolean historySave, long delay) {
        repository.addRule(packageName, title, message, action, historySave, delay);
    }

    public void editRule(long itemId, String packageName, String title, String message, RuleAction action, boolean historySave, long delay) {
        // An unknown id changes nothing. The package of an existing rule is not changed here.
        NotificationRule rule = repository.getRule(itemId);
        if (rule != null) {
            repository.updateRule(rule, title, message, action, historySave, delay);
        }
    }

    /**
     * The queued notification may already be gone (a dialog dismissed before it removes it); the
     * rule is still added.
     */
    public void addFromQueue(long itemId, String packageName, String title, String message, RuleAction action, boolean historySave, long delay) {
        PendingNotification pending = repository.getPending(itemId);
        repository.addRule(packageName, title, message, action, historySave, delay);
        if (pending == null) {
            return;
        }
        if (action == RuleAction.Block) {
            // The dismiss broadcast uses the package, OS id and key stored with the queue entry,
            // so the original notification is removed while still showing.
            NotificationCommandReceiver.sendDismissBroadcast(activity, pending.getPackageName(), pending.getOsId(), pending.getKey());
        }
        // Deleting the entry lets the next completeQueueItem call pick the next-oldest item.
        repository.deletePending(itemId);
    }

    public PendingNotification getQueueItem(long itemId) {
        return repository.getPending(itemId);
    }

    public NotificationRule getRule(long itemId) {
        return repository.getRule(itemId);
    }

    public void removeFromQueue(long itemId) {
        repository.deletePending(itemId);
    }

    public long countBlocked(RuleAction action) {
        return repository.countRules(action);
    }

    /**
     * Shows the oldest queued notification, unless a queue dialog is still showing or the screen
     * can no longer show one.
     */
    public void completeQueueItem(RulesActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Showing a dialog after the state is saved would throw, so this waits for the next call,
        // for example the next onResume.
        if (activity.isFinishing() || fragmentManager.isStateSaved()) {
            return;
        }
        // Dialogs are shown under the class name as tag, which lets this lookup find one that is
        // already up and avoid stacking a second.
        DialogFragment shown = (DialogFragment) fragmentManager.findFragmentByTag(QueueRuleDialog.class.getName());
        Dialog shownDialog = shown == null ? null : shown.getDialog();
        if (shownDialog != null && shownDialog.isShowing()) {
            return;
        }
        PendingNotification oldest = null;
        for (PendingNotification item : repository.getAllPending()) {
            // The strict before() means that of equal timestamps the first one listed wins. An
            // empty queue shows nothing.
            if (oldest == null || item.getTimestamp().before(oldest.getTimestamp())) {
                oldest = item;
            }
        }
        if (oldest != null) {
            QueueRuleDialog.newQueueRuleDialog(oldest).show(fragmentManager, QueueRuleDialog.class.getName());
        }
    }
}
