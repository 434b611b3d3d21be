/*
 * Opens and versions the app's SQLite database, which holds notification rules, pending
 * notifications and history. One process-wide instance is built from the application context. A
 * fresh install gets the version-3 schema directly from onCreate, while older databases are
 * brought forward by onUpgrade through cumulative migration steps.
 */
package com.mirotra.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mirotra.dal.dao.entity.RuleAction;
import com.mirotra.model.prefs.AppSettings;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper instance = null;
	public static final Object lock = new Object();
	private Context context;

	private static final String DATABASE_NAME = "noticlickdb";

	/**
	 * Raising this makes onUpgrade run on existing databases. A new step then belongs in migrate,
	 * and the new columns belong in the create statements, because onCreate never runs the
	 * migrations.
	 */
	private static final int DATABASE_VERSION = 3;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Steps run in order and add up: a version-1 database gets upgradeToV2 and then upgradeToV3,
	 * while a version-2 database gets only upgradeToV3.
	 */
	private void migrate(SQLiteDatabase sqLiteDatabase, int oldVersion) {
		if (oldVersion < 2)
			upgradeToV2(sqLiteDatabase);
		if (oldVersion < 3)
			upgradeToV3(sqLiteDatabase);
	}

	private void upgradeToV3(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("ALTER TABLE notification_rule ADD COLUMN delay INTEGER DEFAULT 0");
	}

	/**
	 * Existing rules get history_save 1 by default. When the setting to save allowed notifications
	 * is off, rules whose action text equals RuleAction.Allow.name() are set to 0, which carries
	 * that global setting onto each allow rule.
	 */
	private void upgradeToV2(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("ALTER TABLE notification_rule ADD COLUMN history_save INTEGER DEFAULT 1");

		AppSettings appSettings = new AppSettings(context);
		if (appSettings.isSaveAllowedNotifications())
			return;

		ContentValues contentValues = new ContentValues();
		contentValues.put("history_save", 0);
		sqLiteDatabase.update(
				"notification_rule",
				contentValues,
				"action = ?",
				new String[] { RuleAction.Allow.name() });

	}

	private void createHistoryTable(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase
				.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT , package TEXT, title TEXT, message TEXT, timestamp INTEGER);");
	}

	private void createPendingTable(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase
				.execSQL("CREATE TABLE pending_notification (id INTEGER PRIMARY KEY AUTOINCREMENT , package TEXT, title TEXT, message TEXT, timestamp INTEGER, os_id INTEGER, key TEXT);");
	}

	private void createRuleTable(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase
				.execSQL("CREATE TABLE notification_rule (id INTEGER PRIMARY KEY AUTOINCREMENT , package TEXT, title TEXT, message TEXT, action TEXT, history_save INTEGER, delay INTEGER);");
	}

	/**
	 * Keeps the application context so the singleton holds no activity; after the first call the
	 * context argument is ignored.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null)
			instance = new DatabaseHelper(context.getApplicationContext());

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		Log.d("DB", "---Creating " + getDatabaseName() + "---");
		createRuleTable(sqLiteDatabase);
		createPendingTable(sqLiteDatabase);
		createHistoryTable(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(
			SQLiteDatabase sqLiteDatabase,
			int oldVersion,
			@SuppressWarnings("unused") int newVersion) {
		migrate(sqLiteDatabase, oldVersion);
	}
}
