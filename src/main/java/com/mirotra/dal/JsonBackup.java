/*
 * Converts rules and history between the repository and one JSON document with optional rules and
 * history arrays. Export reads Allow and then Block rules plus all history, serialising each item
 * and leaving out any that fail. Import writes each parsed rule through
 * NotificationRepository.addRule, then parses every history entry before adding them through
 * addHistoryEntry.
 */
package com.mirotra.dal;

import com.mirotra.dal.dao.entity.HistoryEntry;
import com.mirotra.dal.dao.entity.NotificationRule;
import com.mirotra.dal.dao.entity.RuleAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBackup {

	private NotificationRepository repository;
	
	public JsonBackup(NotificationRepository repository) {
		this.repository = repository;
	}

	private HistoryEntry parseHistoryEntry(JSONObject item) throws JSONException {
		String packageName = item.getString("package");
		String title = item.getString("title");
		String message = item.getString("message");
		long timestamp = item.getLong("timestamp");
		
		return new HistoryEntry(-1L, packageName, title, message, timestamp);
	}
	
	private List<HistoryEntry> parseHistory(JSONObject root) throws JSONException {
		List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
		
		// A document without a history key imports no history, matching what exportJson writes
		// when includeHistory is false.
		if (!root.has("history"))
			return entries;
		
		JSONArray historyArr = root.getJSONArray("history");
		
		for (int i = 0; i < historyArr.length(); i++) {
			// An element that is not an object throws ClassCastException, which callers catching
			// only JSONException will not catch.
			JSONObject item = (JSONObject)historyArr.get(i);
			HistoryEntry entry = parseHistoryEntry(item);
			entries.add(entry);
		}
		
		return entries;
	}
	
	private void parseRule(JSONObject item) throws JSONException {
		// valueOf throws IllegalArgumentException for an unknown action name. That, or a missing
		// package, title or message key, stops the import, and rules added earlier stay.
		RuleAction action = RuleAction.valueOf(item.getString("action"));
		String packageName = item.getString("package");
		String title = item.getString("title");
		String message = item.getString("message");
		boolean historySave = parseHistorySave(item, action);
		long delay = parseDelay(item, action);
		repository.addRule(packageName, title, message, action, historySave, delay);
	}
	
	private void parseRules(JSONObject root) throws JSONException {
		if (!root.has("rules"))
			return;
		
		JSONArray arr = root.getJSONArray("rules");
		for(int i = 0; i < arr.length(); i++) {
			JSONObject item = (JSONObject)arr.get(i);
			parseRule(item);
		}
	}

	/**
	 * Allow rules always get 0, whatever the JSON holds. Other actions read delay and fall back to
	 * 0 when it is missing or not a number.
	 */
	private long parseDelay(JSONObject item, RuleAction action) {
		if (action == RuleAction.Allow)
			return 0;

		try {
			return item.getLong("delay");
		}
		catch (JSONException ex) { return 0; }
	}

	/**
	 * Defaults to true for Block and false for any other action, and an explicit history_save
	 * value overrides that; for example {"action":"Allow"} gives false, while adding
	 * "history_save":true gives true.
	 */
	private boolean parseHistorySave(JSONObject item, RuleAction action) {
		boolean historySave = (action == RuleAction.Block);
		try {
			historySave = item.getBoolean("history_save");
		}
		catch (JSONException ex) {}
		return historySave;
	}


	private JSONObject historyEntryToJson(HistoryEntry item) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("package", item.getPackageName());
		obj.put("title", item.getTitle());
		obj.put("message", item.getMessage());
		// Stored as epoch milliseconds; parseHistoryEntry reads it back with getLong.
		obj.put("timestamp", item.getTimestamp().getTimeInMillis());
				
		return obj; 
	}
	
	/**
	 * A failing entry is printed and left out so the rest of the export continues.
	 */
	private void addHistoryJson(JSONArray array, HistoryEntry item) {
		try {
			array.put(historyEntryToJson(item));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void writeHistory(JSONObject root) throws JSONException {
		List<HistoryEntry> list = repository.getHistory();
		JSONArray array = new JSONArray();
		
		for (HistoryEntry item : list) 
			addHistoryJson(array, item);
		
		root.put("history", array);
	}

	private void addRuleJson(JSONArray array, NotificationRule item) {
		try {
			array.put(ruleToJson(item));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void writeRules(JSONObject root) throws JSONException {
		// Allow rules come first, then Block, each part ordered by getRulesByAction with
		// empty-package rules first; the Allow list is extended in place.
		List<NotificationRule> rules = repository.getRulesByAction(RuleAction.Allow);
		rules.addAll(repository.getRulesByAction(RuleAction.Block));
		writeRuleList(root, rules);	
	}

	private void writeRuleList(JSONObject root, List<NotificationRule> rules) throws JSONException {
		JSONArray array = new JSONArray();
		
		for (NotificationRule rule : rules) 
			addRuleJson(array, rule);
		root.put("rules", array);
	}
	
	private JSONObject ruleToJson(NotificationRule item) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("action", item.getAction().name());
		obj.put("package", item.getPackageName());
		obj.put("title", item.getTitle());
		obj.put("message", item.getMessage());
		obj.put("history_save", item.isHistorySave());
		obj.put("delay", item.getDelay());
		return obj;
	}
	
	/**
	 * Rules are applied first, each sending a change broadcast through addRule. History is fully
	 * parsed before any entry is saved, so a malformed entry leaves history untouched while the
	 * rules stay in. Each saved entry goes through addHistoryEntry, which may skip a repeat of the
	 * package's latest entry and trims by retention.
	 */
	public void importJson(String jsonString) throws JSONException {
		final JSONObject root = new JSONObject(jsonString);
		parseRules(root);
		for (HistoryEntry e : parseHistory(root))
			repository.addHistoryEntry(e.getPackageName(), e.getTitle(), e.getMessage(), e.getTimestamp());
		
	}
	
	/**
	 * Keys appear only for the parts requested; with both flags false the result is {}.
	 */
	public String exportJson(boolean includeRules, boolean includeHistory) throws JSONException {
		final JSONObject root = new JSONObject();
		if (includeRules)
			writeRules(root);
		if (includeHistory)
			writeHistory(root);
		return root.toString();
	}
}
