/*
 * Stores a tree of groups as flat rows in the groups table, which is opened together with its
 * group_id index as soon as the object is constructed. save walks the tree depth first, writing
 * each parent before its children and sorting siblings by lowercased name. For each group it
 * records the parent id, the nesting depth and a " > "-joined path of names. getList reads rows
 * back ordered by _id, and routing module types are stored as JSON text.
 */
package com.sollaren.customappbuilder.data

import android.content.ContentValues
import android.provider.BaseColumns
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.Group
import java.util.Locale
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class GroupsTable(database: Database) : Table(database) {

    companion object {
        const val TABLE_NAME = "groups"
        const val TABLE_VERSION = 1
        const val KEY_GROUP_ID = "group_id"
        const val KEY_NAME = "name"
        const val KEY_FULL_NAME = "full_name"
        const val KEY_ROUTING_MODULE_TYPES = "routing_module_types"
        const val KEY_PARENT_GROUP_ID = "parent_group_id"
        const val KEY_INDENT = "indent"
    }

    /**
     * routing_module_types is the only nullable column; every row is tagged with TABLE_VERSION.
     */
    private val tableDef = arrayOf(
            TableRow(TABLE_VERSION, BaseColumns._ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_GROUP_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_FULL_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            TableRow(TABLE_VERSION, KEY_ROUTING_MODULE_TYPES, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            TableRow(TABLE_VERSION, KEY_PARENT_GROUP_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
            TableRow(TABLE_VERSION, KEY_INDENT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0)
    )

    /**
     * Opening in init ensures the table and index exist before any query runs.
     */
    init {
        open()
    }

    @JvmName("checkThisCursor") private fun Cursor.checkCursor(): Cursor? = checkCursor(this)

    /**
     * Reads columns by name, so column order in the select does not matter. fromJson takes its
     * target type from the runtime class of the default routingModuleTypes, which therefore must
     * be non-null.
     */
    private fun createGroup(c: Cursor): Group {
        val group = Group()
        group.groupId = c.getLong(c.getColumnIndex(KEY_GROUP_ID))
        group.name = c.getString(c.getColumnIndex(KEY_NAME))
        group.fullName = c.getString(c.getColumnIndex(KEY_FULL_NAME))
        val json = c.getString(c.getColumnIndex(KEY_ROUTING_MODULE_TYPES))

        if (!json.isNullOrEmpty()) {
            group.routingModuleTypes = BaseModel.fromJson(json, group.routingModuleTypes!!.javaClass)
        }

        group.parentGroupId = c.getLong(c.getColumnIndex(KEY_PARENT_GROUP_ID))
        group.indent = c.getInt(c.getColumnIndex(KEY_INDENT))
        return group
    }

    fun getList(): List<Group> {
        val list = mutableListOf<Group>()
        val sql = String.format(Locale.US,
                "select %s,%s,%s,%s,%s,%s from %s order by %s asc",
                KEY_GROUP_ID, KEY_NAME, KEY_FULL_NAME, KEY_ROUTING_MODULE_TYPES, KEY_PARENT_GROUP_ID, KEY_INDENT, TABLE_NAME, BaseColumns._ID)
        // The do/while reads the current row before moving, so it relies on a non-null cursor from
        // checkCursor already sitting on the first row.
        val cursor = database.get().rawQuery(sql, null).checkCursor()
        cursor?.use {
            do {
                list.add(createGroup(it))
            } while (it.moveToNext())
        }
        return list
    }

    /**
     * groupsIdsCsv is placed into the IN clause as given, so "3,7,9" counts rows whose group_id is
     * 3, 7 or 9. Duplicate rows each count, and the method returns 0 when checkCursor yields null.
     */
    fun groupsExistCount(groupsIdsCsv: String): Int {
        val sql = String.format(Locale.US, "select count(*) from %s where %s in (%s)", TABLE_NAME, KEY_GROUP_ID, groupsIdsCsv)
        database.get().rawQuery(sql, null).checkCursor()?.let {
            it.use {
                return it.getInt(0)
            }
        }
        return 0
    }

    override fun open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef)
        // "if not exists" makes repeated open calls harmless.
        val indexSql = String.format(Locale.US, "create index if not exists groupid on %s(%s)", TABLE_NAME, GroupsTable.KEY_GROUP_ID)
        database.get().execSQL(indexSql)
    }

    /**
     * With top-level A holding subgroup B, A is stored with parent -1, indent 0 and full name "A".
     * B is stored with parent A's groupId, indent 1 and full name "A > B".
     */
    fun save(groups: List<Group>, parentId: Long = -1, indent: Int = 0, fullName: String = "") {
        groups.sortedBy{ it.name.lowercase() }.forEach {
            val values = ContentValues()
            values.put(KEY_GROUP_ID, it.groupId)
            values.put(KEY_NAME, it.name)

            val newFullName = if (fullName.isNotEmpty()) "$fullName > ${it.name}" else it.name
            values.put(KEY_FULL_NAME, newFullName)

            // When routingModuleTypes is null the column is left out of the insert and stays NULL.
            if (it.routingModuleTypes != null) {
                values.put(KEY_ROUTING_MODULE_TYPES, BaseModel.getGson().toJson(it.routingModuleTypes))
            }

            values.put(KEY_PARENT_GROUP_ID, parentId)
            values.put(KEY_INDENT, indent)
            database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)

            if (!it.subGroups.isNullOrEmpty()) {
                save(it.subGroups!!, it.groupId, indent + 1, newFullName)
            }
        }
    }
}
