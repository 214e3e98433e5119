/*
 * Stores TransferSubmission objects as rows of the SQLCipher table "transfer_submissions", grouped
 * by form header id. Saving flattens each user reference into id and name columns, joins page
 * numbers into a comma string and writes field values as Gson JSON; reading reverses each step and
 * falls back to defaults for empty columns. Rows are fetched and deleted per form header, and the
 * table is opened from the constructor, so every query runs against a table already set up from
 * tableDef.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.CustomDateTime
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.TransferSubmission
import com.google.gson.Gson
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import java.util.Locale

class TransferSubmissionsTable(database: Database) : Table(database) {

    companion object {
        const val TABLE_VERSION = 1
        const val TABLE_NAME = "transfer_submissions"

        const val KEY_FORM_HEADER_ID = "form_header_id"
        const val KEY_FORM_STATUS_ID = "form_status_id"
        const val KEY_SUBMITTED_BY_USER_ID = "submitted_by_user_id"
        const val KEY_SUBMITTED_BY_USER_NAME = "submitted_by_user_name"
        const val KEY_SUBMITTED = "submitted"
        const val KEY_DECLINED = "declined"
        const val KEY_DECLINED_BY_USER_ID = "declined_by_user_id"
        const val KEY_DECLINED_BY_USER_NAME = "declined_by_user_name"
        const val KEY_DECLINED_NOTES = "declined_notes"
        const val KEY_PAGES = "pages"
        const val KEY_FIELDS_VALUES = "form_data"
    }

    /**
     * Both id columns are declared PRIMARY_KEY, and the insert in save is built around conflicts
     * on that key.
     */
    private val tableDef = arrayOf(
            TableRow(TABLE_VERSION, KEY_FORM_HEADER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_FORM_STATUS_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_SUBMITTED_BY_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_SUBMITTED_BY_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_SUBMITTED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DECLINED, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DECLINED_BY_USER_ID, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DECLINED_BY_USER_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DECLINED_NOTES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_PAGES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_FIELDS_VALUES, TableRow.DbType.TEXT, TableRow.Nullable.FALSE)
    )

    /**
     * Property initializers and init blocks run in source order, so tableDef is already set when
     * open() passes it on; moving this block above tableDef would hand open a null array.
     */
    init {
        open()
    }

    fun deleteByFormHeaderId(
        formHeaderId: Long
    ) {
        // Locale.US keeps %d printing ASCII digits, since Formatter would otherwise use the device
        // locale's digits inside the SQL.
        val query = java.lang.String.format(
            Locale.US,
            "delete from %s where %s=%d",
            TABLE_NAME,
            KEY_FORM_HEADER_ID,
            formHeaderId
        )
        database.get().execSQL(query)
    }

    /**
     * formHeaderIds is pasted verbatim into the IN list, so it must be comma-separated numbers;
     * for example "3,7" deletes every row whose header is neither 3 nor 7.
     */
    fun deleteNotInCsv(
        formHeaderIds: String
    ) {
        val query = java.lang.String.format(
            Locale.US,
            "delete from %s where %s not in (%s)",
            TABLE_NAME,
            KEY_FORM_HEADER_ID,
            formHeaderIds
        )
        database.get().execSQL(query)
    }

    fun getList(
        formHeaderId: Long
    ): List<TransferSubmission> {
        val orderBy = "rowid"
        val list = ArrayList<TransferSubmission>()
        val query = java.lang.String.format(
            Locale.US,
            "select * from %s where %s=%d order by %s",
            TABLE_NAME,
            KEY_FORM_HEADER_ID,
            formHeaderId,
            orderBy
        )
        // The do/while reads the current row before calling moveToNext, so it relies on the cursor
        // from checkCursor already sitting on a row.
        val c = checkCursor(database.get().rawQuery(query, null))
        if (c != null) {
            try {
                do {
                    list.add(createTransferSubmission(c))
                } while (c.moveToNext())
            } finally {
                c.close()
            }
        }
        return list
    }

    fun save(
        formHeaderId: Long,
        submissions: List<com.sollaren.customappbuilder.models.TransferSubmission>
    ) {
        // One Gson instance is fetched once and reused for every item in the batch.
        val gson = BaseModel.getGson()
        submissions.forEach { transferSubmission ->
            save(
                formHeaderId,
                transferSubmission,
                gson
            )
        }
    }

    /**
     * Empty columns fall back to -1 for ids, "" for text and 0 millis for the submitted time.
     */
    private fun createTransferSubmission(c: Cursor): TransferSubmission {
        val obj = com.sollaren.customappbuilder.models.TransferSubmission()
        obj.formStatusId = getLong(c, KEY_FORM_STATUS_ID, -1L)
        obj.submittedByUser.id = getInt(c, KEY_SUBMITTED_BY_USER_ID, -1)
        obj.submittedByUser.name = getString(c, KEY_SUBMITTED_BY_USER_NAME, "")
        obj.submitted = CustomDateTime(getLong(c, KEY_SUBMITTED, 0L))
        // Only a stored 1 reads as declined, matching the 1/0 that save writes.
        obj.declined = getInt(c, KEY_DECLINED, 0) == 1
        obj.declinedByUser.id = getInt(c, KEY_DECLINED_BY_USER_ID, -1)
        obj.declinedByUser.name = getString(c, KEY_DECLINED_BY_USER_NAME, "")
        obj.declineNotes = getString(c, KEY_DECLINED_NOTES, "")

        val pages = getString(c, KEY_PAGES, "")
        // An empty string means no pages were saved, so the object's default pages are kept; for
        // example "2,5" becomes [2, 5], and a non-numeric piece makes toInt throw.
        if (!pages.isNullOrEmpty()) {
            obj.pages = pages.split(",").map { it.toInt() }.toMutableList()
        }
        // Decodes the JSON array that save wrote from fieldValues.
        val list = BaseModel.fromJson(
            getString(c, KEY_FIELDS_VALUES, ""),
            Array<FormFieldData>::class.java
        )
        obj.fieldValues = list.toMutableList()
        return obj
    }

    fun save(
        formHeaderId: Long, obj: TransferSubmission, gson: Gson = BaseModel.getGson()
    ) {
        val values = ContentValues()

        values.put(KEY_FORM_HEADER_ID, formHeaderId)
        values.put(KEY_FORM_STATUS_ID, obj.formStatusId)

        val submittedByUser = obj.submittedByUser
        // A null user is stored as id -1 and name "", the same values createTransferSubmission
        // falls back to.
        values.put(KEY_SUBMITTED_BY_USER_ID, obj.submittedByUser?.id ?: -1)
        values.put(
            KEY_SUBMITTED_BY_USER_NAME,
            if (submittedByUser == null) "" else obj.submittedByUser.name
        )

        values.put(KEY_SUBMITTED, obj.submitted.millis)
        values.put(KEY_DECLINED, if (obj.declined) 1 else 0)

        val declinedByUser = obj.declinedByUser
        values.put(KEY_DECLINED_BY_USER_ID, obj.declinedByUser?.id ?: -1)
        values.put(
            KEY_DECLINED_BY_USER_NAME,
            if (declinedByUser == null) "" else obj.declinedByUser.name
        )

        values.put(KEY_DECLINED_NOTES, obj.declineNotes ?: "")

        // An empty list joins to "", which the reader skips, so round trips stay consistent.
        values.put(KEY_PAGES, obj.pages.joinToString(","))

        values.put(KEY_FIELDS_VALUES, gson.toJson(obj.fieldValues))

        // With CONFLICT_IGNORE, saving an existing key leaves the stored row untouched rather than
        // updating it.
        database.get()
            .insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            )
    }

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }
}
