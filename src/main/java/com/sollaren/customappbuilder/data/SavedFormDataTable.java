/*
 * Persists saved form submissions in an SQLCipher table keyed by form id. Each row holds the
 * module id, name, module version, save time, JSON form body and a transfer flag that separates
 * online-mode saves (1) from offline ones (0). The constructor defines the columns and opens the
 * table, which also ensures an index on module id plus transfer, the pair the per-module queries
 * filter by. Listing and lookup methods return metadata items without the JSON, while getFormData
 * reads and parses the JSON on its own.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.SavedFormDataItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

public class SavedFormDataTable extends Table
{
	public static final String TABLE_NAME = "saved_form_data";

	public static final String KEY_FORM_ID = "form_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_VERSION = "version";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_DATA = "data";
	public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
	public static final String KEY_TRANSFER = "transfer";

	/**
	 * Matches the highest version tagged in tableDef; both are handed to the base open together.
	 */
	private static final int TABLE_VERSION = 2;

	private TableRow[] tableDef;

	public SavedFormDataTable(Database database) {
		super(database);

		// Must be assigned before open() below, which passes it to the base class. The transfer
		// column's default of 0 makes rows saved before it existed count as offline saves.
		tableDef = new TableRow[] {
				new TableRow(1, KEY_FORM_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),

				// Added in version 2
				new TableRow(2, KEY_TRANSFER, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
		};

		open();
	}

	/**
	 * Maps the cursor's current row to an item, looking columns up by name so select order does
	 * not matter; it never reads the data column, so its queries can leave the JSON out.
	 */
	private SavedFormDataItem createSavedFormDataItem(Cursor c) {
		SavedFormDataItem savedFormData = new SavedFormDataItem();
		savedFormData.setFormId(c.getLong(c.getColumnIndex(KEY_FORM_ID)));
		savedFormData.setCompanyModuleId(c.getLong(c.getColumnIndex(KEY_COMPANY_MODULE_ID)));
		savedFormData.setName(c.getString(c.getColumnIndex(KEY_NAME)));
		savedFormData.setVersion(c.getString(c.getColumnIndex(KEY_VERSION)));
		savedFormData.setTimestamp(new CustomDateTime(c.getLong(c.getColumnIndex(KEY_TIMESTAMP))));
		return savedFormData;
	}

	/**
	 * Deletes only the module's rows whose transfer flag matches the mode, so online and offline
	 * saves of one module are cleared separately.
	 */
	public void deleteSavedFormDataByModule(long companyModuleId, boolean onlineMode) {
		String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=%d", TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_TRANSFER, onlineMode ? 1 : 0);
		database.get().execSQL(sql);
	}

	/**
	 * Reads one form's metadata without the JSON body, or returns null when no row has this id.
	 */
	public SavedFormDataItem getById(long formId) {
		String sql = String.format(Locale.US, "select %s from %s where %s=%d", getColumnNames(tableDef, new String[] { KEY_DATA }), TABLE_NAME, KEY_FORM_ID, formId);
		Cursor c = database.get().rawQuery(sql, null);

		SavedFormDataItem result = null;

		// The row is read straight away, so this relies on checkCursor yielding either null or a
		// cursor already on its first row.
		c = checkCursor(c);
		if (c != null) {
			try {
				result = createSavedFormDataItem(c);
			} finally {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Counts only saves whose transfer flag matches the mode; count(*) gives one row, so the
	 * fallback 0 applies only when checkCursor yields null.
	 */
	public int getCount(long companyModuleId, boolean onlineMode) {
		String sql = String.format(Locale.US, "select count(*) from %s where %s=%d and %s=%d", TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_TRANSFER, onlineMode ? 1 : 0);
		Cursor c = database.get().rawQuery(sql, null);

		int count = 0;

		c = checkCursor(c);
		if (c != null) {
			try {
				count = c.getInt(0);
			} finally {
				c.close();
			}
		}

		return count;
	}

	/**
	 * Doubling each single quote keeps the value inside the quoted literal, e.g. version 1'2
	 * becomes '1''2' in the SQL.
	 */
	public int getCountByModuleAndVersion(long companyModuleId, String moduleVersion, boolean onlineMode) {
		// Escape quotes so the version can be embedded in a string literal
		String escapedVersion = moduleVersion != null ? moduleVersion.replace("'", "''") : null;
		String sql = String.format(Locale.US, "select count(*) from %s where %s=%d and %s='%s' and %s=%d", TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_VERSION, escapedVersion, KEY_TRANSFER, onlineMode ? 1 : 0);
		Cursor c = database.get().rawQuery(sql, null);

		int count = 0;

		c = checkCursor(c);
		if (c != null) {
			try {
				count = c.getInt(0);
			} finally {
				c.close();
			}
		}

		return count;
	}

	/**
	 * Returns only the parsed JSON body, or null when the form id is absent.
	 */
	public FormData getFormData(long formId) {
		String sql = String.format(Locale.US, "select %s from %s where %s=%d", KEY_DATA, TABLE_NAME, KEY_FORM_ID, formId);
		Cursor c = database.get().rawQuery(sql, null);

		FormData result = null;

		c = checkCursor(c);
		if (c != null) {
			try {
				String json = c.getString(c.getColumnIndex(KEY_DATA));
				result = FormData.fromJson(json);
			} finally {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Returns items oldest save first, and an empty list rather than null when nothing matches;
	 * the do/while handles the first row before advancing because the cursor arrives positioned on
	 * it.
	 */
	public List<SavedFormDataItem> getList(long companyModuleId, boolean onlineMode) {
		List<SavedFormDataItem> result = new ArrayList<>();

		String sql = String.format(Locale.US, "select %s from %s where %s=%d and %s=%d order by %s asc", getColumnNames(tableDef, new String[] { KEY_DATA }), TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_TRANSFER, onlineMode ? 1 : 0, KEY_TIMESTAMP);
		Cursor c = database.get().rawQuery(sql, null);

		c = checkCursor(c);
		if (c != null) {
			try {
				do {
					SavedFormDataItem savedFormData = createSavedFormDataItem(c);
					result.add(savedFormData);
				} while (c.moveToNext());
			} finally {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public String getModuleVersion(long formId) {
		String sql = String.format(Locale.US, "select %s from %s where %s=%d", KEY_VERSION, TABLE_NAME, KEY_FORM_ID, formId);
		Cursor c = database.get().rawQuery(sql, null);

		String version = null;

		c = checkCursor(c);
		if (c != null) {
			try {
				version = c.getString(0);
			} finally {
				c.close();
			}
		}

		return version;
	}

	@Override
	public void open() {
		// The base open runs first so the table exists before the index is built; "if not exists"
		// lets this run on every construction without error.
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);

		// Create index
		String sql = String.format(Locale.US, "create index if not exists company_module_id_transfer on %s(%s,%s)", TABLE_NAME, KEY_COMPANY_MODULE_ID, KEY_TRANSFER);
		database.get().execSQL(sql);
	}

	/**
	 * Replaces any existing row with the same form id, so saving a form again overwrites its data
	 * and resets its timestamp to now, which moves it to the end of getList's order.
	 */
	public void save(String formName, FormData formData, boolean onlineMode) {
		ContentValues values = new ContentValues();
		values.put(KEY_FORM_ID, formData.getFormHeaderId());
		values.put(KEY_COMPANY_MODULE_ID, formData.getCompanyModuleId());
		values.put(KEY_NAME, formName);
		values.put(KEY_VERSION, formData.getModuleVersion());
		values.put(KEY_TIMESTAMP, System.currentTimeMillis());
		values.put(KEY_DATA, formData.toJson(true));
		values.put(KEY_TRANSFER, onlineMode ? 1 : 0);

		database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteSavedFormData(long formId) {
		String sql = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_FORM_ID, formId);
		database.get().execSQL(sql);
	}

	/**
	 * Every form id in the table, across all modules and both modes, since no where clause is
	 * passed.
	 */
	public String getFormHeaderIdsAsCsv() {
		return getLongColumnAsCsv(TABLE_NAME, KEY_FORM_ID, null);
	}
}
