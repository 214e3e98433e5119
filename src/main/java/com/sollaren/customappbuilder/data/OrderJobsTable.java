/*
 * Stores order jobs in the encrypted "order_jobs" table, one row per job id. Each row holds the
 * job's JSON plus separate columns for status, sync state, archive flag, dates and form data.
 * Writes either replace the whole row (saveOrderJob) or change chosen columns by job id. Reads
 * rebuild an OrderJob from its JSON and then overwrite those fields with the column values, so the
 * columns take priority over the blob. The constructor opens the table at version 6, and the open
 * call adds or drops columns by the version in which each appears.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.SyncStatusType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

public class OrderJobsTable extends Table {

    public static final String TABLE_NAME = "order_jobs";
    public static final String KEY_JOB_ID = "job_id";
    public static final String KEY_MODIFIED_DATE = "modified_date";
    public static final String KEY_JOB = "job";
    public static final String KEY_ORDER_DATE = "order_date";
    public static final String KEY_SYNC_STATUS = "sync_status";
    public static final String KEY_STATUS_INDEX = "status_index";
    public static final String KEY_STATUS_LABEL = "status_label";
    public static final String KEY_STATUS_IS_FINAL = "status_is_final";
    public static final String KEY_LAST_STATUS_UPDATE = "last_status_update";
    public static final String _KEY_DELETE = "delete_job";
    public static final String _KEY_STATUS_TIMESTAMP = "status_timestamp";
    public static final String _KEY_READ = "read";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_FORM_DATA = "form_data";
    public static final String KEY_HAS_FORM_DATA = "has_form_data";
    public static final String KEY_FORM_DATA_STATUS_INDEX = "form_data_status_index";
    public static final String KEY_DELETED_TIMESTAMP = "deleted_timestamp";
    private static final int TABLE_VERSION = 6;
    /**
     * Column list in schema order; the first number of each TableRow is the table version that
     * adds it, and Delete.TRUE entries are columns removed at that version.
     */
    private TableRow[] tableDef;

    public OrderJobsTable(Database db) {
        super(db);

        tableDef = new TableRow[] {
                new TableRow(1, KEY_JOB_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
                new TableRow(1, KEY_JOB, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
                new TableRow(1, KEY_STATUS_INDEX, TableRow.DbType.INT, TableRow.Nullable.FALSE),
                new TableRow(1, KEY_STATUS_LABEL, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
                new TableRow(2, KEY_LAST_STATUS_UPDATE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
                new TableRow(2, KEY_MODIFIED_DATE, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
                new TableRow(2, _KEY_STATUS_TIMESTAMP, TableRow.Delete.TRUE),
                new TableRow(2, _KEY_DELETE, TableRow.Delete.TRUE),
                new TableRow(3, KEY_SYNC_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
                new TableRow(3, KEY_DELETED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
                new TableRow(3, _KEY_READ, TableRow.Delete.TRUE),
                new TableRow(4, KEY_STATUS_IS_FINAL, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
                new TableRow(4, KEY_ORDER_DATE, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
                new TableRow(4, KEY_FORM_DATA, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
                new TableRow(4, KEY_HAS_FORM_DATA, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
                new TableRow(5, KEY_DELETED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
                new TableRow(6, KEY_FORM_DATA_STATUS_INDEX, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0)
        };
        open();
    }

    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    //region Public methods
    public void saveOrderJob(long jobId, OrderJob orderJob) {

        // CONFLICT_REPLACE swaps out the whole row, so any column not put here takes its default
        // instead of keeping its old value. Saving therefore clears the archive flag, the
        // final-status flag and, when the job has no form data, the form data columns.
        ContentValues values = new ContentValues();
        values.put(KEY_JOB_ID, jobId);
        values.put(KEY_JOB, orderJob.toJson());
        values.put(KEY_STATUS_INDEX, orderJob.getStatus());
        values.put(KEY_STATUS_LABEL, orderJob.getStatusLabel());
        values.put(KEY_STATUS_IS_FINAL, 0);
        values.put(KEY_MODIFIED_DATE, orderJob.getModifiedDate().getMillis());
        values.put(KEY_ORDER_DATE, orderJob.getOrderDate().getMillis());
        values.put(KEY_SYNC_STATUS, orderJob.getSyncStatus().name());
        values.put(KEY_DELETED, 0);
        values.put(KEY_DELETED_TIMESTAMP, 0);

        if(orderJob.getFormData() != null) {
            values.put(KEY_FORM_DATA, orderJob.getFormData().toJson(true));
            values.put(KEY_HAS_FORM_DATA, 1);
            values.put(KEY_FORM_DATA_STATUS_INDEX, orderJob.getFormDataStatusIndex());
        }

        if(orderJob.getLastStatusUpdate() != null) {
            values.put(KEY_LAST_STATUS_UPDATE, orderJob.getLastStatusUpdate().toJson());
        }

        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<OrderJob> getOrderJobs(List<Long> ids, boolean showArchived, boolean includeFormData, SortOrder orderListBy) {
        List<OrderJob> orderJobs = new ArrayList<>();

        // Leaving form_data out of the select makes its column index -1 in createOrderJob, so the
        // bulk list skips parsing the possibly large form JSON.
        String availableKeys;
        if(includeFormData) {
            availableKeys = getColumnNames(tableDef, new String[0]);
        } else {
            availableKeys = getColumnNames(tableDef, new String[]{KEY_FORM_DATA});
        }

        // An explicit id list wins over showArchived, so requested ids come back even when
        // archived; only a null list applies the deleted=0 filter.
        String clause = "";
        if(ids != null) {
            clause = String.format(Locale.US, " where %s in (%s)", KEY_JOB_ID, Table.idsToCsv(ids));
        } else if (!showArchived) {
            clause = String.format(Locale.US, " where %s=0", KEY_DELETED);
        }

        String selectQuery = String.format(Locale.US,
                "select %s from %s%s order by %s %s",
                availableKeys,
                TABLE_NAME,
                clause,
                KEY_ORDER_DATE,
                orderListBy == SortOrder.Descending ? "desc" : "asc");

        Cursor c = checkCursor(database.get().rawQuery(selectQuery, null));
        if (c != null) {
            try {
                // do-while reads the current row before advancing, so it relies on checkCursor
                // returning either null or a cursor already on its first row.
                do {
                    OrderJob orderJob = createOrderJob(c);
                    orderJobs.add(orderJob);
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }

        return orderJobs;
    }

    public void updateStatus(long jobId, OrderStatus orderStatus, OrderJobStatusUpdate update) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS_INDEX, orderStatus.getIndex());
        values.put(KEY_STATUS_LABEL, orderStatus.getLabel());
        // The boolean is stored as 1 or 0, which createOrderJob reads back with its == 1 test.
        values.put(KEY_STATUS_IS_FINAL, orderStatus.isFinalStatus());

        if (update != null) {
            values.put(KEY_LAST_STATUS_UPDATE, update.toJson());
        }

        String where = String.format(Locale.US, "%s = %d", KEY_JOB_ID, jobId);

        database.get().update(TABLE_NAME, values, where, null);
    }

    public int getUnreadCount() {
        int result = 0;
        // A row whose sync_status is NULL makes "not in" yield NULL and is not counted, which
        // matches createOrderJob treating an empty status as Read.
        String query = String.format(Locale.US, "select count(*) from %s where %s not in ('%s','%s') and %s=0",
                TABLE_NAME, KEY_SYNC_STATUS, SyncStatusType.Read.name(), SyncStatusType.UpdatedSilent.name(), KEY_DELETED);

        Cursor c = checkCursor(database.get().rawQuery(query, null));
        if(c != null) {
            try {
                result = c.getInt(0);
            }
            finally {
                c.close();
            }
        }

        return result;
    }

    public String getOrderJobIdsAsCsv() {
        // Only jobs flagged as having form data are listed, not every stored job.
        String where = String.format(Locale.US, "where %s=1", KEY_HAS_FORM_DATA);
        String orderIds = getLongColumnAsCsv(TABLE_NAME, KEY_JOB_ID, where);

        return orderIds;
    }

    public OrderJob getOrderJob(long orderJobId) {
        String selectQuery = String.format(Locale.US,
                "select * from %s where %s=%d",
                TABLE_NAME,
                KEY_JOB_ID,
                orderJobId);

        OrderJob orderJob = null;
        Cursor c = checkCursor(database.get().rawQuery(selectQuery, null));
        if(c != null) {
            try {
                orderJob = createOrderJob(c);
            } finally {
                c.close();
            }
        }

        return orderJob;
    }

    public void updateLastStatusUpdate(long jobId, OrderJobStatusUpdate orderJobStatusUpdate) {

        ContentValues values = new ContentValues();
        values.put(KEY_LAST_STATUS_UPDATE, orderJobStatusUpdate.toJson());
        String where = String.format(Locale.US, "%s = %d", KEY_JOB_ID, jobId);

        database.get().update(TABLE_NAME, values, where, null);
    }

    public void updateSyncStatus(long id, SyncStatusType status) {
        ContentValues values = new ContentValues();
        values.put(KEY_SYNC_STATUS, status.name());

        String where = String.format(Locale.US, "%s=%d", KEY_JOB_ID, id);

        database.get().update(TABLE_NAME, values, where, null);
    }

    public void updateDeleted(long id, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put(KEY_DELETED, deleted);
        // The timestamp is stamped on both archiving and restoring, and purgeDeletedOrders
        // measures its cutoff against it.
        values.put(KEY_DELETED_TIMESTAMP, System.currentTimeMillis());

        String where = String.format(Locale.US, "%s=%d", KEY_JOB_ID, id);

        database.get().update(TABLE_NAME, values, where, null);
    }

    public void updateFormData(long id, int statusIndex, FormData formData) {
        ContentValues values = new ContentValues();
        if(formData != null) {
            values.put(KEY_FORM_DATA, formData.toJson(true));
        }

        // The flag and status index are set even when formData is null; the stored form JSON then
        // stays as it was.
        values.put(KEY_HAS_FORM_DATA, 1);
        values.put(KEY_FORM_DATA_STATUS_INDEX, statusIndex);

        String where = String.format(Locale.US, "%s=%d", KEY_JOB_ID, id);

        database.get().update(TABLE_NAME, values, where, null);
    }

    public boolean getRemovedOrDeleted(long id) {
        String query = String.format(Locale.US, "select %s,%s from %s where %s=%d",
                KEY_SYNC_STATUS, KEY_DELETED, TABLE_NAME, KEY_JOB_ID, id);

        Cursor c = checkCursor(database.get().rawQuery(query, null));

        if(c != null) {
            try {
                // A Removed sync status counts as gone even when the deleted flag is 0.
                String syncStatus = getString(c, KEY_SYNC_STATUS, "");
                if(syncStatus.equals(SyncStatusType.Removed.name())) {
                    return true;
                } else if(getInt(c, KEY_DELETED, 0) == 1) {
                    return true;
                }
                return false;
            } finally {
                c.close();
            }
        }

        // No stored job counts as removed
        return true;
    }

    public void deleteOrderJob(long id) {
        String string = String.format(Locale.US, "delete from %s where %s=%d",
                TABLE_NAME, KEY_JOB_ID, id);

        database.get().execSQL(string);
    }

    public void purgeDeletedOrders(long deleteIfDeletedOnOrBefore) {
        // Rows with timestamp 0 never had updateDeleted stamp them (the column defaults to 0), so
        // they are purged whatever the cutoff. With a cutoff of 1000, an archived row stamped 900
        // is removed and one stamped 1100 stays.
        String string = String.format(Locale.US, "delete from %s where %s=1 and (%s <= %d or %s = 0)",
                TABLE_NAME, KEY_DELETED, KEY_DELETED_TIMESTAMP, deleteIfDeletedOnOrBefore, KEY_DELETED_TIMESTAMP);

        database.get().execSQL(string);
    }

    public void clearFormData(long id) {
        // Resets the three form columns together so has_form_data never claims data that the row
        // no longer holds.
        String string = String.format(Locale.US, "update %s set %s=null,%s=0,%s=0 where %s=%d",
                TABLE_NAME, KEY_FORM_DATA, KEY_HAS_FORM_DATA, KEY_FORM_DATA_STATUS_INDEX, KEY_JOB_ID, id);

        database.get().execSQL(string);
    }

    //endregion

    //region Private helper methods
    private OrderJob createOrderJob(Cursor c){
        String jsonJob = getString(c, KEY_JOB, "");
        OrderJob orderJob = new OrderJob();
        // The JSON blob supplies every field, and the lines below overwrite the ones also kept in
        // their own columns.
        orderJob = BaseModel.fromJson(jsonJob, OrderJob.class);

        // -1 marks a row with no status column value.
        orderJob.setStatus(getInt(c, KEY_STATUS_INDEX, -1));
        orderJob.setStatusLabel(getString(c, KEY_STATUS_LABEL, ""));
        orderJob.setStatusIsFinal(getInt(c, KEY_STATUS_IS_FINAL, 0) == 1);

        String lastStatusString = getString(c, KEY_LAST_STATUS_UPDATE, "");
        if(!TextUtils.isEmpty(lastStatusString)) {
            orderJob.setLastStatusUpdate(BaseModel.fromJson(lastStatusString, OrderJobStatusUpdate.class));
        }

        // The stored value is epoch milliseconds, turned back into a UTC date.
        orderJob.setModifiedDate(new CustomDateTime(getLong(c, KEY_MODIFIED_DATE, 0L)).toUtc());

        String sSyncStatus = getString(c, KEY_SYNC_STATUS, "");
        if(!TextUtils.isEmpty(sSyncStatus)) {
            // valueOf throws IllegalArgumentException on a name that no longer matches a
            // SyncStatusType constant.
            SyncStatusType syncStatus = SyncStatusType.valueOf(sSyncStatus);
            orderJob.setSyncStatus(syncStatus);
        } else {
            orderJob.setSyncStatus(SyncStatusType.Read);
        }

        orderJob.setDeleted(getInt(c, KEY_DELETED, 0) == 1);

        // Checked by index rather than through getString because getOrderJobs may leave this
        // column out of the select.
        int index = c.getColumnIndex(KEY_FORM_DATA);
        if(index != -1) {
            String sFormData = c.getString(index);
            FormData formData = BaseModel.fromJson(sFormData, FormData.class);
            orderJob.setFormData(formData);
        }

        orderJob.setHasFormData(getInt(c, KEY_HAS_FORM_DATA, 0) == 1);
        orderJob.setFormDataStatusIndex(getInt(c, KEY_FORM_DATA_STATUS_INDEX, 0));

        return orderJob;
    }
    //endregion
}
