/*
 * Stores notification rules in the notification_rule table, each pairing a package, title and
 * message with a Block or Allow action, a history-save flag and a delay. The action is kept as the
 * enum constant name and the flag as 1 or 0, and readEntity and toValues convert both ways. Query
 * helpers filter by action alone or together with the key columns, and listPackages returns each
 * package that has at least one rule.
 */
package com.mirotra.dal.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.mirotra.dal.DatabaseHelper;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class NotificationRuleDao extends KeyedEntityDao<NotificationRule> {


    public NotificationRuleDao(DatabaseHelper database) {
        super("notification_rule", database);
    }

    /**
     * The action is compared by its constant name, e.g. RuleAction.Block matches rows whose action
     * column holds "Block".
     */
    public List<NotificationRule> findByAction(RuleAction action) {
        return query(null, "action = ?", new String[]{action.name()}, null, null, null);
    }

    public List<NotificationRule> findByPackageAndAction(String packageName, RuleAction action) {
        return query(null, "package = ? AND action = ?", new String[]{packageName, action.name()}, null, null, null);
    }

    public List<NotificationRule> findByPackageTitleMessageAndAction(String packageName, String title, String message, RuleAction action) {
        return query(null, "package = ? AND title = ?  AND message = ? AND action = ?", new String[]{packageName, title, message, action.name()}, null, null, null);
    }

    public List<String> listPackages() {
        ArrayList<String> packages = new ArrayList<String>();
        synchronized (DatabaseHelper.lock) {
            // The first argument asks for distinct rows and the package column is also grouped, so
            // each package appears once. Only that column is fetched, which is why readPackage is
            // the only reader used here.
            Cursor c = database.getReadableDatabase().query(true, getTableName(), new String[]{"package"}, null, null, "package", null, null, null);
            try {
                if (c.moveToFirst()) {
                    do {
                        String item = readPackage(c);
                        packages.add(item);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            c.close();
        }
        return packages;
    }

    public long countByAction(RuleAction action) {
        synchronized (DatabaseHelper.lock) {
            // Counts matching rows in SQL without building entities, giving zero when no rule has
            // the action.
            return DatabaseUtils.queryNumEntries(
                    database.getReadableDatabase(),
                    getTableName(),
                    "action = ?",
                    new String[]{action.name()});
        }
    }

    @Override
    public NotificationRule readEntity(Cursor c) {
        return new NotificationRule(
                readId(c),
                readPackage(c),
                readTitle(c),
                readMessage(c),
                readAction(c),
                readHistorySave(c),
                readDelay(c));
    }

    private long readDelay(Cursor c) {
        return readLong(c, "delay");
    }

    private boolean readHistorySave(Cursor c) {
        // Any stored value other than 1, including 0, reads as false.
        return readInt(c, "history_save") == 1;
    }

    private RuleAction readAction(Cursor c) {
        String actionStr = readString(c, "action");
        RuleAction action;
        // valueOf throws both for a name that is no constant and for a null column, so both cases
        // reach the fallback.
        try {
            action = RuleAction.valueOf(actionStr);
        } catch (Exception e) {
            action = RuleAction.Allow; // fall back to Allow for unknown values
        }
        return action;
    }

    @Override
    protected ContentValues toValues(NotificationRule entity) {
        ContentValues values = putKeyFields(entity);
        values.put("action", entity.getAction().name());

        int historySave = toFlag(entity.isHistorySave());
        values.put("history_save", historySave);

        // Stored as given; NotificationRule.getDelayMinutes treats the value as milliseconds.
        values.put("delay", entity.getDelay());
        return values;
    }

    private int toFlag(boolean flag) {
        return flag ? 1 : 0;
    }
}
