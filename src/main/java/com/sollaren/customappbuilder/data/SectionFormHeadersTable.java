/*
 * Tracks, per entity, one header row for each page and field position with a running item count,
 * using SQLite's rowid as the header id. Rows with snapshot 0 are live; createSnapshot copies an
 * entity's rows as snapshot 1 and records each source rowid in snapshot_row_id. restoreSnapshot
 * later swaps those copies back in under their old rowids, while deleteSnapshot discards them.
 * Position lookups and item-count lists see only live rows.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import net.sqlcipher.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollaren.customappbuilder.models.SectionFormItemsCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SectionFormHeadersTable extends Table
{
	public static final String TABLE_NAME = "section_form_headers";

	public static final String KEY_ENTITY_ID = "entity_id";
	public static final String KEY_SNAPSHOT = "snapshot";
	public static final String KEY_PAGE_INDEX = "page_index";
	public static final String KEY_FIELD_INDEX = "field_index";
	public static final String KEY_ITEMS_COUNT = "items_count";
	public static final String KEY_SNAPSHOT_ROW_ID = "snapshot_row_id";

	private static final int TABLE_VERSION = 1;

	/**
	 * Modes for updateItemsCount; any value other than INCREMENT subtracts.
	 */
	public static final int INCREMENT = 0;
	public static final int DECREMENT = 1;

	private TableRow[] tableDef;

	public SectionFormHeadersTable(Database database) {
		super(database);

		// Four columns are marked primary key; snapshot defaults to 0, so inserts that omit it
		// create live rows, and rows made by saveHeader leave snapshot_row_id null.
		tableDef = new TableRow[] {
				new TableRow(1, KEY_ENTITY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_SNAPSHOT, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE, 0),
				new TableRow(1, KEY_PAGE_INDEX, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_FIELD_INDEX, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
				new TableRow(1, KEY_ITEMS_COUNT, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
				new TableRow(1, KEY_SNAPSHOT_ROW_ID, TableRow.DbType.INT, TableRow.Nullable.TRUE),
		};

		open();
	}

	/**
	 * Header ids are rowids, so single-header operations select by rowid.
	 */
	private String getWhere(long headerId) {
		return String.format(Locale.US, "where %s=%d", "rowid", headerId);
	}

	/**
	 * Each copy gets snapshot 1 and keeps its source rowid, e.g. live header 5 gains a copy with a
	 * new rowid, say 9, whose snapshot_row_id is 5.
	 */
	public void createSnapshot(long entityId) {
		String sql = String.format(Locale.US, "insert into %s select %s,%d,%s,%s,%s,%s from %s where %s=%d", TABLE_NAME,
				KEY_ENTITY_ID, 1, KEY_PAGE_INDEX, KEY_FIELD_INDEX, KEY_ITEMS_COUNT, "rowid", TABLE_NAME, KEY_ENTITY_ID, entityId);
		database.get().execSQL(sql);
	}

	public void deleteHeader(long headerId) {
		String sql = String.format(Locale.US, "delete from %s %s", TABLE_NAME, getWhere(headerId));
		database.get().execSQL(sql);
	}

	/**
	 * headerIds is placed into the in list as given, so it must be comma-separated numbers such as
	 * 3,7,12.
	 */
	public void deleteHeaderByCsv(String headerIds) {
		String sql = String.format(Locale.US, "delete from %s where %s in (%s)", TABLE_NAME, "rowid", headerIds);
		database.get().execSQL(sql);
	}

	/**
	 * Drops only the snapshot copies, leaving live rows untouched.
	 */
	public void deleteSnapshot(long entityId) {
		String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=%d", TABLE_NAME, KEY_ENTITY_ID, entityId, KEY_SNAPSHOT, 1);
		database.get().execSQL(sql);
	}

	/**
	 * Returns -1 when no live header exists at that position.
	 */
	public long getHeaderId(long entityId, int pageIndex, int fieldIndex) {
		String sql = String.format(Locale.US, "select %s from %s %s", "rowid", TABLE_NAME, getWhere(entityId, pageIndex, fieldIndex));
		Cursor c = database.get().rawQuery(sql, null);

		long headerId = -1L;

		c = checkCursor(c);
		if (c != null) {
			try {
				headerId = c.getLong(0);
			} finally {
				c.close();
			}
		}

		return headerId;
	}

	/**
	 * Selects live headers whose entity is in the comma-separated list, or not in it when not is
	 * true, and returns their rowids as text from the base helper.
	 */
	public String getHeaderIdsAsCsv(String entityIds, boolean not) {
		String where = String.format(Locale.US, "where %s%s in (%s) and %s=0", KEY_ENTITY_ID, not ? " not" : "", entityIds, KEY_SNAPSHOT);
		return getLongColumnAsCsv(TABLE_NAME, "rowid", where);
	}

	/**
	 * Returns 0 when the header id is absent.
	 */
	public int getItemsCount(long headerId) {
		String sql = String.format(Locale.US, "select %s from %s %s", KEY_ITEMS_COUNT, TABLE_NAME, getWhere(headerId));
		Cursor c = database.get().rawQuery(sql, null);

		int count = 0;

		c = checkCursor(c);
		if (c != null) {
			try {
				count = c.getInt(0);
			} finally {
				c.close();
			}
		}

		return count;
	}

	/**
	 * Live rows only; an empty list when the entity has none.
	 */
	public List<SectionFormItemsCount> getItemsCounts(long entityId) {
		String sql = String.format(Locale.US, "select %s,%s,%s from %s where %s=%d and %s=0",
				KEY_PAGE_INDEX, KEY_FIELD_INDEX, KEY_ITEMS_COUNT, TABLE_NAME, KEY_ENTITY_ID, entityId, KEY_SNAPSHOT);
		List<SectionFormItemsCount> result = new ArrayList<>();

		Cursor c = database.get().rawQuery(sql, null);
		c = checkCursor(c);
		if (c != null) {
			try {
				do {
					SectionFormItemsCount itemsCount = new SectionFormItemsCount();
					itemsCount.setPageIndex(c.getInt(0));
					itemsCount.setFieldIndex(c.getInt(1));
					itemsCount.setItemsCount(c.getInt(2));

					result.add(itemsCount);
				} while (c.moveToNext());
			} finally {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Live rows must be deleted first, since the update gives each copy back its saved rowid and
	 * snapshot 0, which would clash with a live row still holding that rowid and key; e.g. copy 9
	 * with snapshot_row_id 5 becomes live header 5 again, so ids held from before the snapshot
	 * stay valid.
	 */
	public void restoreSnapshot(long entityId) {
		String sql = String.format(Locale.US, "delete from %s where %s=%d and %s=0", TABLE_NAME, KEY_ENTITY_ID, entityId, KEY_SNAPSHOT);
		database.get().execSQL(sql);

		sql = String.format(Locale.US, "update %s set %s=0,%s=%s where %s=%d", TABLE_NAME, KEY_SNAPSHOT, "rowid", KEY_SNAPSHOT_ROW_ID, KEY_ENTITY_ID, entityId);
		database.get().execSQL(sql);
	}

	/**
	 * Only entity and position are set, so snapshot and items_count take their default 0; under
	 * CONFLICT_IGNORE an existing row at that key is left unchanged, keeping its count.
	 */
	public long saveHeader(long entityId, int pageIndex, int fieldIndex) {
		ContentValues values = new ContentValues();
		values.put(KEY_ENTITY_ID, entityId);
		values.put(KEY_PAGE_INDEX, pageIndex);
		values.put(KEY_FIELD_INDEX, fieldIndex);

		return database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void updateItemsCount(long headerId, int mode) {
		// Adjusts the count inside SQL without reading it first, e.g. 3 with DECREMENT becomes 2;
		// nothing bounds the result, so decrementing 0 stores -1.
		String sql = String.format(Locale.US, "update %s set %s=%s%s1 %s", TABLE_NAME, KEY_ITEMS_COUNT, KEY_ITEMS_COUNT, mode == INCREMENT ? "+" : "-", getWhere(headerId));
		database.get().execSQL(sql);
	}

	/**
	 * For snapshot rows it returns snapshot_row_id instead of the copy's own rowid, so both modes
	 * yield the ids the live headers had when the snapshot was taken.
	 */
	public String getHeaderIdsAsCsv(long entityId, boolean positiveSnapshot) {
		String where = String.format(Locale.US, "where %s=%d and %s=%d", KEY_ENTITY_ID, entityId, KEY_SNAPSHOT, positiveSnapshot ? 1 : 0);
		return getLongColumnAsCsv(TABLE_NAME, positiveSnapshot ? KEY_SNAPSHOT_ROW_ID : "rowid", where);
	}

	/**
	 * snapshot=0 keeps position lookups on live rows, since a snapshot copy shares the same
	 * position and would match as well.
	 */
	private String getWhere(long entityId, int pageIndex, int fieldIndex) {
		return String.format(Locale.US, "where %s=%d and %s=0 and %s=%d and %s=%d",
				KEY_ENTITY_ID, entityId, KEY_SNAPSHOT, KEY_PAGE_INDEX, pageIndex, KEY_FIELD_INDEX, fieldIndex);
	}

	@Override
	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}
}
