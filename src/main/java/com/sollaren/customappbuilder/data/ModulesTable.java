/*
 * Maps Module objects to and from rows of the encrypted "modules" table, keyed by company module
 * id. The tableDef array lists every column with the schema version that added it. open hands that
 * array and TABLE_VERSION to the base Table, and the constructor calls open. Reads build a query,
 * pass the rawQuery cursor through checkCursor, and turn each row into a Module with createModule.
 * Writes use ContentValues: saveModule replaces a whole row on conflict, while saveIcon,
 * updateModule and setModulesModifiedTime change only chosen columns.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;

import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

// Stores Module instances in the database
public class ModulesTable extends Table {

    public static final String TABLE_NAME = "modules";
    private static final int TABLE_VERSION = 3;
    // Columns
    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_MODULE_ID = "module_id";
    public static final String KEY_POSITION = "position";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_SMALL_ICON_URL = "small_icon_url";
    public static final String KEY_MEDIUM_ICON_URL = "medium_icon_url";
    public static final String KEY_LARGE_ICON_URL = "large_icon_url";
    public static final String KEY_SVG_ICON = "svg_icon";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VERSION = "version";
    public static final String KEY_MODIFIED = "modified";
    public static final String KEY_NEEDS_MODULE_UPDATE = "needs_module_update";
    public static final String KEY_NEEDS_ICON_UPDATE = "needs_icon_update";
    public static final String KEY_ICON_URI = "icon_uri";
    // v2
    public static final String KEY_DEFAULT_LANGUAGE_PACK = "default_language_pack";
    public static final String KEY_LANGUAGE_PACKS = "language_packs";
    // v3
    public static final String KEY_API_MODULE_ID= "api_module_id";

    /**
     * The first TableRow argument is the version that introduced the column; the v2 and v3 entries
     * carry 2 and 3, the highest matching TABLE_VERSION. The two update flags default to 1 and
     * icon_uri defaults to "", so a row inserted without them starts as needing both a module and
     * an icon update.
     */
    private TableRow[] tableDef = new TableRow[] {
            new TableRow(1, KEY_COMPANY_MODULE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_MODULE_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_POSITION, TableRow.DbType.INT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_DESCRIPTION, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_SMALL_ICON_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_MEDIUM_ICON_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_LARGE_ICON_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_SVG_ICON, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(1, KEY_TYPE, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_VERSION, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_NEEDS_MODULE_UPDATE, TableRow.DbType.INT, TableRow.Nullable.FALSE, Integer.valueOf(1)),
            new TableRow(1, KEY_NEEDS_ICON_UPDATE, TableRow.DbType.INT, TableRow.Nullable.FALSE, Integer.valueOf(1)),
            new TableRow(1, KEY_ICON_URI, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, ""),
            new TableRow(1, KEY_MODIFIED, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            // v2
            new TableRow(2, KEY_DEFAULT_LANGUAGE_PACK, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            new TableRow(2, KEY_LANGUAGE_PACKS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
            // v3
            new TableRow(3, KEY_API_MODULE_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
    };

    public ModulesTable(Database database) {
        super(database);
        // Opening here means a constructed instance is usable at once, with no separate open call.
        open();
    }

    /**
     * Reads the cursor's current row and looks up every column by name, so the query must select
     * all columns, as the select * queries here do. ModuleType.valueOf throws
     * IllegalArgumentException if the stored type text matches no constant. The integer flags
     * become true for any value above 0, and a stored modified value of 0 becomes Date(0).
     */
    private Module createModule(Cursor cursor) {
        Module module = new Module();
        module.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));
        module.setModuleId(cursor.getLong(cursor.getColumnIndex(KEY_MODULE_ID)));
        module.setPosition(cursor.getInt(cursor.getColumnIndex(KEY_POSITION)));
        module.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        module.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
        module.setSmallIconUrl(cursor.getString(cursor.getColumnIndex(KEY_SMALL_ICON_URL)));
        module.setMediumIconUrl(cursor.getString(cursor.getColumnIndex(KEY_MEDIUM_ICON_URL)));
        module.setLargeIconUrl(cursor.getString(cursor.getColumnIndex(KEY_LARGE_ICON_URL)));
        module.setSvgIcon(cursor.getString(cursor.getColumnIndex(KEY_SVG_ICON)));
        module.setType(ModuleType.valueOf(cursor.getString(cursor.getColumnIndex(KEY_TYPE))));
        module.setVersion(cursor.getString(cursor.getColumnIndex(KEY_VERSION)));
        module.setModifiedDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_MODIFIED))));
        module.setNeedsModuleUpdate(cursor.getInt(cursor.getColumnIndex(KEY_NEEDS_MODULE_UPDATE)) > 0);
        module.setNeedsIconUpdate(cursor.getInt(cursor.getColumnIndex(KEY_NEEDS_ICON_UPDATE)) > 0);
        module.setIconUri(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
        // v2: language packs, stored as a JSON array
        module.setDefaultLangPack(cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_LANGUAGE_PACK)));
        String langPacks = cursor.getString(cursor.getColumnIndex(KEY_LANGUAGE_PACKS));
        // A null or empty language pack column leaves the module's lang packs as a new Module
        // holds them, rather than parsing empty JSON.
        if (!TextUtils.isEmpty(langPacks))
            module.setLangPacks(BaseModel.fromJson(langPacks, String[].class));
        // v3
        module.setApiModuleId(cursor.getString(cursor.getColumnIndex(KEY_API_MODULE_ID)));
        return module;
    }

    public void deleteModule(long companyModuleId) {
        // The id is written into the SQL with %d. Locale.US keeps the digits ASCII whatever the
        // device locale is. No row is deleted when none matches.
        String query = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId);
        database.get().execSQL(query);
    }

    public Date getModified() {
        // Takes max(modified) over all rows with 0 as the fallback. An empty table, or rows all
        // saved with a null modified date (stored as 0), therefore yields null rather than
        // Date(0).
        long modified = getLong(String.format(Locale.US, "max(%s)", KEY_MODIFIED), 0L, null);
        return modified == 0 ? null : new Date(modified);
    }

    public Module getModule(long moduleId) {
        // Despite the parameter name, this matches company_module_id, the primary key, not
        // module_id. It returns null when checkCursor returns null.
        String query = String.format(Locale.US, "select * from %s where %s=%d", TABLE_NAME,
                KEY_COMPANY_MODULE_ID, moduleId);
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        Module module = null;

        if (cursor != null) {
            try {
                module = createModule(cursor);
            } finally {
                cursor.close();
            }
        }

        return module;
    }

    public Module getModuleByApiModuleId(String apiModuleId) {
        String query = String.format(Locale.US, "select * from %s where %s=? limit 1", TABLE_NAME,
                KEY_API_MODULE_ID);
        // String.valueOf turns a null id into the text "null", which is then searched for
        // literally. With limit 1, only the first match is returned if several rows share an api
        // module id.
        Cursor cursor = checkCursor(database.get().rawQuery(query, new String[]{String.valueOf(apiModuleId)}));
        Module module = null;

        if (cursor != null) {
            try {
                module = createModule(cursor);
            } finally {
                cursor.close();
            }
        }

        return module;
    }

    public ModuleList getModules() {
        ModuleList modules = new ModuleList();
        String query = String.format(Locale.US, "select * from %s order by %s asc", TABLE_NAME,
                KEY_POSITION);
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));

        if (cursor != null) {
            try {
                // The do-while reads the current row before moving, so it depends on checkCursor
                // handing back a cursor already on the first row. With three rows, three modules
                // are added and the third moveToNext returns false.
                do {
                    Module module = createModule(cursor);
                    modules.getModules().add(module);
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }

        return modules;
    }

    public void saveIcon(String iconUrl, long companyModuleId) {
        ContentValues values = new ContentValues();
        // Records a fetched icon: its location goes into icon_uri and needs_icon_update drops to
        // 0, so the row no longer asks for an icon update.
        String where = KEY_COMPANY_MODULE_ID + "=" + companyModuleId;
        values.put(KEY_ICON_URI, iconUrl);
        values.put(KEY_NEEDS_ICON_UPDATE, 0);
        database.get().update(TABLE_NAME, values, where, null);
    }

    /**
     * CONFLICT_REPLACE deletes any row with the same company module id and inserts a fresh one.
     * icon_uri is therefore always reset to "", and an icon stored earlier must be written again
     * through saveIcon. When lang packs are null the column is omitted, so the replaced row holds
     * null there.
     */
    public void saveModule(Module module) {
        ContentValues values = new ContentValues();
        values.put(KEY_COMPANY_MODULE_ID, module.getCompanyModuleId());
        values.put(KEY_MODULE_ID, module.getModuleId());
        values.put(KEY_POSITION, module.getPosition());
        values.put(KEY_NAME, module.getName());
        values.put(KEY_DESCRIPTION, module.getDescription());
        values.put(KEY_SMALL_ICON_URL, module.getSmallIconUrl());
        values.put(KEY_MEDIUM_ICON_URL, module.getMediumIconUrl());
        values.put(KEY_LARGE_ICON_URL, module.getLargeIconUrl());
        values.put(KEY_SVG_ICON, module.getSvgIcon());
        values.put(KEY_TYPE, module.getType().name());
        values.put(KEY_VERSION, module.getVersion());
        // A missing modified date is stored as 0, which getModified treats as no date.
        values.put(KEY_MODIFIED, module.getModifiedDate() != null ? module.getModifiedDate().getTime() : 0L);
        // Booleans go into ContentValues and come back in createModule through the
        // greater-than-zero test.
        values.put(KEY_NEEDS_MODULE_UPDATE, module.isNeedsModuleUpdate());
        values.put(KEY_NEEDS_ICON_UPDATE, module.isNeedsIconUpdate());
        values.put(KEY_ICON_URI, "");
        // v2
        values.put(KEY_DEFAULT_LANGUAGE_PACK, module.getDefaultLangPack());
        if (module.getLangPacks() != null)
            values.put(KEY_LANGUAGE_PACKS, BaseModel.getGson().toJson(module.getLangPacks()));
        // v3
        values.put(KEY_API_MODULE_ID, module.getApiModuleId());
        database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveModules(ModuleList modules) {
        for (Module module : modules.getModules())
            saveModule(module);
    }

    public void setModulesModifiedTime(long time) {
        // Has no where clause, so every row gets the same modified time.
        String query = String.format(Locale.US, "update %s set %s=%d", TABLE_NAME, KEY_MODIFIED, time);
        database.get().execSQL(query);
    }

    /**
     * Changes only descriptive fields and clears needs_module_update. Position, type, icon data
     * and the icon flag keep their stored values, and nothing changes if no row has this company
     * module id.
     */
    public void updateModule(Module module) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, module.getName());
        values.put(KEY_DESCRIPTION, module.getDescription());
        values.put(KEY_SMALL_ICON_URL, module.getSmallIconUrl());
        values.put(KEY_MEDIUM_ICON_URL, module.getMediumIconUrl());
        values.put(KEY_LARGE_ICON_URL, module.getLargeIconUrl());
        values.put(KEY_VERSION, module.getVersion());
        values.put(KEY_NEEDS_MODULE_UPDATE, 0);
        database.get().update(TABLE_NAME, values, String.format(Locale.US, "%s=%d",
                KEY_COMPANY_MODULE_ID, module.getCompanyModuleId()), null);
    }

    public Module getModule(ModuleType type) {
        // Ordering by company_module_id with limit 1 returns the row of that type with the lowest
        // id.
        String query = String.format(Locale.US, "select * from %s where %s='%s' order by %s limit 1",
                TABLE_NAME, KEY_TYPE, type.name(), KEY_COMPANY_MODULE_ID);
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));
        Module module = null;

        if (cursor != null) {
            try {
                module = createModule(cursor);
            } finally {
                cursor.close();
            }
        }

        return module;
    }

    public String getModuleVersion(long moduleId) {
        // Returns the version text of the row with this company module id, or "" when there is
        // none.
        return getString(KEY_VERSION, "", String.format(Locale.US,"%s=%d", KEY_COMPANY_MODULE_ID, moduleId));
    }

    @Override
    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

}
