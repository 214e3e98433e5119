/*
 * Stores transfer form definitions in an SQLCipher table, one row per company module id and
 * version pair, with each form kept as JSON text. save stamps each row with the current time, and
 * the unique index built at construction makes a repeat of a stored pair a no-op. getForm parses
 * the stored JSON back into a Form, and list returns the definitions' metadata in insertion order.
 * purgeDefinitions drops old definitions that no transfer form still refers to. Every reader uses
 * the cursor from checkCursor without moving it first, so each relies on getting null when there
 * are no rows, or a cursor already on its first row.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.models.TransferFormDefinition
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import java.util.Locale

class TransferFormDefinitionsTable(database: Database) : Table(database) {

    companion object {
        const val TABLE_NAME = "transfer_form_definitions"
        const val TABLE_VERSION = 1

        const val KEY_COMPANY_MODULE_ID = "company_module_id"
        const val KEY_VERSION = "version"
        const val KEY_NAME = "name"
        const val KEY_DESCRIPTION = "description"
        const val KEY_FORM_DEFINITION = "form_definition"
        const val KEY_FORM_ENGINE_VERSION = "form_engine_version"
        const val KEY_CREATED = "created"
    }

    /**
     * Column layout passed to open(). Only form_definition is large, since it holds the whole form
     * as JSON.
     */
    private val tableDef = arrayOf(
            TableRow(TABLE_VERSION, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            TableRow(TABLE_VERSION, KEY_FORM_DEFINITION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_FORM_ENGINE_VERSION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_CREATED, TableRow.DbType.LONG, TableRow.Nullable.FALSE)
    )

    /**
     * open() runs before the index statement, which needs the table to exist.
     */
    init {
        open()
        // This unique index is what makes save's CONFLICT_IGNORE keep the first row stored for a
        // given module id and version.
        val sql = String.format(Locale.US, "create unique index if not exists companymodid_version_index on %s(%s,%s)", TABLE_NAME, KEY_COMPANY_MODULE_ID, KEY_VERSION)
        database.get().execSQL(sql)
    }

    /**
     * Fills only the metadata fields. The form JSON and engine version are not read here, so
     * callers needing the form use getForm.
     */
    private fun createTransferFormDefinition(c: Cursor): TransferFormDefinition {
        val formDefinition = TransferFormDefinition()
        formDefinition.companyModuleId = getLong(c, KEY_COMPANY_MODULE_ID, -1L)
        formDefinition.version = getString(c, KEY_VERSION, "")
        formDefinition.name = getString(c, KEY_NAME, "")
        formDefinition.description = getString(c, KEY_DESCRIPTION, "")
        return formDefinition
    }

    /**
     * Returns true only when no stored definition needs a newer engine. For example, with
     * supportedEngineVersion 3, any row with engine version 4 gives a cursor and the result is
     * false.
     */
    fun checkEngineVersionSupported(supportedEngineVersion: Int): Boolean {
        val sql = String.format(Locale.US, "select %s from %s where %s>%d", KEY_FORM_ENGINE_VERSION, TABLE_NAME, KEY_FORM_ENGINE_VERSION, supportedEngineVersion)
        val c = checkCursor(database.get().rawQuery(sql, null))
        if (c != null) {
            c.close()
            // There was a result, so yes there is a higher engine version in use.
            return false
        }
        return true
    }

    /**
     * Looks up one definition by its module id and version, with the version bound as a parameter.
     * It returns an empty Form when there is no row or the stored JSON is null or empty.
     */
    fun getForm(companyModuleId: Long, version: String): Form {
        var form = Form()
        var sql = String.format(Locale.US, "select %s from %s where %s=%d and %s=?", KEY_FORM_DEFINITION, TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId, KEY_VERSION)
        var c = checkCursor(database.get().rawQuery(sql, arrayOf(version)))
        if (c != null) {
            try {
                val formJson = c.getString(0)
                if (!formJson.isNullOrEmpty()) {
                    form = BaseModel.fromJson(formJson, Form::class.java)
                }
            } finally {
                c.close()
            }
        }
        return form
    }

    /**
     * Ordering by rowid returns definitions in the order they were inserted. A table with no rows
     * gives an empty list.
     */
    val list: List<TransferFormDefinition>
        get() {
            val transferFormDefinitions = ArrayList<TransferFormDefinition>()
            val selection = getColumnNames(tableDef, arrayOf(KEY_FORM_DEFINITION))
            val sql = String.format(Locale.US, "select %s from %s order by %s", selection, TABLE_NAME, "rowid")
            val c = checkCursor(database.get().rawQuery(sql, null))
            if (c != null) {
                try {
                    do {
                        val transferFormDefinition = createTransferFormDefinition(c)
                        transferFormDefinitions.add(transferFormDefinition)

                    } while (c.moveToNext())
                } finally {
                    c.close()
                }
            }
            return transferFormDefinitions
        }

    /**
     * Deletes definitions created at or before createdBefore whose module id and version match no
     * entry in transferForms. For example, an old row for module 7, version "1.2" is deleted
     * unless some transfer form has module 7 and version "1.2".
     */
    fun purgeDefinitions(createdBefore: Long, transferForms: List<TransferForm>) {
        val idList = ArrayList<Long>()
        var sql = String.format(Locale.US, "select %s,%s,%s from %s where %s <= %d", "_id", KEY_COMPANY_MODULE_ID, KEY_VERSION, TABLE_NAME, KEY_CREATED, createdBefore)
        val c = checkCursor(database.get().rawQuery(sql, null))
        if (c != null) {
            try {
                do {
                    val recordId = getLong(c, "_id", -1L)
                    val companyModuleId = getLong(c, KEY_COMPANY_MODULE_ID, -1L)
                    val version = getString(c, KEY_VERSION, "")
                    val found = transferForms.filter({ it.companyModuleId == companyModuleId && it.version == version }).firstOrNull()
                    if (found == null) {
                        idList.add(recordId)
                    }
                } while (c.moveToNext())
            } finally {
                c.close()
            }
        }
        // Ids are collected first and deleted in one statement after the cursor is closed. An
        // empty list skips the delete, because "in ()" is not valid SQL.
        if (idList.isNotEmpty()) {
            sql = String.format(Locale.US, "delete from %s where %s in (%s)", TABLE_NAME, "_id", idList.joinToString(","))
            database.get().execSQL(sql)
        }
    }

    fun save(formDefinitions: List<TransferFormDefinition>) {
        for (formDefinition in formDefinitions) {
            save(formDefinition)
        }
    }

    /**
     * The created time is always the time of saving, not a value carried by formDefinition.
     */
    fun save(formDefinition: TransferFormDefinition) {
        val values = ContentValues()
        values.put(KEY_COMPANY_MODULE_ID, formDefinition.companyModuleId)
        values.put(KEY_VERSION, formDefinition.version)
        values.put(KEY_NAME, formDefinition.name)
        values.put(KEY_DESCRIPTION, formDefinition.description)
        values.put(KEY_FORM_DEFINITION, formDefinition.settings.form.toJson())
        values.put(KEY_FORM_ENGINE_VERSION, formDefinition.settings.form.engineVersion)
        values.put(KEY_CREATED, System.currentTimeMillis())

        // A definition whose module id and version are already stored is ignored, so its JSON and
        // created time stay as first written.
        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun deleteAll() {
        deleteAllRecords(TABLE_NAME)
    }


    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
    }
}
