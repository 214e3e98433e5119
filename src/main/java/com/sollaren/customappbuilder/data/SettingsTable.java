/*
 * Keeps app-wide settings in a single-row SQLite table and hands out entity IDs from a counter
 * range stored in that row. The constructor calls open, which passes the column definitions to the
 * Table base class and inserts row _id 0 when the table is empty. Every later write targets that
 * one row. getNewEntityId reads and increments counter_base, and saveSetup replaces counter_base
 * and counter_max; both do so under entityIdLock, so neither can interleave with the other. The
 * tracking schedule is stored as JSON, and reading it falls back to a new TrackingSchedule when
 * nothing is saved.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.transport.EntityIdCounterRefreshJob;

import java.util.Locale;

public class SettingsTable extends Table {

    public static final String TAG = "SettingsTable";

    public static final String TABLE_NAME = "settings";
    /**
     * Passed to super.open together with tableDef; it equals the highest version number given to
     * any TableRow below, 19.
     */
    private static final int TABLE_VERSION = 19;

    private static final String KEY_MODIFIED = "modified";
    private static final String _KEY_BACKGROUND_COLOR = "background_color";
    private static final String KEY_BACKGROUND_TEXT_COLOR = "background_text_color";
    private static final String KEY_BUTTON_IMAGE_COLOR = "button_image_color";
    private static final String KEY_TRACKING_SCHEDULE = "tracking_schdule";
    private static final String KEY_LOGIN_TOKEN = "login_token";
    private static final String KEY_THEME = "theme";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USERNAME = "user_name";
    public static final String KEY_USE_SIMULATED_READER = "use_simulated_reader";
    public static final String KEY_CARD_READER_SERIAL_NUMBER = "card_reader_serial_number";
    public static final String KEY_CREW_TIMEKEEPING_ENABLED = "crew_timekeeping_enabled";
    public static final String KEY_CREW_TIMEKEEPING_LANDING_LIST_SORT_OPTIONS = "crew_timekeeping_landing_list_sort_options";
    public static final String KEY_CREW_TIMEKEEPING_HELP_SHOWN = "crew_timekeeping_help_shown";
    public static final String KEY_CREW_TIMEKEEPING_ADD_REMOVE_HELP_SHOWN = "crew_timekeeping_add_remove_help_shown";

    static final String KEY_COMPANY_NAME = "company_name";
    static final String KEY_ACCENT_COLOR = "accent_color";
    static final String KEY_ACCENT_TEXT_COLOR = "accent_text_color";
    static final String KEY_BUTTON_COLOR = "button_color";
    static final String KEY_BUTTON_TEXT_COLOR = "button_text_color";
    static final String KEY_LAYOUT = "layout";
    static final String KEY_SMALL_LOGO_URL = "small_logo_url";
    static final String KEY_MEDIUM_LOGO_URL = "medium_logo_url";
    static final String KEY_LARGE_LOGO_URL = "large_logo_url";
    static final String KEY_LOGO_URI = "logo_uri";
    static final String KEY_SELECTED_CULTURE = "selected_culture";
    static final String KEY_MAIN_MENU_HELP_SHOWN = "main_menu_help_shown";
    static final String KEY_FORM_OPTIONS_HELP_SHOWN = "form_options_help_shown";
    static final String KEY_FORM_HELP_SHOWN = "form_help_shown";
    static final String KEY_FORM_TIME_HELP_SHOWN = "form_time_help_shown";
    public static final String KEY_FORM_SECTION_ITEM_READ_ONLY_HELP_SHOWN = "key_form_section_item_read_only_help_shown";
    public static final String KEY_FORM_SECTION_LIST_READ_ONLY_HELP_SHOWN = "key_form_section_list_read_only_help_shown";
    static final String KEY_ORDER_LIST_HELP_SHOWN = "order_list_help_shown";
    static final String KEY_TRANSFER_LIST_HELP_SHOWN = "transfer_list_help_shown";
    static final String KEY_TRANSFER_LIST_SORT_OPTIONS = "transfer_list_sort_options";
    public static final String KEY_LIST_SECTION_STATE = "list_section_state";
    static final String KEY_TRACKING_ENABLED = "tracking_enabled";
    static final String KEY_TRACKING_INTERVAL = "tracking_interval";
    static final String KEY_MESSAGES_LAST_MODIFIED = "messages_last_modified";
    static final String KEY_USERS_LAST_MODIFIED = "users_last_modified";
    static final String KEY_BRUSH_COLOR = "brush_color";
    static final String KEY_BRUSH_STYLE = "brush_style";
    static final String KEY_BRUSH_SIZE = "brush_size";
    static final String KEY_HISTORY_DATA_PURGED_AT = "history_data_purged_at";
    static final String KEY_APP_VERSION_CODE = "app_version_code";
    static final String KEY_LAST_SETTINGS_REFRESH_AT_MS = "last_settings_refresh_at";
    static final String KEY_LOGGING_OUT = "logging_out";
    static final String KEY_PASSWORD_EXPIRATION_DAYS = "password_expiration_days";
    static final String KEY_PASSWORD_EXPIRATION_DAYS_SHOWN = "password_expiration_days_shown";
    public static final String KEY_DRIVER_PUNCH_TIME = "driver_punch_time";
    public static final String KEY_HANDSET_SECURITY_LEVEL = "handset_security_level";
    public static final String KEY_BACKGROUND_TRACKING_DISCLOSURE_SHOWN = "background_tracking_disclosure_shown";

    static final String KEY_USER_ID = "user_id";

    /**
     * counter_base is the next entity ID to hand out and counter_max is the upper bound of the
     * current range; only getNewEntityId and saveSetup touch them, and both do so under
     * entityIdLock.
     */
    private static final String KEY_COUNTER_BASE = "counter_base";
    private static final String KEY_COUNTER_MAX = "counter_max";

    /**
     * Guards the read, increment and write of counter_base, and saveSetup's overwrite of both
     * counter columns, so no call lands between another's read and write; it serializes callers of
     * this instance only.
     */
    private final Object entityIdLock = new Object();

    /**
     * Column definitions handed to super.open; the first argument of each row is a table version
     * from 1 to 19, rising down the list, so a column added here takes a version number with it.
     */
    private TableRow tableDef[] = new TableRow[]{
        new TableRow(1, "_id", TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
        new TableRow(1, KEY_USERNAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, ""),
        new TableRow(1, KEY_PASSWORD, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, ""),
        new TableRow(1, KEY_LOGIN_TOKEN, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, ""),
        new TableRow(1, KEY_COMPANY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, "Att"),
		new TableRow(1, KEY_ACCENT_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, "#fff57921"),
        new TableRow(1, KEY_ACCENT_TEXT_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, "#ffffffff"),
        new TableRow(1, KEY_BUTTON_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, "#FF58BAED"),
        new TableRow(1, KEY_BUTTON_TEXT_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, "#ffffffff"),
        new TableRow(1, KEY_BUTTON_IMAGE_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, "#ffffffff"),
        new TableRow(1, KEY_BACKGROUND_TEXT_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, "#ff000000"),
        new TableRow(1, KEY_LAYOUT, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, "Grid"),
        new TableRow(1, KEY_SMALL_LOGO_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, ""),
        new TableRow(1, KEY_MEDIUM_LOGO_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, ""),
        new TableRow(1, KEY_LARGE_LOGO_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, ""),
        new TableRow(1, KEY_LOGO_URI, TableRow.DbType.TEXT, TableRow.Nullable.TRUE, ""),
        new TableRow(1, KEY_MODIFIED, TableRow.DbType.LONG, TableRow.Nullable.TRUE),
        new TableRow(1, KEY_COUNTER_BASE, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
        new TableRow(1, KEY_COUNTER_MAX, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
        new TableRow(1, KEY_THEME, TableRow.DbType.INT, TableRow.Nullable.FALSE, 1),
        new TableRow(1, KEY_BRUSH_COLOR, TableRow.DbType.INT, TableRow.Nullable.FALSE, Color.RED),
        new TableRow(1, KEY_BRUSH_SIZE, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(1, KEY_BRUSH_STYLE, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(1, KEY_USER_ID, TableRow.DbType.TEXT, TableRow.Nullable.FALSE, 0),
        new TableRow(1, KEY_MESSAGES_LAST_MODIFIED, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(1, KEY_USERS_LAST_MODIFIED, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(1, KEY_TRACKING_ENABLED, TableRow.DbType.INT, TableRow.Nullable.TRUE),
        new TableRow(1, KEY_TRACKING_INTERVAL, TableRow.DbType.INT, TableRow.Nullable.TRUE),
        new TableRow(2, KEY_MAIN_MENU_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.TRUE, 0),
        new TableRow(2, KEY_FORM_OPTIONS_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.TRUE, 0),
        new TableRow(2, KEY_FORM_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.TRUE, 0),
        new TableRow(3, KEY_ORDER_LIST_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.TRUE, 0),
        new TableRow(4, _KEY_BACKGROUND_COLOR, TableRow.Delete.TRUE),
        new TableRow(5, KEY_FORM_TIME_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.TRUE, 0),
        new TableRow(6, KEY_SELECTED_CULTURE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(7, KEY_HISTORY_DATA_PURGED_AT, TableRow.DbType.LONG, TableRow.Nullable.TRUE, 0),
        new TableRow(8, KEY_APP_VERSION_CODE, TableRow.DbType.INT, TableRow.Nullable.TRUE, 0),
        new TableRow(9, KEY_LAST_SETTINGS_REFRESH_AT_MS, TableRow.DbType.LONG, TableRow.Nullable.TRUE, 0),
        new TableRow(10, KEY_TRANSFER_LIST_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.TRUE, 0),
        new TableRow(10, KEY_TRANSFER_LIST_SORT_OPTIONS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(11, KEY_TRACKING_SCHEDULE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(12, KEY_LOGGING_OUT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(13, KEY_PASSWORD_EXPIRATION_DAYS, TableRow.DbType.INT, TableRow.Nullable.FALSE, -1),
        new TableRow(13, KEY_PASSWORD_EXPIRATION_DAYS_SHOWN, TableRow.DbType.INT, TableRow.Nullable.FALSE, -1),
        new TableRow(14, KEY_DRIVER_PUNCH_TIME, TableRow.DbType.LONG, TableRow.Nullable.TRUE, 0),
        new TableRow(15, KEY_HANDSET_SECURITY_LEVEL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(16, KEY_LIST_SECTION_STATE, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
        new TableRow(16, KEY_BACKGROUND_TRACKING_DISCLOSURE_SHOWN, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(17, KEY_CARD_READER_SERIAL_NUMBER, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(17, KEY_USE_SIMULATED_READER, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(18, KEY_CREW_TIMEKEEPING_ENABLED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(18, KEY_CREW_TIMEKEEPING_LANDING_LIST_SORT_OPTIONS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
        new TableRow(18, KEY_CREW_TIMEKEEPING_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(18, KEY_CREW_TIMEKEEPING_ADD_REMOVE_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(19, KEY_FORM_SECTION_LIST_READ_ONLY_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
        new TableRow(19, KEY_FORM_SECTION_ITEM_READ_ONLY_HELP_SHOWN, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
    };

    /**
     * Opening at construction means the settings row exists before any getter or save method on
     * this instance runs.
     */
    SettingsTable(Database database) {
        super(database);
        open();
    }

    /**
     * Returns the current counter_base and stores base + 1, so successive calls yield consecutive
     * IDs from the range last written by saveSetup; throws IllegalStateException when checkCursor
     * returns null.
     */
    long getNewEntityId() {
        // No WHERE clause: the query relies on the table holding only the row that open creates.
        String query = String.format(Locale.US, "select %s,%s from %s",
                KEY_COUNTER_BASE,
                KEY_COUNTER_MAX,
                TABLE_NAME
        );
        // The whole read-then-update sits inside the lock; without it two callers could both read
        // the same base and return the same ID.
        synchronized (entityIdLock) {
            Cursor cursor = checkCursor(database.get().rawQuery(query, null));
            if (cursor == null)
                throw new IllegalStateException("Could not obtain entity ID counter values");
            long base;
            long max;
            try {
                // Values come from whatever row checkCursor leaves the cursor on; the finally
                // block releases the cursor even if a column lookup throws.
                base = cursor.getLong(cursor.getColumnIndex(KEY_COUNTER_BASE));
                max = cursor.getLong(cursor.getColumnIndex(KEY_COUNTER_MAX));
            } finally {
                cursor.close();
            }
            // This update also has no WHERE clause, so it sets counter_base on every row, which
            // with the single settings row means row 0.
            String update = String.format(Locale.US, "update %s set %s=%d",
                    TABLE_NAME,
                    KEY_COUNTER_BASE,
                    base + 1);
            database.get().execSQL(update);

            /* Start the job to obtain new entity ID counter sequence if
             * we're nearing the end of the range or we get to a negative
             * value while the range maximum is positive.
             */
            max -= 50;
            if (base > max || (base < 0 && max > 0))
                EntityIdCounterRefreshJob.startJob();

            return base;
        }
    }

    /**
     * A null or empty stored string yields a new TrackingSchedule instead of parsing anything.
     */
    TrackingSchedule getTrackingSchedule() {
        String scheduleJson = getString(KEY_TRACKING_SCHEDULE);

        if (!TextUtils.isEmpty(scheduleJson)) {
            return BaseModel.fromJson(scheduleJson, TrackingSchedule.class);
        } else {
            return new TrackingSchedule();
        }

    }

    /**
     * Registers the table with the base class under TABLE_VERSION and tableDef, then guarantees
     * the settings row that every update and counter query here depends on.
     */
    public void open() {

        super.open(TABLE_NAME, TABLE_VERSION, tableDef);

        // Make sure the single settings row exists.
        if (getCount() == 0) {
            ContentValues cv = new ContentValues();
            // Fixing _id at 0 is what lets the updates in this class target "_id= 0"; only _id is
            // put, so the other columns get no value from this insert.
            cv.put("_id", 0);

            database.get().insert(TABLE_NAME, null, cv);
        }

    }

    /**
     * Updates only the three tracking columns of row 0. The interval is stored both in its own
     * column and inside the schedule JSON, and getTrackingSchedule reads the schedule back from
     * the JSON.
     */
    void saveGpsSettings(GpsSettings settings) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_TRACKING_ENABLED, settings.isEnabled());
        cv.put(KEY_TRACKING_INTERVAL, settings.getTrackingSchedule().getInterval());
        cv.put(KEY_TRACKING_SCHEDULE, settings.getTrackingSchedule().toJson());
        database.get().update(TABLE_NAME, cv, "_id= 0", null);
    }

    /**
     * Writes branding, layout, logo URLs, counter range, user ID and, when present, the handset
     * security level into row 0 in one update; columns not put here keep their stored values.
     */
    void saveSetup(Setup s) {
        ContentValues cv = new ContentValues();
        // _id 0 is also the row the WHERE clause selects, so the update leaves the key unchanged.
        cv.put("_id", 0);
        cv.put(KEY_COMPANY_NAME, s.getCompanyName());
        cv.put(KEY_ACCENT_COLOR, s.getTheme().getAccentColor());
        cv.put(KEY_ACCENT_TEXT_COLOR, s.getTheme().getAccentTextColor());
        cv.put(KEY_BUTTON_COLOR, s.getTheme().getButtonColor());
        cv.put(KEY_BUTTON_TEXT_COLOR, s.getTheme().getButtonTextColor());
        cv.put(KEY_LAYOUT, s.getLayout());

        cv.put(KEY_SMALL_LOGO_URL, s.getSmallLogoUrl());
        cv.put(KEY_MEDIUM_LOGO_URL, s.getMediumLogoUrl());
        cv.put(KEY_LARGE_LOGO_URL, s.getLargeLogoUrl());

        // Writing both counter columns starts a new ID range; getNewEntityId hands out IDs from
        // this base onward and starts its refresh job again as the base nears this max.
        cv.put(KEY_COUNTER_BASE, s.getCounterBase());
        cv.put(KEY_COUNTER_MAX, s.getCounterMax());

        // A null security level is left out of the values, so the stored level stays as it was
        // instead of being cleared.
        if (s.getHandsetSecurityLevel() != null)
            cv.put(KEY_HANDSET_SECURITY_LEVEL, s.getHandsetSecurityLevel().name());
        cv.put(KEY_USER_ID, s.getUserId());

        // Holding the same lock as getNewEntityId keeps a new range from being written between
        // that method's read of the base and its write of base + 1, which would otherwise replace
        // the new base with the old base + 1.
        synchronized (entityIdLock) {
            database.get().update(TABLE_NAME, cv, "_id= 0", null);
        }
    }
}
