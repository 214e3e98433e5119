/*
 * Holds device-level settings (FCM registration id, device id, permissions history, last device
 * time check and the debug-logging flag) in a table that open always leaves with at least one row.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.utilities.BuildConfigUtils;

public class UtilTable extends Table {

	public static final String TABLE_NAME = "util";
	public static final String KEY_FCM_REG_ID = "gcm_reg_id";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_PERMISSIONS_HISTORY = "permissions_history";
	public static final String KEY_LAST_DEVICE_TIME_CHECK_AT_MS = "last_device_time_check_at_ms";
	public static final String KEY_DEBUG_LOGGING_ENABLED = "debug_logging_enabled";
	private static final int TABLE_VERSION = 4;

	private TableRow[] tableDef = new TableRow[] {
		new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
		new TableRow(1, KEY_FCM_REG_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(1, KEY_DEVICE_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(2, KEY_PERMISSIONS_HISTORY, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(3, KEY_LAST_DEVICE_TIME_CHECK_AT_MS, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
		new TableRow(4, KEY_DEBUG_LOGGING_ENABLED, TableRow.DbType.INT, TableRow.Nullable.FALSE, (BuildConfigUtils.isSecure() == false ? 1 : 0)),
	};

	public UtilTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
		// When getCount finds no rows, a row holding only _id 0 is inserted, so the settings can
		// be updated without first checking that a row exists.
		if (getCount() == 0) {
			// Make sure there's always at least 1 row
			ContentValues values = new ContentValues();
			values.put("_id", 0);
			database.get().insert(TABLE_NAME, null, values);
		}
	}
}
