/*
 * Stores language packs with one row per module id, culture and version, keeping the whole pack as
 * JSON next to separate caption and description columns. The constructor fills tableDef and then
 * calls open, which passes the name, version and columns to the base Table. Reads build a query
 * that may leave the JSON column out and turn rows into LanguagePack objects through
 * createLanguagePack. Writes use insertWithOnConflict with replace, and deletes match by module
 * id, optionally narrowed by culture and version.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.LanguagePack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

import static com.sollaren.customappbuilder.data.TableRow.DbType.INT;
import static com.sollaren.customappbuilder.data.TableRow.DbType.LONG;
import static com.sollaren.customappbuilder.data.TableRow.DbType.PRIMARY_KEY;
import static com.sollaren.customappbuilder.data.TableRow.DbType.PRIMARY_KEY_TEXT;
import static com.sollaren.customappbuilder.data.TableRow.DbType.TEXT;
import static com.sollaren.customappbuilder.data.TableRow.Nullable.FALSE;
import static com.sollaren.customappbuilder.data.TableRow.Nullable.TRUE;
import static net.sqlcipher.database.SQLiteDatabase.CONFLICT_REPLACE;

public class LanguagePacksTable extends Table {
    public static final String TABLE_NAME = "language_packs";

    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_CULTURE = "culture";
    public static final String KEY_VERSION = "version";
    public static final String KEY_MODULE_CAPTION = "module_caption";
    public static final String KEY_MODULE_DESCRIPTION = "module_description";
    public static final String KEY_LANGUAGE_PACK = "language_pack";
    public static final String KEY_NOT_DOWNLOADED = "not_downloaded";
    public static final String KEY_MODIFIED_TIMESTAMP = "modified_timestamp";

    private static final int TABLE_VERSION = 1;
    /**
     * Has to be filled before open() runs, because open hands it to the base class.
     */
    private TableRow[] tableDef;

    public LanguagePacksTable(Database database) {
        super(database);

        // Table definition
        tableDef = new TableRow[]{
                new TableRow(TABLE_VERSION, KEY_COMPANY_MODULE_ID, PRIMARY_KEY, FALSE),
                new TableRow(TABLE_VERSION, KEY_CULTURE, PRIMARY_KEY_TEXT, FALSE),
                new TableRow(TABLE_VERSION, KEY_VERSION, PRIMARY_KEY_TEXT, FALSE),
                new TableRow(TABLE_VERSION, KEY_MODULE_CAPTION, TEXT, TRUE),
                new TableRow(TABLE_VERSION, KEY_MODULE_DESCRIPTION, TEXT, TRUE),
                new TableRow(TABLE_VERSION, KEY_LANGUAGE_PACK, TEXT, TRUE),
                new TableRow(TABLE_VERSION, KEY_MODIFIED_TIMESTAMP, LONG, FALSE, 0),
                new TableRow(TABLE_VERSION, KEY_NOT_DOWNLOADED, INT, FALSE, 0)
        };

        // Open this table
        open();
    }

    /**
     * When the JSON text is non-empty the whole pack is parsed from it; otherwise a bare pack
     * takes only the caption and description columns. Either way the module id, culture, version,
     * timestamp and flag are then set from the row's columns, overriding whatever the JSON held.
     */
    private LanguagePack createLanguagePack(Cursor cursor) {
        String languagePackText = getString(cursor, KEY_LANGUAGE_PACK, "");

        // Without a stored language pack, fall back to the caption and description columns
        LanguagePack languagePack;
        if (!TextUtils.isEmpty(languagePackText)) {
            languagePack = BaseModel.fromJson(languagePackText, LanguagePack.class);

        } else {
            languagePack = new LanguagePack();
            languagePack.setCaption(getString(cursor, KEY_MODULE_CAPTION, ""));
            languagePack.setDescription(getString(cursor, KEY_MODULE_DESCRIPTION, ""));
        }

        languagePack.setCompanyModuleId(getLong(cursor, KEY_COMPANY_MODULE_ID, 0L));
        languagePack.setCulture(getString(cursor, KEY_CULTURE, ""));
        languagePack.setVersion(getString(cursor, KEY_VERSION, ""));
        languagePack.setModifiedTimestamp(getLong(cursor, KEY_MODIFIED_TIMESTAMP, 0L));
        // saveLanguagePack stores the flag as 1 or 0, and any value other than 1 reads as false.
        languagePack.setNotDownloaded(getInt(cursor, KEY_NOT_DOWNLOADED, 0) == 1);

        return languagePack;
    }

    /**
     * The module id is formatted into the SQL with %d, while culture and version are bound as
     * arguments, so only the one row matching all three is removed.
     */
    public void deleteLanguagePack(long companyModuleId, String culture, String version) {
        String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=? and %s=?",
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId,
                KEY_CULTURE,
                KEY_VERSION);
        database.get().execSQL(sql, new Object[]{culture, version});
    }

    /**
     * Removes every culture and version stored for the module.
     */
    public void deleteLanguagePacks(long companyModuleId) {
        String sql = String.format(Locale.US, "delete from %s where %s=%d",
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId);
        database.get().execSQL(sql);
    }

    /**
     * Passes a null suffix, so no extra condition is added; the result is null when checkCursor
     * yields no cursor.
     */
    public LanguagePack getLanguagePack(long companyModuleId, String culture, String version, boolean withLanguagePack) {
        return getLanguagePack(companyModuleId, culture, version, null, withLanguagePack);
    }

    /**
     * Lists packs for one culture across all modules and versions; the list is empty when
     * checkCursor yields null.
     */
    public List<LanguagePack> getLanguagePacks(String culture, boolean withLanguagePack) {
        List<LanguagePack> languagePacks = new ArrayList<>();

        // Format: select columnA, columnB from table ...
        String columns = withLanguagePack ? "*" : getColumnNames(tableDef, new String[]{KEY_LANGUAGE_PACK});
        String sql = String.format(Locale.US, "select %s from %s where %s=?",
                columns,
                TABLE_NAME,
                KEY_CULTURE);

        Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{culture}));
        if (cursor != null) {
            try {
                // The body runs before the first moveToNext, so the row the cursor already sits on
                // is read first.
                do {
                    languagePacks.add(createLanguagePack(cursor));
                } while (cursor.moveToNext());

            } finally {
                cursor.close();
            }
        }

        return languagePacks;
    }

    /**
     * A null languagePack leaves caption, description and JSON unset. Because CONFLICT_REPLACE
     * deletes the old row before inserting, an existing key then ends up with those columns NULL
     * instead of keeping its earlier values.
     */
    public void saveLanguagePack(long companyModuleId,
                                 String culture,
                                 String version,
                                 LanguagePack languagePack,
                                 boolean notDownloaded,
                                 long modifiedTimestamp) {

        ContentValues values = new ContentValues();
        values.put(KEY_COMPANY_MODULE_ID, companyModuleId);
        values.put(KEY_CULTURE, culture);
        values.put(KEY_VERSION, version);

        if (languagePack != null) {
            values.put(KEY_MODULE_CAPTION, languagePack.getCaption());
            values.put(KEY_MODULE_DESCRIPTION, languagePack.getDescription());
            values.put(KEY_LANGUAGE_PACK, languagePack.toJson());
        }

        // The boolean is stored as 1 or 0, which createLanguagePack compares against 1.
        values.put(KEY_NOT_DOWNLOADED, notDownloaded);
        values.put(KEY_MODIFIED_TIMESTAMP, modifiedTimestamp);

        database.get().insertWithOnConflict(TABLE_NAME, null, values, CONFLICT_REPLACE);
    }

    /**
     * whereSuffix is appended unchanged after the version condition, and null adds nothing. Only
     * the row the cursor is on is turned into a pack.
     */
    private LanguagePack getLanguagePack(long companyModuleId, String culture, String version, String whereSuffix, boolean withLanguagePack) {
        // Format: select columnA, columnB from table ...
        String columns = withLanguagePack ? "*" : getColumnNames(tableDef, new String[]{KEY_LANGUAGE_PACK});
        String sql = String.format(Locale.US, "select %s from %s where %s=%d and %s=? and %s=?%s",
                columns,
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID, companyModuleId,
                KEY_CULTURE,
                KEY_VERSION,
                whereSuffix == null ? "" : whereSuffix);

        Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[]{culture, version}));
        if (cursor != null) {
            try {
                return createLanguagePack(cursor);

            } finally {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    public void open() {
        open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
