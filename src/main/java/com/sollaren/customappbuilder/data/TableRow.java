package com.sollaren.customappbuilder.data;

/**
 * One column of a table definition. tableVersion is the table version that added the column, or
 * that dropped it for a Delete row; upgradeTable copies only the columns an older table already
 * had. toString() gives the column's SQL definition followed by a comma, which createTable strips
 * from the last column before it appends the PRIMARY KEY clause built from the key columns.
 */
public class TableRow {

    public enum DbType {
        INT("INTEGER"),
        LONG("INTEGER"),
        NUMERIC("NUMERIC"),
        PRIMARY_KEY("INTEGER"),
        PRIMARY_KEY_TEXT("TEXT"),
        TEXT("TEXT");

        private final String sqlType;

        DbType(String sqlType) {
            this.sqlType = sqlType;
        }
    }

    public enum Nullable {
        TRUE,
        FALSE
    }

    /**
     * Marks a column removed in the row's table version: it is left out of new tables and of the
     * rows copied on upgrade.
     */
    public enum Delete {
        TRUE
    }

    private final int tableVersion;
    private final String name;
    private final DbType type;
    private final Nullable nullable;
    private final Object defaultValue;
    private final boolean delete;

    public TableRow(int tableVersion, String name, DbType type, Nullable nullable) {
        this(tableVersion, name, type, nullable, null);
    }

    /**
     * A non-null defaultValue becomes the column's DEFAULT, so rows copied from an older table get
     * it for a NOT NULL column they lacked.
     */
    public TableRow(int tableVersion, String name, DbType type, Nullable nullable, Object defaultValue) {
        this.tableVersion = tableVersion;
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.delete = false;
    }

    public TableRow(int tableVersion, String name, Delete delete) {
        this.tableVersion = tableVersion;
        this.name = name;
        this.type = null;
        this.nullable = Nullable.TRUE;
        this.defaultValue = null;
        this.delete = delete == Delete.TRUE;
    }

    public String getName() {
        return name;
    }

    public int getTableVersion() {
        return tableVersion;
    }

    public boolean isDelete() {
        return delete;
    }

    public boolean isPrimaryKey() {
        return !delete && (type == DbType.PRIMARY_KEY || type == DbType.PRIMARY_KEY_TEXT);
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder(name).append(' ').append(type.sqlType);
        if (nullable == Nullable.FALSE) {
            sql.append(" NOT NULL");
        }
        if (defaultValue != null) {
            sql.append(" DEFAULT ").append(defaultValue instanceof String
                    ? "'" + ((String) defaultValue).replace("'", "''") + "'" : defaultValue);
        }
        return sql.append(',').toString();
    }
}
