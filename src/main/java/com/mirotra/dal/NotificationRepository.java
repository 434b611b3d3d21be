/*
 * Central data access for notification rules, pending notifications and history, built on the
 * shared database helper from DatabaseProvider. Each method creates a short-lived DAO over that
 * helper and performs one query or change. Rule writes send a clear-all broadcast through
 * NotificationCommandReceiver. History additions trim old entries by the full-version flag and
 * retention setting, then send a database update broadcast. The static helpers read notification
 * text and insert rules without broadcasting, so ContentImporter can reuse them.
 */
package com.mirotra.dal;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.mirotra.dal.dao.NotificationRuleDao;
import com.mirotra.dal.dao.PendingNotificationDao;
import com.mirotra.dal.dao.entity.HistoryEntry;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.PendingNotification;
import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.dal.history.HistoryDao;
import com.mirotra.dal.history.HistoryItem;
import com.mirotra.model.prefs.AppSettings;
import com.mirotra.model.prefs.FeatureFlags;
import com.mirotra.model.service.NotificationCommandReceiver;
import com.mirotra.view.billing.PurchasePrefs;
import com.mirotra.view.apps.PackageQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationRepository extends DatabaseProvider {
	private final Context context;
	private final AppSettings appSettings;
	private final PurchasePrefs purchasePrefs;

	public NotificationRepository(Context context) {
		super(context);
		this.context = context;
		appSettings = new AppSettings(context);
		purchasePrefs = new PurchasePrefs(context);
	}

	/**
	 * Bundle.getCharSequence returns def when the key is absent or maps to null, so with the
	 * non-null defaults passed below, toString never runs on null.
	 */
	private static String getCharSequenceExtra(
			Notification notification,
			String key,
			CharSequence def) {
		return notification.extras.getCharSequence(key, def).toString();
	}

	public static String getText(Notification notification) {
		return getCharSequenceExtra(notification, Notification.EXTRA_TEXT, "");
	}

	public static String getTitle(Notification notification) {
		return getCharSequenceExtra(notification, Notification.EXTRA_TITLE, "");
	}

	public List<NotificationRule> getRules(String packageName, RuleAction action) {
		NotificationRuleDao dao = new NotificationRuleDao(getHelper());
		return dao.findByPackageAndAction(packageName, action);
	}

	public long countRules(RuleAction action) {
		return new NotificationRuleDao(getHelper()).countByAction(action);
	}

	public boolean hasPending(String packageName, String title, String message) {
		PendingNotificationDao dao = new PendingNotificationDao(getHelper());
		List<PendingNotification> existing = dao.findByPackageTitleMessage(packageName, title, message);

		return existing.size() > 0;
	}

	public void deletePending(long id) {
		PendingNotificationDao dao = new PendingNotificationDao(getHelper());
		dao.deleteById(id);
	}

	/**
	 * Appends to the caller's lists without clearing them; isWildcard puts each rule in exactly
	 * one of the two.
	 */
	public void splitByWildcard(List<NotificationRule> rules,
	                           List<NotificationRule> wildcard,
	                           List<NotificationRule> exact) {
		for (NotificationRule rule : rules) {
			if (rule.isWildcard())
				wildcard.add(rule);
			else
				exact.add(rule);
		}
	}

	/**
	 * Keeps one pending row per package. If findByPackage returns rows, the last one is
	 * overwritten with this notification and keeps its id; otherwise a new row is inserted. The id
	 * is returned either way, and the timestamp is the current time.
	 */
	public long addPending(
			String packageName,
			String title,
			String text,
			int id,
			String key) {
		PendingNotificationDao dao = new PendingNotificationDao(getHelper());
		PendingNotification item =
				new PendingNotification(
						-1,
						packageName,
						title,
						text,
						Calendar.getInstance(),
						id,
						key);

		// -1 means the package has no pending row yet.
		long oldId = lastPendingId(dao, packageName);

		if (oldId == -1)
			return dao.insert(item);

		dao.update(oldId, item);
		return oldId;
	}

	private long lastPendingId(PendingNotificationDao dao, String packageName) {
		List<PendingNotification> existing = dao.findByPackage(packageName);
		if (existing.size() == 0)
			return -1;
		else
			return existing.get(existing.size() - 1).getId();
	}

	/**
	 * Returns the new rule's id, or the id of an existing identical rule; the clear-all broadcast
	 * is sent in both cases.
	 */
	public long addRule(String packageName, String title, String message, RuleAction action,
	                    boolean historySave, long delay) {
		NotificationRuleDao dao = new NotificationRuleDao(getHelper());
		long id = insertRuleIfAbsent(dao, packageName, title, message, action, historySave, delay);
		sendDbChanged();
		return id;
	}

	/**
	 * Matches on package, title, message and action only, so an existing match keeps its own
	 * historySave and delay, and differing values passed here are not applied. Being static and
	 * sending no broadcast, it suits per-row use in bulk imports.
	 */
	public static long insertRuleIfAbsent(NotificationRuleDao dao, String packageName, String title,
	                                       String message, RuleAction action, boolean historySave, long delay) {
		List<NotificationRule> existingRules = dao.findByPackageTitleMessageAndAction(packageName,
				title,
				message,
				action);

		if (existingRules.size() > 0)
			return existingRules.get(0).getId();

		return dao.insert(new NotificationRule(-1,
				packageName,
				title,
				message,
				action,
				historySave,
				delay));
	}

	/**
	 * Deletes history entries older than the retention period when the full version is active
	 */
	private void trimHistory(HistoryDao dao) {
		// Trimming applies only to the full version; a retention of 0 or less keeps everything.
		if (!purchasePrefs.isFullVersionActive())
			return;

		int historyExpiry = appSettings.getHistoryRetentionDays();
		if (historyExpiry <= 0)
			return;

		// With 30 days of retention, the cutoff passed to deleteOlderThan is the current time
		// minus 30 days.
		Calendar expiryDate = Calendar.getInstance();
		expiryDate.add(Calendar.DAY_OF_YEAR, -historyExpiry);
		dao.deleteOlderThan(expiryDate);
	}

	/**
	 * Package-private so JsonBackup can add imported entries. Returns -1 when shouldSave declines,
	 * and the trim and update broadcast run either way.
	 */
	long addHistoryEntry(
			String packageName,
			String title,
			String message,
			Calendar time) {
		HistoryDao dao = new HistoryDao(getHelper());
		long id = -1;
		if (shouldSave(dao, packageName, title, message))
			id = dao.insert(new HistoryEntry(-1, packageName, title, message, time));
		trimHistory(dao);
		sendUpdateBroadcast();
		return id;
	}

	/**
	 * Check to see whether the entry is the same as the last item
	 * If the entry is different, then save
	 * If {@link FeatureFlags#isRateEnabled()} is set, always save
	 * @param historyDao Database
	 * @param packageName Notification packagename
	 * @param title Notification title
	 * @param message Notification message
	 * @return true if the notification should be saved to history
	 */
	private boolean shouldSave(HistoryDao historyDao, String packageName, String title, String message) {
		if (FeatureFlags.isRateEnabled())
			return true;

		HistoryEntry lastEntry = historyDao.findLatest(packageName);
		// Only title and message are compared, so the same text from a package is skipped however
		// much later it arrives; with no earlier entry the notification is saved.
		return (lastEntry == null) || (!lastEntry.getTitle().equals(title)) || (!lastEntry.getMessage().equals(message));
	}

	private void sendUpdateBroadcast() {
		Intent intent = new Intent("com.mirotra.db_update_action");
		context.sendBroadcast(intent);
	}

	private void sendDbChanged() {
		NotificationCommandReceiver.sendClearAllBroadcast(context);
	}

	/**
	 * Returns -1 without touching history when the matched rule's history flag is off.
	 */
	public long addHistoryIfLogged(
			NotificationRule rule,
			String packageName,
			String title,
			String message,
			Calendar time) {

		if (rule.isHistorySave())
			return addHistoryEntry(packageName, title, message, time);

		return -1;
	}

	/**
	 * Returns true when a fresh findAll finds no rows after the delete.
	 */
	public boolean deleteAllHistory() {
		HistoryDao dao = new HistoryDao(getHelper());
		dao.deleteAll();
		return dao.findAll().size() == 0;
	}

	public boolean deleteHistoryFor(String packageName) {
		HistoryDao dao = new HistoryDao(getHelper());
		dao.deleteByPackage(packageName);
		List<HistoryEntry> list = dao.findByPackage(packageName);
		return list.size() == 0;
	}

	public void deleteHistory(HistoryEntry historyEntry) {
		HistoryDao dao = new HistoryDao(getHelper());
		dao.deleteById(historyEntry.getId());
	}

	/**
	 * Sends the clear-all broadcast after removal, as every rule write here does.
	 */
	public void deleteRule(NotificationRule rule) {
		NotificationRuleDao dao = new NotificationRuleDao(getHelper());
		dao.deleteById(rule.getId());
		sendDbChanged();
	}

	/**
	 * Builds a new rule with the old id and package and the given values, so this method never
	 * changes a rule's package.
	 */
	public void updateRule(NotificationRule rule, String title, String message, RuleAction action,
	                       boolean historySave, long delay) {
		NotificationRuleDao dao = new NotificationRuleDao(getHelper());
		rule = new NotificationRule(rule.getId(), rule.getPackageName(), title, message, action, historySave, delay);
		dao.update(rule.getId(), rule);
		sendDbChanged();
	}

	/**
	 * Returns the first rule, in DAO order for the package, whose isExactMatch accepts this title
	 * and message, or null.
	 */
	public NotificationRule findRule(String packageName, String title, String message) {
		List<NotificationRule> rules = getRulesFor(packageName);
		for (NotificationRule rule : rules)
			if (rule.isExactMatch(title, message))
				return rule;

		return null;
	}

	public List<HistoryEntry> getHistory() {
		HistoryDao dao = new HistoryDao(getHelper());
		return dao.findAll();
	}

	public List<String> getPackages() {
		NotificationRuleDao dao = new NotificationRuleDao(getHelper());
		return dao.listPackages();
	}

	/**
	 * While filtering, history for any package that PackageQuery reports as not installed is
	 * deleted.
	 */
	public List<HistoryItem> getInstalledHistory() {
		HistoryDao dao = new HistoryDao(getHelper());
		List<HistoryItem> summaries = dao.getPackageSummaries();
		return filterInstalled(summaries);
	}

	private List<HistoryItem> filterInstalled(List<HistoryItem> summaries) {
		PackageQuery query = new PackageQuery(context);
		List<HistoryItem> filtered = new ArrayList<HistoryItem>();

		for (HistoryItem item : summaries) {
			if (!query.isPackageInstalled(item.getPackageName()))
				deleteHistoryFor(item.getPackageName());
			else
				filtered.add(item);
		}

		return filtered;
	}

	public List<HistoryEntry> getHistoryFor(String packageName) {
		HistoryDao dao = new HistoryDao(getHelper());
		return dao.getEntriesForPackage(packageName);
	}

	public PendingNotification getPending(long id) {
		PendingNotificationDao dao = new PendingNotificationDao(getHelper());
		return dao.findById(id);
	}

	public List<PendingNotification> getAllPending() {
		PendingNotificationDao dao = new PendingNotificationDao(getHelper());
		return dao.findAll();
	}

	public List<PendingNotification> getPendingFor(String packageName) {
		PendingNotificationDao dao = new PendingNotificationDao(getHelper());
		return dao.findByPackage(packageName);
	}

	public NotificationRule getRule(long id) {
		NotificationRuleDao dao = new NotificationRuleDao(getHelper());
		return dao.findById(id);
	}

	public List<NotificationRule> getRulesByAction(RuleAction action) {
		NotificationRuleDao dao = new NotificationRuleDao(getHelper());
		List<NotificationRule> rules = dao.findByAction(action);
		// Moves rules with an empty package name ahead of the rest. Collections.sort is stable, so
		// the other rules keep the DAO's order; packages ["a", "", "b"] come out as ["", "a",
		// "b"].
		Collections.sort(rules, new Comparator<NotificationRule>() {
			@Override
			public int compare(NotificationRule a, NotificationRule b) {
				if (a.getPackageName().length() == 0 && b.getPackageName().length() != 0)
					return -1;
				if (a.getPackageName().length() != 0 && b.getPackageName().length() == 0)
					return 1;

				return 0;
			}
		});
		return rules;
	}

	public List<NotificationRule> getRulesFor(String packageName) {
		NotificationRuleDao dao = new NotificationRuleDao(getHelper());
		return dao.findByPackage(packageName);
	}
}
