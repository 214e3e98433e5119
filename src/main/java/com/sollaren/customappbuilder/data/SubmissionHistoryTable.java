/*
 * Stores the history of each submission as one row of an encrypted SQLite table, and turns those
 * rows back into SubmissionHistoryItem objects. The constructor creates or upgrades the table from
 * the versioned column list through the base class, then adds indexes for the lookups below. Rows
 * are inserted with saveData and later changed by the update methods, which are keyed by _id.
 * Reads go through getItemBySql or getListBySql, and both build their items with
 * createSubmissionHistoryItem. The list queries leave out the data, preview and status-check
 * columns, so those fields stay unset on list items, while getById selects every column.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TransferExtraInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmissionHistoryTable extends Table {

    public static final Logger Log = LoggerFactory.getLogger(SubmissionHistoryTable.class);

    public static final String TABLE_NAME = "form_submission_history";

    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_DATA = "data";
    public static final String KEY_PREVIEW_DATA = "preview_data";
    public static final String KEY_STATUS = "status";
    public static final String KEY_STATUS_ERROR = "status_error";
    public static final String KEY_STATUS_TIMESTAMP = "status_timestamp";
    public static final String KEY_STATUS_CHECK_URL = "status_check_url";
    public static final String KEY_CREATED_TIMESTAMP = "created_timestamp";
    public static final String KEY_MODULE_TYPE = "module_type";
    public static final String KEY_EXTRA_INFO = "extra_info"; // json of model type
    public static final String KEY_SEARCH_KEY = "search_key";
    public static final String KEY_ENTRY_NUMBER = "entry_number";

    /**
     * This is compared with the version stored for the table when it opens. A different stored
     * version triggers the copy-based upgrade in Table, so raise this whenever a row with a new
     * number is added to tableDef.
     */
    private static final int TABLE_VERSION = 5;

    /**
     * Lists each column with the table version that introduced it, given as the first argument. On
     * upgrade, only columns whose number is at or below the stored version are copied. Upgrading
     * from 3 to 5 therefore copies the first twelve columns and leaves search_key and entry_number
     * without copied values. A new column needs the raised TABLE_VERSION as its number; otherwise
     * the copy would select a column that the old table lacks.
     */
    private TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_PREVIEW_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_STATUS_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_STATUS_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(2, KEY_STATUS_CHECK_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(2, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(2, KEY_CREATED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
            new TableRow(3, KEY_MODULE_TYPE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(3, KEY_EXTRA_INFO, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(4, KEY_SEARCH_KEY, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(5, KEY_ENTRY_NUMBER, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
    };

    public SubmissionHistoryTable(Database database) {
        super(database);
        // tableDef is an instance field, so it is set only once super() has returned, and open()
        // must stay after that call. Creating or upgrading the table here also has to come before
        // the index statements, which need the table to exist.
        open();

        // Matches getList(String), which filters on module type and sorts by creation time. The
        // "if not exists" clause lets this statement run on every construction.
        database.get().execSQL(String.format(Locale.US,
                                             "create index if not exists module_type_created_index on %s(%s,%s)",
                                             TABLE_NAME,
                                             KEY_MODULE_TYPE,
                                             KEY_CREATED_TIMESTAMP));
        // Matches the creation-time test in purgeSubmisionHistory and the creation-time ordering
        // of the module-type list.
        database.get().execSQL(String.format(Locale.US,
                                             "create index if not exists created_index on %s(%s)",
                                             TABLE_NAME,
                                             KEY_CREATED_TIMESTAMP));

        // Matches the company-module filter used by getCount and getList(long, SortOrder).
        database.get().execSQL(String.format(Locale.US,
                              "create index if not exists company_module_id_index on %s(%s)",
                              TABLE_NAME,
                              KEY_COMPANY_MODULE_ID));

        // Matches the equality lookup in getBySearchKey.
        database.get().execSQL(String.format(Locale.US,
                              "create index if not exists search_key_index on %s(%s)",
                              TABLE_NAME,
                              KEY_SEARCH_KEY));
    }

    /**
     * Creates the basic parts of a submission item that we are going to use in most situations. The details
     * might not be included, such as the file to be uploaded, due to the size of that data.
     *
     * @param cursor the Cursor to create a SubmissionHistoryItem from
     * @return a new SubmissionHistoryItem
     */
    private SubmissionHistoryItem createSubmissionHistoryItem(Cursor cursor) {
        // Every column read without an index check must be in the query passed here. The data,
        // preview and status-check columns are guarded with a -1 check because the list queries
        // exclude them, which leaves those fields unset on the item.
        SubmissionHistoryItem result = new SubmissionHistoryItem();
        result.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
        result.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));
        result.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        int index = cursor.getColumnIndex(KEY_DATA);
        if (index != -1) {
            result.setData(cursor.getString(index));
        }
        index = cursor.getColumnIndex(KEY_PREVIEW_DATA);
        if (index != -1) {
            result.setPreviewData(cursor.getString(index));
        }
        result.setStatus(cursor.getString(cursor.getColumnIndex(KEY_STATUS)));
        result.setStatusError(cursor.getString(cursor.getColumnIndex(KEY_STATUS_ERROR)));
        long timestamp = cursor.getLong(cursor.getColumnIndex(KEY_STATUS_TIMESTAMP));
        // A stored value of 0 or less leaves the item's timestamp unset instead of wrapping it.
        // saveData always writes created_timestamp from the clock, but purging also matches rows
        // whose created time is 0.
        if (timestamp > 0) {
            result.setStatusTimestamp(new CustomDateTime(timestamp));
        }
        index = cursor.getColumnIndex(KEY_STATUS_CHECK_URL);
        if (index != -1) {
            result.setStatusCheckUrl(cursor.getString(index));
        }
        timestamp = cursor.getLong(cursor.getColumnIndex(KEY_CREATED_TIMESTAMP));
        if (timestamp > 0) {
            result.setCreatedTimestamp(new CustomDateTime(timestamp));
        }
        // set moduleType
        String type = cursor.getString(cursor.getColumnIndex(KEY_MODULE_TYPE));
        // A null or empty type leaves both moduleType and extraInfo unset. A name that matches no
        // ModuleType constant makes valueOf throw IllegalArgumentException. saveData stores
        // moduleType.name(), so rows it writes read back cleanly.
        if (!TextUtils.isEmpty(type)) {
            result.setModuleType(ModuleType.valueOf(type));
            // set extraInfo, if applicable
            if (result.getModuleType() == ModuleType.Dispatching) {
                type = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
                if (!TextUtils.isEmpty(type)) {
                    result.setExtraInfo(BaseModel.fromJson(type, OrderExtraInfo.class));
                }
            } else if (result.getModuleType() == ModuleType.TimeKeeping) {
                type = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
                if (!TextUtils.isEmpty(type)) {
                    result.setExtraInfo(BaseModel.fromJson(type, TimekeepingExtraInfo.class));
                }
            } else if (result.getModuleType() == ModuleType.Form) {
                type = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
                if (!TextUtils.isEmpty(type)) {
                    result.setExtraInfo(BaseModel.fromJson(type, FormExtraInfo.class));
                }
            } else if (result.getModuleType() == ModuleType.FormRouting) {
                type = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
                if (!TextUtils.isEmpty(type)) {
                    result.setExtraInfo(BaseModel.fromJson(type, TransferExtraInfo.class));
                }
            } else if (result.getModuleType() == ModuleType.CrewTimekeeping) {
                type = cursor.getString(cursor.getColumnIndex(KEY_EXTRA_INFO));
                if (!TextUtils.isEmpty(type)) {
                    result.setExtraInfo(BaseModel.fromJson(type, CrewTimekeepingExtraInfo.class));
                }
            }
        }
        // The entry number is written only by updateStatus; saveData never sets it, so a freshly
        // saved row reads back null here.
        result.setEntryNumber(cursor.getString(cursor.getColumnIndex(KEY_ENTRY_NUMBER)));
        return result;
    }

    /**
     * Creates a SubmissionHistoryItem bases on a SQL query.
     *
     * @param sql the query
     * @return a new SubmissionHistoryItem, or null if no item exists based on that query
     */
    private SubmissionHistoryItem getItemBySql(String sql) {
        // checkCursor returns null for an empty result and otherwise leaves the cursor on its
        // first row. Only that first row becomes an item, and the cursor is closed even if
        // building the item throws.
        SubmissionHistoryItem result;
        Cursor c = checkCursor(database.get().rawQuery(sql, null));
        if (c != null) {
            try {
                result = createSubmissionHistoryItem(c);
            } finally {
                c.close();
            }
        } else {
            result = null;
        }
        return result;
    }

    public SubmissionHistoryItem getById(long id) {
        // The id is formatted with %d, so it needs no quoting. Selecting * brings in the large
        // columns that the list queries leave out.
        String SQL = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, KEY_ID, id);
        return getItemBySql(SQL);
    }

    /**
     * Returns an empty list rather than null when no row has this key, because getListBySql starts
     * from an empty list.
     */
    public List<SubmissionHistoryItem> getBySearchKey(String searchKey) {
        // quotes are doubled so the key stays inside the SQL string literal
        String escapedKey = searchKey == null ? null : searchKey.replace("'", "''");
        // With the quotes doubled, a key of a'b reaches SQLite as 'a''b' and is compared as the
        // three characters a'b.
        String SQL = String.format(Locale.US, "select %s from %s where %s='%s'",
                                   getColumnNames(tableDef, new String[]{KEY_DATA, KEY_PREVIEW_DATA, KEY_STATUS_CHECK_URL}),
                                   TABLE_NAME,
                                   KEY_SEARCH_KEY,
                                   escapedKey);
        return getListBySql(SQL);
    }

    public int getCount(long companyModuleId) {
        String sql = String.format(Locale.US,
                                   "select count(*) from %s where %s=%d",
                                   TABLE_NAME,
                                   KEY_COMPANY_MODULE_ID,
                                   companyModuleId);
        // count(*) always produces one row, so the cursor is non-null here and the return of 0
        // below applies only to a null cursor.
        Cursor c = checkCursor(database.get().rawQuery(sql, null));
        if (c != null) {
            try {
                return c.getInt(0);
            } finally {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Gets all submissions for a specific companyModule and sort order.
     *
     * @param companyModuleId the ID of the companyModule to get submissions from
     * @param sortOrder       the sort order
     * @return a list of SubmissionHistoryItems that match the ID and sort order
     */
    public List<SubmissionHistoryItem> getList(long companyModuleId, SortOrder sortOrder) {
        // Sorts by _id, not by creation time. Any sortOrder other than Descending, including null,
        // sorts ascending. For example, module 12 with Descending ends in "where
        // company_module_id=12 order by _id desc".
        String SQL = String.format(Locale.US, "select %s from %s where %s=%d order by %s %s",
                                   getColumnNames(tableDef, new String[]{KEY_DATA, KEY_PREVIEW_DATA, KEY_STATUS_CHECK_URL}),
                                   TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId,
                                   KEY_ID, (sortOrder == SortOrder.Descending ? "desc" : "asc"));
        return getListBySql(SQL);
    }

    /**
     * Gets a list of objects based on information in a query.
     *
     * @param sql the query
     * @return a list of SubmissionHistoryItems based on the information in a query
     */
    public List<SubmissionHistoryItem> getListBySql(String sql) {
        // checkCursor has already moved to the first row, so the do/while adds the current row
        // before advancing and does not skip it. A query with no rows gives an empty list.
        List<SubmissionHistoryItem> result = new ArrayList<>();
        Cursor c = checkCursor(database.get().rawQuery(sql, null));
        if (c != null) {
            try {
                do {
                    result.add(createSubmissionHistoryItem(c));
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Removes submission history items that were created at or prior to the indicated time, including items with a
     * created time of 0.
     *
     * @return the .html preview file names of the removed items, or null if nothing was removed
     */
    public List<String> purgeSubmisionHistory(long purgeDate) {
        // files stays null unless at least one row matches. A caller therefore gets null when
        // nothing was purged, but an empty list when rows were removed and none had an .html
        // preview.
        List<String> files = null;
        // The where text is appended raw by getLongColumnAsCsv. For example, a purgeDate of 1000
        // with rows created at 500, 0 and 2000 yields the ids of the first two rows.
        String idList = getLongColumnAsCsv(TABLE_NAME, KEY_ID,
                                           String.format(Locale.US, "where (%s <= %d or %s = 0)", KEY_CREATED_TIMESTAMP, purgeDate, KEY_CREATED_TIMESTAMP));
        if (!TextUtils.isEmpty(idList)) {
            // The preview names are read before the delete below, because the rows are gone
            // afterwards. The same id list drives both statements, so they cover exactly the same
            // rows.
            String SQL = String.format(Locale.US, "select %s from %s where %s in (%s)",
                                       KEY_PREVIEW_DATA, TABLE_NAME, KEY_ID, idList);
            files = new ArrayList<>();
            Cursor c = checkCursor(database.get().rawQuery(SQL, null));
            if (c != null) {
                try {
                    do {
                        String str = null;
                        // An IllegalStateException on one row is logged and that row is skipped.
                        // The loop carries on, and the delete still runs.
                        try {
                            str = c.getString(0);
                        } catch (IllegalStateException ise) {
                            Log.error("purgeSubmissionHistory(): ", ise);
                        }
                        // Only names ending in .html are returned; null, empty and other values
                        // are dropped.
                        if (!TextUtils.isEmpty(str) && str.endsWith(".html")) {
                            files.add(str);
                        }
                    } while (c.moveToNext());
                } finally {
                    c.close();
                }
            }

            SQL = String.format(Locale.US, "delete from %s where %s in (%s)",
                                TABLE_NAME, KEY_ID, idList);
            database.get().execSQL(SQL);
        }
        return files;
    }

    /**
     * Called by the constructor. It creates the table when no version is recorded, and rebuilds it
     * when the recorded version differs from TABLE_VERSION.
     */
    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Saves info from a Submission item.
     *
     * @param id                 the ID
     * @param companyModuleId    the companyModule ID
     * @param dataName           the name
     * @param data               the data
     * @param previewDataName    the preview data
     * @param status             the status
     * @param statusTimestamp    the timestamo of the status update
     * @param moduleType         the ModuleType
     * @param optionalModel      an optional model
     * @return the ID of the row in the database
     */
    public long saveData(long id, long companyModuleId, String dataName, String data, String previewDataName,
                         String status, long statusTimestamp, ModuleType moduleType, BaseModel optionalModel) {
        // Passes a null search key, so rows saved this way never match the equality test in
        // getBySearchKey.
        return saveData(id,
                        companyModuleId,
                        dataName,
                        data,
                        previewDataName,
                        status,
                        statusTimestamp,
                        moduleType,
                        optionalModel,
                        null);
    }

    /**
     * Overwrites only the data column of the row with this id. Nothing changes when no row has
     * that id.
     */
    public void updateData(long id, String data) {
        ContentValues values = new ContentValues();
        values.put(KEY_DATA, data);
        database.get()
                .update(TABLE_NAME,
                        values,
                        String.format(Locale.US, "%s=%d", KEY_ID, id),
                        null);
    }

    /**
     * All four columns are replaced together, so passing null for statusError or entryNumber
     * clears any stored value.
     */
    public void updateStatus(long id, String status, String statusError, long statusTimestamp, String entryNumber) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, status);
        values.put(KEY_STATUS_ERROR, statusError);
        values.put(KEY_STATUS_TIMESTAMP, statusTimestamp);
        values.put(KEY_ENTRY_NUMBER, entryNumber);
        database.get()
                .update(TABLE_NAME,
                        values,
                        String.format(Locale.US, "%s=%d", KEY_ID, id),
                        null);
    }

    /**
     * Changes only the status-check column. The list queries leave that column out, so it reads
     * back only through getById.
     */
    public void updateStatusCheckUrl(long id, String checkUrl) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS_CHECK_URL, checkUrl);
        database.get()
                .update(TABLE_NAME,
                        values,
                        String.format(Locale.US, "%s=%d", KEY_ID, id),
                        null);
    }

    /**
     * The caller supplies the _id, and insertOrThrow throws an SQLException instead of replacing
     * the row when that id already exists. created_timestamp is always the current clock in
     * milliseconds. moduleType must be non-null because name() is called on it. Without an
     * optionalModel, extra_info stays null. The return value is the row id reported by
     * insertOrThrow.
     */
    public long saveData(long id, long companyModuleId, String dataName, String data, String previewDataName,
                         String status, long statusTimestamp, ModuleType moduleType, BaseModel optionalModel, String searchKey) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
        values.put(KEY_NAME, dataName);
        values.put(KEY_DATA, data);
        values.put(KEY_PREVIEW_DATA, previewDataName);
        values.put(KEY_STATUS, status);
        values.put(KEY_STATUS_TIMESTAMP, statusTimestamp);
        values.put(KEY_CREATED_TIMESTAMP, System.currentTimeMillis());
        values.put(KEY_MODULE_TYPE, moduleType.name());
        if (optionalModel != null) {
            values.put(KEY_EXTRA_INFO, optionalModel.toJson());
        }
        values.put(KEY_SEARCH_KEY, searchKey);
        return database.get().insertOrThrow(TABLE_NAME, null, values);
    }

    public List<SubmissionHistoryItem> getList(String moduleType) {
        // A null or empty moduleType lists every row; otherwise its single quotes are doubled so
        // the value stays inside the literal. section ends with a space so that it joins "order
        // by" cleanly. For example, Form yields "where module_type='Form' order by
        // created_timestamp desc", which lists the newest rows first.
        String section = TextUtils.isEmpty(moduleType) ? "" : String.format(Locale.US, "where %s='%s' ", KEY_MODULE_TYPE, moduleType.replace("'", "''"));
        String SQL = String.format(Locale.US, "select %s from %s %sorder by %s desc",
                                   getColumnNames(tableDef, new String[]{KEY_DATA, KEY_PREVIEW_DATA, KEY_STATUS_CHECK_URL}),
                                   TABLE_NAME,
                                   section,
                                   KEY_CREATED_TIMESTAMP);
        return getListBySql(SQL);
    }
}
