/*
 * Represents a stored rule with its action, history flag and delay, and decides whether a
 * notification's title and message match it.
 */
package com.mirotra.dal.dao.entity;

public class NotificationRule extends MessageEntity {
    private final RuleAction action;
    private final boolean historySave;
    private final long delay;

    public NotificationRule(long id, String packageName, String title, String text, RuleAction action, boolean historySave, long delay) {
        super(id, packageName, title, text);
        this.action = action;
        this.historySave = historySave;
        this.delay = delay;
    }

    /**
     * An empty filter matches anything; otherwise it is a substring test, e.g. filter "sale"
     * matches field "Big sale today".
     */
    private boolean matchesField(String field, String filter) {
        return filter.length() == 0 || field.contains(filter);
    }

    public RuleAction getAction() {
        return action;
    }

    public long getDelay() {
        return delay;
    }

    public long getDelayMinutes() {
        // Integer division drops remainders, e.g. 150000 ms gives 2 minutes.
        return delay / 1000 / 60;
    }

    public boolean isExactMatch(String title, String message) {
        return getTitle().equals(title) && getMessage().equals(message);
    }

    public boolean isWildcard() {
        return getTitle().length() == 0 && getMessage().length() == 0;
    }

    /**
     * A rule with empty title and message matches every notification; otherwise each non-empty
     * rule field must appear inside the matching notification field.
     */
    public boolean matchesRule(String title, String message) {
        return isWildcard() || (matchesField(title, getTitle()) && matchesField(message, getMessage()));
    }

    public boolean isHistorySave() {
        return historySave;
    }
}
