/*
 * Drops the custom_lists table, if it exists, as soon as an instance is built with an open
 * Database.
 */
package com.sollaren.customappbuilder.data;

import java.util.Locale;

public class CustomListsTable {
    public static final String TABLE_NAME = "custom_lists";

    public CustomListsTable(Database database) {
        String sql = String.format(Locale.US, "drop table if exists %s", TABLE_NAME);
        database.get().execSQL(sql);
    }
}
