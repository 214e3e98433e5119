/*
 * Keeps one row per transfer form in an SQLCipher table, keyed by the form header id through a
 * unique index built at construction. save writes the whole record and replaces any row with the
 * same header id, while the update methods change single fields in place. Readers map rows back
 * through createTransferData, which turns stored 0/1 ints into booleans and millisecond longs into
 * CustomDateTime values. Deletion has two steps: updateDeleted marks a row with a timestamp, and
 * purgeMarkedDeleted later removes marked rows older than a cutoff. delete removes a row at once.
 * As in the other tables, readers use the checkCursor result directly, so they rely on getting
 * null for no rows or a cursor on its first row.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.ListSortOptions
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import java.util.Locale

class TransferFormsTable(database: Database) : Table(database) {

    companion object {
        const val TABLE_NAME = "transfer_form"
        const val TABLE_VERSION = 1

        const val KEY_FORM_HEADER_ID = "form_header_id"
        const val KEY_COMPANY_MODULE_ID = "company_module_id"
        const val KEY_VERSION = "version"
        const val KEY_CREATED = "created"
        const val KEY_NAME = "name"
        const val KEY_DESCRIPTION = "description"
        const val KEY_SYNC_STATUS = "sync_status"
        const val KEY_DELETED = "deleted"
        const val KEY_DELETED_TIMESTAMP = "deleted_timestamp"
        const val KEY_LAST_USER_ID = "last_user_id"
        const val KEY_LAST_USER_NAME = "last_user_name"
        const val KEY_LAST_SUBMITTED = "last_submitted"
        const val KEY_LAST_FORM_STATUS_ID = "last_form_status_id"
        const val KEY_DECLINED = "declined"
        const val KEY_DRAFT_SAVED = "draft_saved"
    }

    /**
     * Every column is declared non-null, so save must supply a value for each one.
     */
    private val tableDef = arrayOf(
            TableRow(TABLE_VERSION, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_FORM_HEADER_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_CREATED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_SYNC_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DELETED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DELETED_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_LAST_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_LAST_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_LAST_SUBMITTED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_LAST_FORM_STATUS_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DECLINED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DRAFT_SAVED, TableRow.DbType.INT, TableRow.Nullable.FALSE)
    )

    /**
     * The header id index must be unique so that CONFLICT_REPLACE in save overwrites a row instead
     * of adding a duplicate. The other two indexes support lookups and sorting by last_submitted
     * and name.
     */
    init {
        open()
        var sql = String.format(Locale.US, "create unique index if not exists form_header_id_index on %s(%s)", TABLE_NAME, KEY_FORM_HEADER_ID)
        database.get().execSQL(sql)
        sql = String.format(Locale.US, "create index if not exists last_submitted_index on %s(%s)", TABLE_NAME, KEY_LAST_SUBMITTED)
        database.get().execSQL(sql)
        sql = String.format(Locale.US, "create index if not exists name_index on %s(%s)", TABLE_NAME, KEY_NAME)
        database.get().execSQL(sql)
    }
    /**
     * Booleans are stored as ints, and only the value 1 reads as true. Date columns default to 0
     * millis when absent.
     */
    private fun createTransferData(c: Cursor): TransferForm {
        val data = TransferForm()
        data.formHeaderId = getLong(c, KEY_FORM_HEADER_ID, -1L)
        data.companyModuleId = getLong(c, KEY_COMPANY_MODULE_ID, -1L)
        data.version = getString(c, KEY_VERSION, "")
        data.created = CustomDateTime(getLong(c, KEY_CREATED, 0L))
        data.name = getString(c, KEY_NAME, "")
        data.description = getString(c, KEY_DESCRIPTION, "")
        // If the column is missing, the status defaults to New. Any stored name that is not a
        // SyncStatusType constant makes valueOf throw.
        data.syncStatus = SyncStatusType.valueOf(getString(c, KEY_SYNC_STATUS, SyncStatusType.New.name))
        data.deleted = getInt(c, KEY_DELETED, 0) == 1
        data.deletedTimestamp = CustomDateTime(getLong(c, KEY_DELETED_TIMESTAMP, 0L))
        data.lastUserId = getInt(c, KEY_LAST_USER_ID, -1)
        data.lastUserName = getString(c, KEY_LAST_USER_NAME, "")
        data.lastSubmitted = CustomDateTime(getLong(c, KEY_LAST_SUBMITTED, 0L))
        data.lastFormStatusId = getLong(c, KEY_LAST_FORM_STATUS_ID, 0L)
        data.declined = getInt(c, KEY_DECLINED, 0) == 1
        data.draftSaved = getInt(c, KEY_DRAFT_SAVED, 0) == 1
        return data
    }

    /**
     * Removes the row outright, unlike updateDeleted, which only marks it.
     */
    fun delete(formHeaderId: Long) {
        val sql = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId)
        database.get().execSQL(sql)
    }

    /**
     * Returns null when no row has this header id. At most one row can match, because of the
     * unique index.
     */
    operator fun get(formHeaderId: Long): TransferForm? {
        var transferForm: TransferForm? = null
        val sql = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME, KEY_FORM_HEADER_ID, formHeaderId)
        val c = checkCursor(database.get().rawQuery(sql, null))
        if (c != null) {
            try {
                transferForm = createTransferData(c)
            } finally {
                c.close()
            }
        }
        return transferForm
    }

    /**
     * When includeDeleted is false, only rows with deleted=0 are returned. The sort key is
     * inserted as a column name, and the direction is desc only for SortOrder.Descending,
     * otherwise asc.
     */
    fun getList(includeDeleted: Boolean, listSortOptions: ListSortOptions): List<TransferForm> {
        val forms = ArrayList<TransferForm>()
        val whereClause = if (includeDeleted) "" else String.format(Locale.US, " where %s=0", KEY_DELETED)
        val sql = String.format(Locale.US, "select * from %s%s order by %s %s", TABLE_NAME, whereClause, listSortOptions.sortKey, if (listSortOptions.sortOrder == SortOrder.Descending) "desc" else "asc")
        val c = checkCursor(database.get().rawQuery(sql, null))
        if (c != null) {
            try {
                do {
                    forms.add(createTransferData(c))
                } while (c.moveToNext())
            } finally {
                c.close()
            }
        }
        return forms
    }

    /**
     * Counts forms that are not deleted and whose sync status is neither Read nor UpdatedSilent.
     * For example, a live row with status New counts, and a Read row does not. The count query
     * always returns one row, and 0 is returned only when checkCursor gives null.
     */
    val unreadCount: Int
        get() {
            val unreadSyncStatuses = String.format(Locale.US, "'%s','%s'", SyncStatusType.Read.name, SyncStatusType.UpdatedSilent.name)
            val sql = String.format(Locale.US, "select count(*) from %s where %s not in (%s) and %s=0", TABLE_NAME, KEY_SYNC_STATUS, unreadSyncStatuses, KEY_DELETED)
            val c = checkCursor(database.get().rawQuery(sql, null))
            if (c != null) {
                try {
                    return c.getInt(0)
                } finally {
                    c.close()
                }
            }
            return 0
        }

    /**
     * The cutoff is inclusive, and rows not marked deleted are never touched, whatever their
     * timestamp.
     */
    fun purgeMarkedDeleted(deletedBefore: Long) {
        val sql = String.format(Locale.US, "delete from %s where %s=1 and %s <= %d", TABLE_NAME, KEY_DELETED, KEY_DELETED_TIMESTAMP, deletedBefore)
        database.get().execSQL(sql)
    }

    fun save(transferForms: List<TransferForm>) {
        for (transferUp in transferForms) {
            save(transferUp)
        }
    }

    /**
     * Marks or unmarks a row in place and records timeStamp, which purgeMarkedDeleted later
     * compares against its cutoff.
     */
    fun updateDeleted(formHeaderId: Long, deleted: Boolean, timeStamp: Long) {
        val values = ContentValues()
        values.put(KEY_DELETED, deleted)
        values.put(KEY_DELETED_TIMESTAMP, timeStamp)
        val whereClause = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, values, whereClause, null)
    }

    /**
     * Stores the flag as 1 or 0, matching how createTransferData reads it back.
     */
    fun updateDraftSaved(formHeaderId: Long, draftSaved: Boolean) {
        val values = ContentValues()
        values.put(KEY_DRAFT_SAVED, if (draftSaved) 1 else 0)
        val whereClause = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, values, whereClause, null)
    }

    fun updateSyncStatus(formHeaderId: Long, syncStatus: SyncStatusType) {
        val values = ContentValues()
        values.put(KEY_SYNC_STATUS, syncStatus.name)
        val whereClause = String.format(Locale.US, "%s=%d", KEY_FORM_HEADER_ID, formHeaderId)
        database.get().update(TABLE_NAME, values, whereClause, null)
    }

    /**
     * Writes every column from transferForm, so any value held in the row but not in the object is
     * overwritten.
     */
    fun save(transferForm: TransferForm) {
        val values = ContentValues()
        values.put(KEY_FORM_HEADER_ID, transferForm.formHeaderId)
        values.put(KEY_COMPANY_MODULE_ID, transferForm.companyModuleId)
        values.put(KEY_VERSION, transferForm.version)
        values.put(KEY_CREATED, transferForm.created.millis)
        values.put(KEY_NAME, transferForm.name)
        values.put(KEY_DESCRIPTION, transferForm.description)
        values.put(KEY_SYNC_STATUS, transferForm.syncStatus.name)
        values.put(KEY_DELETED, if (transferForm.deleted) 1 else 0)
        values.put(KEY_DELETED_TIMESTAMP, transferForm.deletedTimestamp.millis)
        values.put(KEY_LAST_USER_ID, transferForm.lastUserId)
        values.put(KEY_LAST_USER_NAME, transferForm.lastUserName)
        values.put(KEY_LAST_SUBMITTED, transferForm.lastSubmitted.millis)
        values.put(KEY_LAST_FORM_STATUS_ID, transferForm.lastFormStatusId)
        values.put(KEY_DECLINED, if (transferForm.declined) 1 else 0)
        values.put(KEY_DRAFT_SAVED, if (transferForm.draftSaved) 1 else 0)

        // With the unique header id index, an existing row for this header id is replaced as a
        // whole by the new values.
        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Builds a CSV of the form_header_id column of this table through getLongColumnAsCsv, with no
     * filter passed.
     */
    val formHeaderIdsAsCsv: String
        get() = getLongColumnAsCsv(TABLE_NAME, KEY_FORM_HEADER_ID, null)

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }
}
