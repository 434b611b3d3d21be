/*
 * Handles each notification Android posts to the listener. It finds the matching rule through the
 * rule index, records history and counters, and then blocks the notification at once or after a
 * delay, or remembers the history row it belongs to. Notifications that no rule covers are snoozed
 * or queued for the user. onCreate builds all collaborators, so every other method depends on it
 * having run. clearAllNotifications and refreshState reload the rules from the repository.
 */
package com.mirotra.model.service;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.mirotra.dal.NotificationRepository;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.prefs.AppSettings;
import com.mirotra.model.prefs.TrackingPreferences;

import java.util.Calendar;

/**
 * The notification listener: applies the rules to every notification Android posts, keeps history
 * and queues notifications that no rule covers. Rules for a package come before rules for all apps
 * (package "").
 */
public class NotificationInterceptor extends NotificationListenerService {
    private NotificationRepository repository;
    private NotificationRuleIndex ruleIndex;
    private PendingNotificationQueue delayedQueue;
    private SnoozeStore snoozeStore;
    private NotificationIdStore idStore;
    private AppSettings appSettings;
    private TrackingPreferences trackingPreferences;
    private NotificationCommandReceiver commandReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        repository = new NotificationRepository(this);
        // The index is built from the repository, so the repository has to exist first.
        ruleIndex = new NotificationRuleIndex(repository);
        delayedQueue = new PendingNotificationQueue(this);
        snoozeStore = new SnoozeStore(this);
        idStore = new NotificationIdStore(this);
        appSettings = new AppSettings(this);
        trackingPreferences = new TrackingPreferences(this);
        // The receiver is registered here and unregistered in onDestroy; the two calls must stay
        // paired.
        commandReceiver = NotificationCommandReceiver.register(this);
        NotificationSyncTask syncTask = new NotificationSyncTask(this);
        if (syncTask.isReady()) {
            syncTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Skipping this app's own package keeps its own notifications, such as message
        // notifications, out of the rules and the queue. While tracking is off, nothing is counted
        // or changed.
        if (getPackageName().equals(sbn.getPackageName()) || !trackingPreferences.isEnabled()) {
            return;
        }
        // Counted before the rule lookup, so the total includes notifications that no rule covers.
        trackingPreferences.incrementTotal();
        Notification notification = sbn.getNotification();
        String title = NotificationRepository.getTitle(notification);
        String text = NotificationRepository.getText(notification);
        NotificationRule rule = findRule(sbn.getPackageName(), title, text);
        if (rule == null) {
            if (appSettings.shouldShowNotification(sbn.isOngoing())) {
                // A notification that the snooze store does not take is queued for the user. The
                // store is saved in both cases.
                if (!snoozeStore.snoozeNotification(sbn.getKey(), title, text)) {
                    repository.addPending(sbn.getPackageName(), title, text, sbn.getId(), sbn.getKey());
                }
                snoozeStore.save();
            }
            return;
        }

        // A return of -1 is treated as "no history row", for example when the rule does not log.
        long historyId = repository.addHistoryIfLogged(rule, sbn.getPackageName(), title, text, Calendar.getInstance());
        if (rule.getAction() == RuleAction.Block) {
            trackingPreferences.incrementBlocked();
            // A Block rule with a positive delay is left showing and handed to the delayed queue;
            // a delay of zero cancels it now.
            if (rule.getDelay() > 0) {
                delayedQueue.schedule(sbn.getPackageName(), sbn.getId(), sbn.getKey(), rule.getDelay());
            } else {
                cancelNotification(sbn.getKey());
            }
        } else if (historyId != -1) {
            // For an allowed notification that was logged, the mapping to its history row is kept
            // until onNotificationRemoved drops it.
            idStore.putNotification(sbn, historyId);
        }
    }

    /**
     * Rules for the posting package win. Only when none of them matches are the all-apps rules
     * (package "") tried. For example, a package with no matching rule of its own falls back to a
     * matching "" rule.
     */
    private NotificationRule findRule(String packageName, String title, String text) {
        NotificationRule rule = ruleIndex.findRule(packageName, title, text);
        return rule != null ? rule : ruleIndex.findRule("", title, text);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        idStore.removeNotificationId(sbn);
    }

    void dismissNotification(String packageName, int id, String key) {
        cancelNotification(key);
    }

    void removeNotification(String packageName, int id) {
        for (StatusBarNotification sbn : getActiveNotifications()) {
            // Both the id and the package must match. Every active notification that matches is
            // cancelled.
            if (sbn.getId() == id && sbn.getPackageName().equals(packageName)) {
                cancelNotification(sbn.getKey());
            }
        }
    }

    /**
     * After a rule change: the new rules apply at once, and what a Block rule without delay now
     * matches is removed.
     */
    void clearAllNotifications() {
        // The rules are reloaded first, so the sweep below uses the changed rules.
        refreshState();
        for (StatusBarNotification sbn : getActiveNotifications()) {
            if (getPackageName().equals(sbn.getPackageName())) {
                continue;
            }
            String title = NotificationRepository.getTitle(sbn.getNotification());
            String text = NotificationRepository.getText(sbn.getNotification());
            NotificationRule rule = findRule(sbn.getPackageName(), title, text);
            // Only undelayed Block rules cancel here; notifications matched by delayed Block rules
            // or by Allow rules stay.
            if (rule != null && rule.getAction() == RuleAction.Block && rule.getDelay() == 0) {
                cancelNotification(sbn.getKey());
            }
        }
    }

    void refreshState() {
        ruleIndex.reload(repository);
    }
}
