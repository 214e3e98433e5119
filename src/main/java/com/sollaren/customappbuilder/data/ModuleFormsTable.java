/*
 * Stores module form definitions as JSON, one row per module id and form version, each tagged with
 * a form type. Only type 0 rows are written, read and counted here. The constructor fills tableDef
 * before calling open. Saves replace an existing row, reads parse the stored JSON into a Form, and
 * deletes work per module with an optional version.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.Locale;

import net.sqlcipher.Cursor;

import static com.sollaren.customappbuilder.data.TableRow.DbType.INT;
import static com.sollaren.customappbuilder.data.TableRow.DbType.PRIMARY_KEY;
import static com.sollaren.customappbuilder.data.TableRow.DbType.PRIMARY_KEY_TEXT;
import static com.sollaren.customappbuilder.data.TableRow.DbType.TEXT;
import static com.sollaren.customappbuilder.data.TableRow.Nullable.FALSE;
import static net.sqlcipher.database.SQLiteDatabase.CONFLICT_REPLACE;

public class ModuleFormsTable extends Table {
    public static final String TABLE_NAME = "moduleForms";
    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_FORM_VERSION = "form_version";
    public static final String KEY_FORM_TYPE = "form_type";
    public static final String KEY_FORM_DEFINITION = "form_definition";

    public static final String KEY_SAMPLE = "col_sample";

    /**
     * The form type written by saveModuleForm and required by getModuleForm and
     * getModuleFormCount.
     */
    private static final int MODULE_FORM_TYPE = 0;
    private static final int TIMEKEEPING_FORM_TYPE = 1;

    private static final int TABLE_VERSION = 1;
    private TableRow[] tableDef;

    public ModuleFormsTable(Database database) {
        super(database);

        // Table definition
        tableDef = new TableRow[]{
                new TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, PRIMARY_KEY, FALSE),
                new TableRow(TABLE_VERSION, KEY_FORM_VERSION, PRIMARY_KEY_TEXT, FALSE),
                new TableRow(TABLE_VERSION, KEY_FORM_TYPE, INT, FALSE),
                new TableRow(TABLE_VERSION, KEY_FORM_DEFINITION, TEXT, FALSE),
        };

        // Open this table
        open();
    }

    /**
     * A null or empty formVersion removes every row for the module, whatever its type. Otherwise
     * only the row with that version is removed, with the version bound as an argument.
     */
    public void deleteModuleForm(long companyModuleId, String formVersion) {
        String sql = String.format(Locale.US, "delete from %s where %s=%d",
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId);
        if (!Utilities.isNullOrEmpty(formVersion)) {
            sql += String.format(Locale.US, " and %s=?", KEY_FORM_VERSION);
            database.get().execSQL(sql, new Object[]{formVersion});
        } else {
            database.get().execSQL(sql);
        }
    }

    /**
     * Returns null when checkCursor yields no cursor or the definition text is null or empty.
     */
    public Form getModuleForm(long companyModuleId, String formVersion) {
        // Looking for module form information
        String sql = String.format(Locale.US, "select %s from %s where %s=%d and %s=? and %s=%d",
                KEY_FORM_DEFINITION,
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId,
                KEY_FORM_VERSION,
                KEY_FORM_TYPE, MODULE_FORM_TYPE);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{formVersion}));
        if (cursor != null) {
            try {
                String jsonForm = getString(cursor, KEY_FORM_DEFINITION, "");
                if (!Utilities.isNullOrEmpty(jsonForm)) {
                    return BaseModel.fromJson(jsonForm, Form.class);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Counts only type 0 rows, so a module with no saved forms gives 0.
     */
    public int getModuleFormCount(long companyModuleId) {
        String sql = String.format(Locale.US, "select count(*) from %s where %s=%d and %s=%d",
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId,
                KEY_FORM_TYPE, MODULE_FORM_TYPE);

        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                return cursor.getInt(0);

            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Returns the full JSON length even when the placeholder was stored, which lets a caller spot
     * an oversized form by comparing it with Database.MAX_CURSOR_WINDOW_SIZE. For example, a
     * 3,000,000-character form stores a single space and returns 3,000,000. The limit counts
     * characters, not bytes.
     */
    public int saveModuleForm(long companyModuleId, String formVersion, Form moduleForm) {
        ContentValues values = new ContentValues();
        values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
        values.put(KEY_FORM_VERSION, formVersion);
        values.put(KEY_FORM_TYPE, MODULE_FORM_TYPE);
        String jsonForm = moduleForm.toJson();
        // A definition too large for a cursor window is stored as a single-space placeholder
        values.put(KEY_FORM_DEFINITION, jsonForm.length() <= Database.MAX_CURSOR_WINDOW_SIZE ? jsonForm : " ");

        // Replace the existing entry if there is one
        database.get().insertWithOnConflict(TABLE_NAME, null, values, CONFLICT_REPLACE);

        return jsonForm.length();
    }

    @Override
    public void open() {
        open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
