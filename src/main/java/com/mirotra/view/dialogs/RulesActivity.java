/*
 * Builds the presenter lazily on first use and creates a repository there if onCreate has not yet
 * set one, so dialog callbacks work whichever runs first. Operations that change rules (add, add
 * from queue, edit) call reloadFragments after the presenter returns. Lookups, counting and queue
 * completion or removal do not reload.
 */
package com.mirotra.view.dialogs;

import android.os.Bundle;

import com.mirotra.dal.NotificationRepository;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.PendingNotification;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.view.DialogHostActivity;
import com.mirotra.view.main.RulePresenter;

/**
 * Host for rule dialogs: implements RuleOperator and RuleProvider by forwarding every call to a
 * RulePresenter. Rule changes also reload the fragments that show rules.
 */
public abstract class RulesActivity extends DialogHostActivity implements RuleDialog.RuleOperator, RuleDialog.RuleProvider {
    protected NotificationRepository repository;
    private RulePresenter presenter;

    @Override
    public void completeQueueItem() {
        getPresenter().completeQueueItem(this);
    }

    @Override
    public void addFromQueue(long itemId, String packageName, String ruleTitle, String ruleMessage, RuleAction ruleAction, boolean historySave, long ruleDelay) {
        getPresenter().addFromQueue(itemId, packageName, ruleTitle, ruleMessage, ruleAction, historySave, ruleDelay);
        // Reloads after the presenter call, so fragments show the changed rules.
        reloadFragments();
    }

    @Override
    public PendingNotification getQueueItem(long itemId) {
        return getPresenter().getQueueItem(itemId);
    }

    @Override
    public NotificationRule getRule(long itemId) {
        return getPresenter().getRule(itemId);
    }

    @Override
    public void removeFromQueue(long itemId) {
        getPresenter().removeFromQueue(itemId);
    }

    @Override
    public void addRule(String packageName, String ruleTitle, String ruleMessage, RuleAction action, boolean historySave, long ruleDelay) {
        getPresenter().addRule(packageName, ruleTitle, ruleMessage, action, historySave, ruleDelay);
        reloadFragments();
    }

    protected RulePresenter getPresenter() {
        // Reuses repository when it is already set; otherwise it creates one here, so a call
        // before onCreate still has a data source.
        if (presenter == null) {
            if (repository == null) {
                repository = new NotificationRepository(this);
            }
            presenter = new RulePresenter(this, repository);
        }
        return presenter;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        repository = new NotificationRepository(this);
    }

    @Override
    public void editRule(long itemId, String packageName, String ruleTitle, String ruleMessage, RuleAction ruleAction, boolean historySave, long ruleDelay) {
        getPresenter().editRule(itemId, packageName, ruleTitle, ruleMessage, ruleAction, historySave, ruleDelay);
        reloadFragments();
    }

    @Override
    public long countBlocked(RuleAction action) {
        // Backs the free-version blocking limit in RuleDialog.canBlock.
        return getPresenter().countBlocked(action);
    }
}
