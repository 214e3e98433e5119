/*
 * Keeps a local queue of outgoing transport entries, one row per piece of data, file or crew
 * timekeeping submission, in an SQLCipher table. The submit methods insert rows with state_count
 * 0. getNext hands back the lowest-_id row in one of the given states, optionally only once a
 * backoff has passed since its state timestamp. The update methods then change the state,
 * timestamp, upload URLs, status-check data, retry count and wait-mask bits. Every read goes
 * through getListBySql or getItemBySql into createTransportItem, and queries are built with
 * String.format under Locale.US, which keeps the interpolated numbers in ASCII digits.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.CrewSubmissionStatusCheck;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.TransportItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * Schema and access methods for the transport table; the constructor calls open, so an instance is
 * ready for queries once built.
 */
public class TransportTable extends Table {

	public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
	public static final String KEY_ENTITY_ID = "entity_id";
	public static final String KEY_FILE_NAME = "file_name";
    public static final String KEY_NAME = "name";
	public static final String KEY_DATA = "data";
    public static final String KEY_DATA_TYPE = "data_type";
	public static final String KEY_STATE = "state";
	public static final String KEY_STATE_TIMESTAMP = "status_timestamp";
	public static final String KEY_SEND_URL = "send_url";
	public static final String KEY_SEND_URL_EXPIRATION = "send_url_expiration";
	public static final String KEY_STATUS_CHECK_URL = "status_check_url";
	public static final String TABLE_NAME = "transport";
	/**
	 * The tableDef rows carry version numbers 1 through 6, the same as this value, and open passes
	 * both to the base class.
	 */
	private static final int TABLE_VERSION = 6;
	public static final String _KEY_STATUS = "status";
	public static final String _KEY_STATUS_ERROR = "status_error";
	public static final String _KEY_PREVIEW_DATA = "preview_data";
	public static final String _KEY_UPDATE_TIMESTAMP = "update_timestamp";
	public static final String KEY_TAG = "tag"; // For binary data
	public static final String KEY_BINARY_DATA_TYPE = "binary_data_type"; // For binary data
	public static final String KEY_WAIT_MASK = "wait_mask";
	public static final String KEY_STATE_COUNT = "state_count";
    /**
     * Holds a CrewSubmissionStatusCheck serialized as JSON; it is written by
     * submitCrewTimekeepingData and updateStateByStatusCheck and parsed back in
     * createTransportItem.
     */
    public static final String KEY_CREW_STATUS_CHECK = "crew_timekeeping_status_check";

	/**
	 * The first number of each row runs from 1 up to TABLE_VERSION; the four version-2 rows carry
	 * Delete.TRUE instead of a type, and state_count and the crew status column take a fifth
	 * argument of 0 and null.
	 */
	private TableRow[] tableDef = new TableRow[] {
		new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
		new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
		new TableRow(1, KEY_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
		new TableRow(1, KEY_FILE_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(1, KEY_DATA_TYPE, TableRow.DbType.INT, TableRow.Nullable.FALSE),
		new TableRow(1, KEY_STATE, TableRow.DbType.INT, TableRow.Nullable.FALSE),
		new TableRow(1, KEY_STATE_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
		new TableRow(1, KEY_SEND_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(1, KEY_SEND_URL_EXPIRATION, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
		new TableRow(1, KEY_STATUS_CHECK_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(2, _KEY_STATUS, TableRow.Delete.TRUE),
		new TableRow(2, _KEY_STATUS_ERROR, TableRow.Delete.TRUE),
		new TableRow(2, _KEY_PREVIEW_DATA, TableRow.Delete.TRUE),
		new TableRow(2, _KEY_UPDATE_TIMESTAMP, TableRow.Delete.TRUE),
		new TableRow(3, KEY_TAG, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(4, KEY_BINARY_DATA_TYPE, TableRow.DbType.INT, TableRow.Nullable.TRUE),
		new TableRow(4, KEY_WAIT_MASK, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
		new TableRow(5, KEY_STATE_COUNT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(6, KEY_CREW_STATUS_CHECK, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, null)
    };

	public TransportTable(Database database) {
		super(database);
		// open hands tableDef and TABLE_VERSION to the base class before any query method can run.
		open();
	}

    /**
     * Builds an item from the row the cursor is on, looking each column up by name so the order of
     * the select list does not matter; only data is allowed to be missing from the select.
     */
    private TransportItem createTransportItem(Cursor c) {
        TransportItem item = new TransportItem();
        item.setId(c.getLong(c.getColumnIndex("_id")));
        item.setCompanyModuleId(c.getLong(c.getColumnIndex(KEY_COMPANY_MODULE_ID)));
        item.setEntityId(c.getLong(c.getColumnIndex(KEY_ENTITY_ID)));
        item.setFileName(c.getString(c.getColumnIndex(KEY_FILE_NAME)));
        item.setName(c.getString(c.getColumnIndex(KEY_NAME)));
        // getByEntityIdAndDataType without includeBlob selects every column except data, and
        // getColumnIndex then reports -1.
        int data_ndx = c.getColumnIndex(KEY_DATA);
        if (data_ndx != -1) // The data column may be left out of the query
            item.setData(c.getString(data_ndx)); // populate it
        item.setState(c.getInt(c.getColumnIndex(KEY_STATE)));
        item.setStateTimestamp(new CustomDateTime(c.getLong(c.getColumnIndex(KEY_STATE_TIMESTAMP))));
        item.setDataType(c.getInt(c.getColumnIndex(KEY_DATA_TYPE)));
        item.setSendUrl(c.getString(c.getColumnIndex(KEY_SEND_URL)));
        // Only a positive expiration becomes a CustomDateTime; for 0 or less the item's expiration
        // is never set.
        long send_url_expiration = c.getLong(c.getColumnIndex(KEY_SEND_URL_EXPIRATION));
        if (send_url_expiration > 0)
            item.setSendUrlExpiration(new CustomDateTime(send_url_expiration));
        item.setStatusCheckUrl(c.getString(c.getColumnIndex(KEY_STATUS_CHECK_URL)));
        // The tag column is what fills the item's file path.
        item.setFilePath(c.getString(c.getColumnIndex(KEY_TAG)));
        item.setBinaryDataType(c.getInt(c.getColumnIndex(KEY_BINARY_DATA_TYPE)));
        item.setWaitMask(c.getInt(c.getColumnIndex(KEY_WAIT_MASK)));
        item.setStateCount(c.getInt(c.getColumnIndex(KEY_STATE_COUNT)));
        // The JSON is parsed only when non-empty, and a null result from fromJson leaves the
        // status check unset instead of failing the whole read.
        String crewSubmissionStatusCheckSerialized = c.getString(c.getColumnIndex(KEY_CREW_STATUS_CHECK));
        if (crewSubmissionStatusCheckSerialized != null && !crewSubmissionStatusCheckSerialized.isEmpty()) {
            CrewSubmissionStatusCheck crewSubmissionStatusCheck = BaseModel.fromJson(crewSubmissionStatusCheckSerialized, CrewSubmissionStatusCheck.class);
            if (crewSubmissionStatusCheck != null)
                item.setCrewSubmissionStatusCheck(crewSubmissionStatusCheck);
        }
        return item;
    }

	/**
	 * Maps just the row the cursor starts on, so a query matching several rows yields the first
	 * one; it returns null when checkCursor gives no cursor, and the cursor is closed even if
	 * mapping throws.
	 */
	private TransportItem getItemBySql(String sql) {
		TransportItem item = null;
		Cursor c = checkCursor(database.get().rawQuery(sql, null));
		if (c != null) {
			try {
                item = createTransportItem(c);
			} finally {
				c.close();
			}
		}
		return item;
	}

	/**
	 * Returns the list of transport items for a given entity id sorted by id ascending.
	 */
	public List<TransportItem> getByEntityId(long entity_id) {
		// Example: entity_id 42 gives "select * from transport where entity_id=42 order by _id
		// asc".
		String query = String.format(Locale.US, "select * from %s where %s=%d order by %s asc", 
			TABLE_NAME, KEY_ENTITY_ID, entity_id, "_id");
		return getListBySql(query);
	}

	/**
	 * Returns the list of transport items for the given entity id and data type.
	 */
	public List<TransportItem> getByEntityIdAndDataType(long entity_id, int dataType, boolean includeBlob) {
		// Without the blob, getColumnNames lists the tableDef columns except data, so large
		// payloads are not loaded, and createTransportItem leaves data unset.
		String columns = (includeBlob) ? "*" : getColumnNames(tableDef, new String[] { KEY_DATA });
		String query = String.format(Locale.US, "select %s from %s where %s=%d and %s=%d order by %s asc",
				columns, TABLE_NAME, KEY_ENTITY_ID, entity_id, KEY_DATA_TYPE, dataType, "_id");
		return getListBySql(query);
	}


	/**
	 * Returns the transport item with given id
	 */
	public TransportItem getById(long id) {
		String query = String.format(Locale.US, "select * from %s where %s=%d", 
			TABLE_NAME, "_id", id);
		return getItemBySql(query);
	}
	/**
	 * Returns the number of transport items having any of the given data types
	 */
	public int getCountByDataType(int[] dataTypes) {
		// Arrays.toString turns {3, 5} into "[3, 5]", and stripping the brackets gives "data_type
		// in (3, 5)".
		String query = String.format(Locale.US, "select count(*) from %s where %s in (%s)",
				TABLE_NAME, KEY_DATA_TYPE, Arrays.toString(dataTypes).replace("[","").replace("]",""));
		Cursor c = checkCursor(database.get().rawQuery(query, null));
		if (c != null) {
			try {
				// Reads the count at once, relying on checkCursor to return a cursor already on
				// its row, or null.
				return c.getInt(0);
			} finally {
				c.close();
			}
		} else {
			return 0;
		}
	}

	/**
	 * Returns the list of transport items sorted by id ascending.
	 */
	public List<TransportItem> getList() {
		String query = String.format(Locale.US, "select * from %s order by %s asc",
			TABLE_NAME, "_id");
		return getListBySql(query);
	}

	/**
	 * The do-while maps the current row before moving, so it relies on checkCursor placing the
	 * cursor on the first row; when checkCursor returns null the list comes back empty.
	 */
	public List<TransportItem> getListBySql(String query) {
		List<TransportItem> list = new ArrayList<>();
		Cursor c = checkCursor(database.get().rawQuery(query, null));
		if (c != null) {
			try {
				do {
					list.add(createTransportItem(c));
				} while (c.moveToNext());
			} finally {
				c.close();
			}
		}
		return list;
	}

	/**
	 * Picks the lowest-_id entry whose state is in states. Example: states {1, 4} build "1,4";
	 * with backoff 30000 an entry whose state timestamp is 40 s old matches (40000 > 30000), while
	 * one 10 s old does not. The result is whatever getItemBySql yields, null when checkCursor
	 * gives no cursor.
	 */
	public TransportItem getNext(int[] states, long backoff) {
		// Construct states string, handling an empty array as well
		StringBuilder sb = new StringBuilder();
		for (int state : states) {
			sb.append(state);
			sb.append(',');
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length()-1); // Remove the trailing comma
		String query;
		if (backoff == 0) { // Quickest check
			query = String.format(Locale.US, "select * from %s where %s in (%s) order by %s asc limit 1",
				TABLE_NAME, KEY_STATE, sb, "_id");
		} else { // Account for backoff time
			// The current time is written into the SQL as a literal, so state timestamps must be
			// in the same milliseconds as System.currentTimeMillis().
			query = String.format(Locale.US, "select * from %s where %s in (%s) and %d-%s>%d order by %s asc limit 1",
				TABLE_NAME, KEY_STATE, sb, System.currentTimeMillis(), KEY_STATE_TIMESTAMP, backoff, "_id");
		}
		return getItemBySql(query);
	}

	/**
	 * Adds a new transport entry for crew timekeeping data
	 */
	public long submitCrewTimekeepingData(String name, long company_module_id, long entity_id,
                                          String data, int data_type, int state,
										  long stateTimestamp, String tag, int binaryDataType, long wait_mask, CrewSubmissionStatusCheck crewSubmissionStatusCheck) {
		ContentValues values = new ContentValues();
		values.put(KEY_COMPANY_MODULE_ID, company_module_id);
		values.put(KEY_ENTITY_ID, entity_id);
		values.put(KEY_NAME, name);
		values.put(KEY_DATA, data);
		values.put(KEY_DATA_TYPE, data_type);
		values.put(KEY_STATE, state);
		values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
		values.put(KEY_TAG, tag);
		values.put(KEY_BINARY_DATA_TYPE, binaryDataType);
		values.put(KEY_WAIT_MASK, wait_mask);
		values.put(KEY_STATE_COUNT, 0); // 1st try at sending this
        // crewSubmissionStatusCheck must not be null, because toJson is called on it.
        values.put(KEY_CREW_STATUS_CHECK, crewSubmissionStatusCheck.toJson());
		// insertOrThrow returns the new row id and throws on failure instead of returning -1.
		return database.get().insertOrThrow(TABLE_NAME, null, values);
	}

	/**
	 * Adds a new transport entry for data
	 */
	public long submitData(String name, long company_module_id, long entity_id,
						   String data, int data_type, int state,
						   long stateTimestamp, String tag, int binaryDataType, long wait_mask) {
		// Same columns as submitCrewTimekeepingData but without the crew status check, which stays
		// null; file_name is not set.
		ContentValues values = new ContentValues();
		values.put(KEY_COMPANY_MODULE_ID, company_module_id);
		values.put(KEY_ENTITY_ID, entity_id);
		values.put(KEY_NAME, name);
		values.put(KEY_DATA, data);
		values.put(KEY_DATA_TYPE, data_type);
		values.put(KEY_STATE, state);
		values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
		values.put(KEY_TAG, tag);
		values.put(KEY_BINARY_DATA_TYPE, binaryDataType);
		values.put(KEY_WAIT_MASK, wait_mask);
		values.put(KEY_STATE_COUNT, 0); // 1st try at sending this
		return database.get().insertOrThrow(TABLE_NAME, null, values);
	}

	/**
	 * Adds a new transport entry for a file
	 */
	public long submitFile(String name, long company_module_id, long entity_id,
						   String fileName, int data_type, int state, 
						   long stateTimestamp, String tag, int binaryDataType) {
		// Stores a file name instead of data and leaves wait_mask null, which updateWaitMaskBits
		// treats as 0.
		ContentValues values = new ContentValues();
		values.put(KEY_COMPANY_MODULE_ID, company_module_id);
		values.put(KEY_ENTITY_ID, entity_id);
		values.put(KEY_FILE_NAME, fileName);
		values.put(KEY_NAME, name);
		values.put(KEY_DATA_TYPE, data_type);
		values.put(KEY_STATE, state);
		values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
		values.put(KEY_TAG, tag);
		values.put(KEY_BINARY_DATA_TYPE, binaryDataType);
		values.put(KEY_STATE_COUNT, 0); // 1st try at sending this
		return database.get().insertOrThrow(TABLE_NAME, null, values);
	}


	/**
	 * Rows are matched by file_name equal to the decimal form of each BinaryUrlItem id, so one
	 * item can update several rows or none, and every match gets the same state and timestamp.
	 * Each update runs on its own, outside a transaction.
	 */
	public void updatBinaryUrls(BinaryUrlItem[] binaryUrlItems, int state, long currentTimeMillis) {
		ContentValues values = new ContentValues();
		for (BinaryUrlItem binaryUrlItem : binaryUrlItems) {
			values.clear();
			values.put(KEY_SEND_URL, binaryUrlItem.getUrl());
			// getExpiration must return a non-null value here.
			values.put(KEY_SEND_URL_EXPIRATION, binaryUrlItem.getExpiration().getMillis());
			values.put(KEY_STATE, state);
			values.put(KEY_STATE_TIMESTAMP, currentTimeMillis);
			database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=?", KEY_FILE_NAME),
					new String[] { String.valueOf(binaryUrlItem.getId()) });
		}
	}

	/**
	 * Applies one upload URL to every row with this entity id and data type, not to a single
	 * entry.
	 */
	public void updatDebugUrl(long entity_id, int data_type, DebugUrlItem urlItem, int state, long currentTimeMillis) {
		ContentValues values = new ContentValues();
		values.put(KEY_SEND_URL, urlItem.getUrlForUploading());
		values.put(KEY_SEND_URL_EXPIRATION, urlItem.getExpiration().getMillis());
		values.put(KEY_STATE, state);
		values.put(KEY_STATE_TIMESTAMP, currentTimeMillis);
		database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d and %s=%d", KEY_ENTITY_ID, entity_id, KEY_DATA_TYPE, data_type), null);
	}

	/**
	 * Replaces only the data column; state, timestamp and retry count stay as they are.
	 */
	public void updateData(long id, String crewTimekeepingData) {
		ContentValues values = new ContentValues();
		values.put(KEY_DATA, crewTimekeepingData);
		database.get().update(TABLE_NAME, values,
			String.format(Locale.US, "%s=%d", "_id", id), null);
	}

	/**
	 * Update the state and timestamp for a transport entry
	 */
	public void updateState(long id, int state, long stateTimestamp) {
		// Passing 0 resets state_count, so a move to a new state starts a fresh count.
		updateState(id, state, stateTimestamp, 0);
	}
	/**
	 * Update the state and timestamp for a transport entry
	 */
	public void updateStateByEntitiyIdAndDataType(long entityId, int dataType, int state, long stateTimestamp) {
		// Resets state_count to 0 on every row matching both values.
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, state);
		values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
		values.put(KEY_STATE_COUNT, 0);
		database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d and %s=%d", KEY_ENTITY_ID, entityId, KEY_DATA_TYPE, dataType), null);
	}

	public void updateStateByEntitiyIdAndDataTypeAndBinaryDataType(long entityId, int dataType, int binaryDataType, int state, long stateTimestamp) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, state);
		values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
		values.put(KEY_STATE_COUNT, 0);
		database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d and %s=%d and %s=%d", KEY_ENTITY_ID, entityId, KEY_DATA_TYPE, dataType, KEY_BINARY_DATA_TYPE, binaryDataType), null);
	}

	/**
	 * Unlike the other state setters, it stores the stateCount the caller passes instead of
	 * resetting it; crewSubmissionStatusCheck must not be null for toJson.
	 */
	public void updateStateByStatusCheck(long id, int state, long stateTimestamp, CrewSubmissionStatusCheck crewSubmissionStatusCheck, int stateCount) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE, state);
        values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
        values.put(KEY_CREW_STATUS_CHECK, crewSubmissionStatusCheck.toJson());
        values.put(KEY_STATE_COUNT, stateCount);
        database.get().update(TABLE_NAME, values,
			String.format(Locale.US, "%s=%d", "_id", id), null);
    }

	/**
	 * Sets or clears bits of one row's wait_mask in a single SQL update, so the read and the write
	 * both happen inside the database.
	 */
	public void updateWaitMaskBits(long id, long mask, boolean add) {
		String op;
		if (add) {
			op = "|";
		} else {
			// XOR with all ones is bitwise NOT. Example: clearing mask 4 yields -5 and
			// "wait_mask=ifnull(wait_mask,0)&-5", which zeroes only the bit of value 4; adding gives
			// "wait_mask=ifnull(wait_mask,0)|4".
			mask ^= 0xFFFFFFFFFFFFFFFFL; // Invert bits of mask
			op = "&";
		}
		// ifnull treats a null wait_mask, as left by submitFile, as 0 before the bit operation.
		String query = String.format(Locale.US, "update %s set %s=ifnull(%s,0)%s%d where %s=%d",
			TABLE_NAME, KEY_WAIT_MASK, KEY_WAIT_MASK, op, mask, "_id", id);
		database.get().execSQL(query);
	}

	/**
	 * Update the state and timestamp for a transport entry
	 */
	public void updateState(long id, int state, long stateTimestamp, int stateCount) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, state);
		values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
		values.put(KEY_STATE_COUNT, stateCount);
		database.get().update(TABLE_NAME, values,
			String.format(Locale.US, "%s=%d", "_id", id), null);
	}

	/**
	 * Records the status-check URL together with the new state.
	 */
	public void updateState(long id, int state, long stateTimestamp, String statusCheckUrl) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATE, state);
		values.put(KEY_STATE_TIMESTAMP, stateTimestamp);
		values.put(KEY_STATUS_CHECK_URL, statusCheckUrl);
		values.put(KEY_STATE_COUNT, 0); // 1st try at sending status check
		database.get().update(TABLE_NAME, values,
			String.format(Locale.US, "%s=%d", "_id", id), null);
	}

	/**
	 * Deletes every row whose entity_id equals the argument.
	 */
	public void deleteByEntityId(long company_module_id) {
		database.get().delete(TABLE_NAME,
				String.format(Locale.US, "%s=%d", KEY_ENTITY_ID, company_module_id), null);
	}

	/**
	 * Called by the constructor; passes the table name, version and tableDef to the base class.
	 */
	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}
}
