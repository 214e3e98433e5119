package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.LocationHistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * The locations sent from this device, kept for the location history map for one day.
 */
public class LocationHistoryTable extends Table {
    public static final String TABLE_NAME = "location_history";

    private static final int TABLE_VERSION = 1;

    private static final long MAX_AGE_MS = 24 * 60 * 60 * 1000L;

    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    private static TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_TIMESTAMP, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_LATITUDE, TableRow.DbType.NUMERIC, TableRow.Nullable.FALSE),
            new TableRow(1, KEY_LONGITUDE, TableRow.DbType.NUMERIC, TableRow.Nullable.FALSE)
    };

    public LocationHistoryTable(Database database) {
        super(database);
        open();
    }

    /**
     * Oldest first, so the first and last items bound the time range.
     */
    public List<LocationHistoryItem> getLocations() {
        List<LocationHistoryItem> locations = new ArrayList<>();
        String sql = String.format(Locale.US, "select %s,%s,%s from %s order by %s asc, %s asc",
                KEY_TIMESTAMP, KEY_LATITUDE, KEY_LONGITUDE, TABLE_NAME, KEY_TIMESTAMP, KEY_ID);
        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                do {
                    locations.add(new LocationHistoryItem(cursor.getLong(0), cursor.getDouble(1), cursor.getDouble(2)));
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return locations;
    }

    /**
     * Deletes the locations older than one day before nowMS.
     */
    public void purgeLocations(long nowMS) {
        database.get().delete(TABLE_NAME, String.format(Locale.US, "%s<?", KEY_TIMESTAMP),
                new String[]{String.valueOf(nowMS - MAX_AGE_MS)});
    }

    public void save(List<LocationHistoryItem> items) {
        database.get().beginTransaction();
        try {
            for (LocationHistoryItem item : items) {
                ContentValues values = new ContentValues();
                values.put(KEY_TIMESTAMP, item.getTimestamp());
                values.put(KEY_LATITUDE, item.getLatitude());
                values.put(KEY_LONGITUDE, item.getLongitude());
                database.get().insert(TABLE_NAME, null, values);
            }
            database.get().setTransactionSuccessful();
        } finally {
            database.get().endTransaction();
        }
    }

    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
