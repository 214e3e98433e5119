/*
 * Stores timekeeping module definitions as JSON, one row per module id and version, with a
 * crew-enabled flag copied out of the definition. The first argument of each TableRow is the table
 * version a column belongs to, and open passes TABLE_VERSION 2 along with them. The constructor
 * fills tableDef and then opens the table. Saves replace existing rows, reads parse the JSON back,
 * and deletes can either drop one version or keep only that one.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.Locale;

import net.sqlcipher.Cursor;

import static com.sollaren.customappbuilder.data.TableRow.DbType.INT;
import static com.sollaren.customappbuilder.data.TableRow.DbType.PRIMARY_KEY;
import static com.sollaren.customappbuilder.data.TableRow.DbType.PRIMARY_KEY_TEXT;
import static com.sollaren.customappbuilder.data.TableRow.DbType.TEXT;
import static com.sollaren.customappbuilder.data.TableRow.Nullable.FALSE;
import static net.sqlcipher.database.SQLiteDatabase.CONFLICT_REPLACE;

public class ModuleTimekeepingTable extends Table {
    public static final String TABLE_NAME = "moduleTimekeeping";

    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_VERSION = "version";
    public static final String KEY_TIMEKEEPING_DEFINITION = "timekeeping_definition";
    public static final String KEY_CREW_ENABLED = "crew_enabled";

    private static final int TABLE_VERSION = 2;
    private TableRow[] tableDef;

    public ModuleTimekeepingTable(Database database) {
        super(database);

        // Table definition
        tableDef = new TableRow[]{
                new TableRow(1, KEY_COMPANY_MODULE_ID, PRIMARY_KEY, FALSE),
                new TableRow(1, KEY_VERSION, PRIMARY_KEY_TEXT, FALSE),
                new TableRow(1, KEY_TIMEKEEPING_DEFINITION, TEXT, FALSE),

                // Added in table version 2
                new TableRow(2, KEY_CREW_ENABLED, INT, FALSE, 0)
        };

        // Open this table
        open();
    }

    /**
     * With matching true only formVersion is removed; with false every other version is removed
     * and formVersion is kept. For example, with versions 1.0 and 1.1 stored, formVersion 1.1 and
     * matching false deletes 1.0. A null or empty formVersion removes all rows for the module and
     * ignores matching.
     */
    public void deleteTimekeepingDefinition(long companyModuleId, String formVersion, boolean matching) {
        String sql = String.format(Locale.US, "delete from %s where %s=%d",
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId);
        if (!Utilities.isNullOrEmpty(formVersion)) {
            sql += String.format(Locale.US, " and %s%s?",
                    KEY_VERSION, matching ? "=" : "<>");
            database.get().execSQL(sql, new Object[]{formVersion});
        } else {
            database.get().execSQL(sql);
        }
    }

    /**
     * Returns null when checkCursor yields no cursor or the stored JSON is null or empty; the
     * crew_enabled column is not read here.
     */
    public TimekeepingModuleDefinition getTimekeepingDefinition(long companyModuleId, String formVersion) {
        String sql = String.format(Locale.US, "select %s from %s where %s=%d and %s=?",
                KEY_TIMEKEEPING_DEFINITION,
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId,
                KEY_VERSION);

        Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{formVersion}));
        if (cursor != null) {
            try {
                String jsonForm = getString(cursor, KEY_TIMEKEEPING_DEFINITION, "");
                if (!Utilities.isNullOrEmpty(jsonForm)) {
                    return BaseModel.fromJson(jsonForm, TimekeepingModuleDefinition.class);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public void saveTimekeepingDefinition(long companyModuleId, String formVersion, TimekeepingModuleDefinition moduleForm) {
        ContentValues values = new ContentValues();
        values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
        values.put(KEY_VERSION, formVersion);
        values.put(KEY_TIMEKEEPING_DEFINITION, moduleForm.toJson());
        // Stored as 1 or 0 beside the JSON; moduleForm must be non-null because it is dereferenced
        // above.
        values.put(KEY_CREW_ENABLED, moduleForm.isCrewEnabled() ? 1 : 0);
        // Replace the existing entry if there is one
        database.get().insertWithOnConflict(TABLE_NAME, null, values, CONFLICT_REPLACE);
    }

    @Override
    public void open() {
        open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
