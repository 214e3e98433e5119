/*
 * Stores users with one flag column per routable module type and serves lookups by type and name
 * prefix. save streams a JSON batch with Jackson and replaces rows inside one transaction, setting
 * each flag from the user's RoutingModuleTypes. getList selects users whose flag for the chosen
 * type is 1, optionally narrowed by a name prefix, and the constructor's six indexes pair each
 * flag with user_id or name. usersExistCount and both delete methods take a comma-separated id
 * list that is placed directly into an in clause.
 */
package com.sollaren.customappbuilder.data;

import android.text.TextUtils;

import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Caches users together with the module types they can be routed to.
 */
public class UsersTable extends Table {

	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_NAME = "name";
	/**
	 * Flag column names are the enum names in lower case; getList derives its column the same way,
	 * so the two must stay in step.
	 */
	public static final String KEY_MESSAGING = ModuleType.Messaging.name().toLowerCase();
	public static final String KEY_FORM = ModuleType.Form.name().toLowerCase();
	public static final String KEY_DISPATCHING = ModuleType.Dispatching.name().toLowerCase();

	public static final String TABLE_NAME = "users";
	private static final int TABLE_VERSION = 2;

	private TableRow[] tableDef = new TableRow[] {
		new TableRow(1, KEY_USER_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
		new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
		new TableRow(2, KEY_MESSAGING, TableRow.DbType.INT, TableRow.Nullable.FALSE, 1),
		new TableRow(2, KEY_FORM, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
		new TableRow(2, KEY_DISPATCHING, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
	};

	public UsersTable(Database database) {
		super(database);
		open();
		// Each index starts with one flag column followed by user_id or name; "if not exists"
		// makes building the table again harmless.
		database.get().execSQL(String.format(Locale.US, "create index if not exists routingmoduletype1 on %s(%s,%s)", TABLE_NAME, UsersTable.KEY_MESSAGING, KEY_USER_ID));
		database.get().execSQL(String.format(Locale.US, "create index if not exists routingmoduletype2 on %s(%s,%s)", TABLE_NAME, UsersTable.KEY_FORM, KEY_USER_ID));
		database.get().execSQL(String.format(Locale.US, "create index if not exists routingmoduletype3 on %s(%s,%s)", TABLE_NAME, UsersTable.KEY_DISPATCHING, KEY_USER_ID));
		database.get().execSQL(String.format(Locale.US, "create index if not exists routingmoduletype4 on %s(%s,%s)", TABLE_NAME, UsersTable.KEY_MESSAGING, KEY_NAME));
		database.get().execSQL(String.format(Locale.US, "create index if not exists routingmoduletype5 on %s(%s,%s)", TABLE_NAME, UsersTable.KEY_FORM, KEY_NAME));
		database.get().execSQL(String.format(Locale.US, "create index if not exists routingmoduletype6 on %s(%s,%s)", TABLE_NAME, UsersTable.KEY_DISPATCHING, KEY_NAME));
	}

	/**
	 * Reads by position, so the query must select user_id then name, as getList does.
	 */
	private User createUser(Cursor c) {
		User user = new User();
		user.setId(c.getInt(0));
		user.setName(c.getString(1));
		return user;
	}

	/**
	 * Compares each entry with moduleType.toString() exactly, skipping null slots, and returns
	 * true on the first match.
	 */
	private boolean hasRoutingModuleType(String[] routing_module_types, ModuleType moduleType) {
		String lowerCaseFromModuleType = moduleType.toString();
		for(String module_type : routing_module_types) {
			if(module_type != null && module_type.equals(lowerCaseFromModuleType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Convenience method.
	 */
	public void delete(List<Integer> uids) {
		// idsToCsv builds the list handed to the in clause of delete(String).
		String ids = idsToCsv(uids);
		delete(ids);
	}

	/**
	 * Returns the list of users for a given module type (ie. chat).
	 */
	public List<User> getList(ModuleType moduleType, String nameSearch) {
		List<User> list = new ArrayList<User>();

		// Optional name prefix search
		String searchCriteria = ""; // Default is none
		String[] searchArgs = null;
		// Example: nameSearch "Jo" binds "Jo%", matching names that start with Jo; the term is
		// bound as an argument, not formatted into the SQL.
		if (!TextUtils.isEmpty(nameSearch)) {
			searchCriteria = String.format(Locale.US, " and %s like ?", KEY_NAME);
			searchArgs = new String[] { nameSearch + "%" };
		}

		String columns = KEY_USER_ID + "," + KEY_NAME;

		// With ModuleType.Form and no search this gives "select user_id,name from users where
		// form=1 order by name asc".
		String q = String.format(Locale.US, "select %s from %s where %s=1%s order by %s asc",
			columns, TABLE_NAME, moduleType.name().toLowerCase(), searchCriteria, KEY_NAME);
		Cursor c = checkCursor(database.get().rawQuery(q, searchArgs));
		if (c != null) {
			try {
				do {
					list.add(createUser(c));
				} while(c.moveToNext());
			} finally {
				c.close();
			}
		}
		return list;
	}

	/**
	 * Save a batch of items to this table by JSON.
	 * @throws IOException
	 */
	public void save(String json) throws IOException {
		// Null or empty input writes nothing and opens no transaction.
		if(json == null || json.length() == 0) {
			return;
		}
		String[] routing_module_types = new String[3];
		JsonFactory factory = new JsonFactory();
		JsonParser parser = factory.createParser(json);
		// "replace into" overwrites any row with the same user_id, so saving a user again updates
		// it instead of failing.
		String query = String.format(Locale.US, "replace into %s (%s,%s,%s,%s,%s) values (?,?,?,?,?)", TABLE_NAME, KEY_USER_ID, KEY_NAME, KEY_MESSAGING, KEY_FORM, KEY_DISPATCHING);
		SQLiteStatement stmt = database.get().compileStatement(query);

		long userId = 0;
		String userName = null;
		// If setTransactionSuccessful is never reached, as when the parser throws, endTransaction
		// rolls back every row of the batch.
		database.get().beginTransaction();
		try {
			// Expects a root object holding a Users array; after a value token, getCurrentName
			// still returns that field's name.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				parser.nextToken();
				String name = parser.getCurrentName();
				if (name == null) {
					break;
				}
				if ("Users".equals(name)) {
					parser.nextToken(); // Start array
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						// Fields are taken in the order UserId, Name, RoutingModuleTypes, each
						// branch stepping to the next field name before the following if checks
						// it.
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							parser.nextToken();
							name = parser.getCurrentName();
							if ("UserId".equals(name)) {
								userId = parser.getLongValue();
								parser.nextToken();
								name = parser.getCurrentName();
							}
							if ("Name".equals(name)) {
								parser.nextToken();
								userName = parser.getText();
								parser.nextToken();
								name = parser.getCurrentName();
							}
							if ("RoutingModuleTypes".equals(name)) {
								// Reset routing module types array to nulls.
								for (int i = 0; i < routing_module_types.length; i++) {
									routing_module_types[i] = null;
								}
								parser.nextToken();
								// Only the first three types fit the array; any later entries are
								// read and dropped.
								int slot = 0;
								while (parser.nextToken() != JsonToken.END_ARRAY) {
									String module_type = parser.getText();
									if (slot < routing_module_types.length) {
										routing_module_types[slot++] = module_type;
									}
								}
							}
						}
						// The one compiled statement is rebound and executed for each user once
						// its object closes.
						stmt.bindLong(1, userId);
						stmt.bindString(2, userName);
						stmt.bindLong(3, hasRoutingModuleType(routing_module_types, ModuleType.Messaging) ? 1 : 0);
						stmt.bindLong(4, hasRoutingModuleType(routing_module_types, ModuleType.Form) ? 1 : 0);
						stmt.bindLong(5, hasRoutingModuleType(routing_module_types, ModuleType.Dispatching) ? 1 : 0);
						stmt.executeInsert();
					}
				}
			}
			database.get().setTransactionSuccessful();
		} finally {
			stmt.close();
			database.get().endTransaction();
		}
		parser.close();
	}

	public int usersExistCount(String csvUserIds) {
		// Example: "3,7,9" counts how many of those three ids are stored.
		String query = String.format(Locale.US, "select count(*) from %s where %s in (%s)",
			TABLE_NAME, KEY_USER_ID, csvUserIds);
		Cursor c = checkCursor(database.get().rawQuery(query, null));
		if (c != null) {
			try {
				return c.getInt(0);
			} finally {
				c.close();
			}
		} else {
			return 0;
		}
	}

	public void delete(String ids) {
		// ids is inserted as-is, so it must already be a comma-separated list of numbers.
		String query = String.format(Locale.US, "delete from %s where %s in (%s)", TABLE_NAME, KEY_USER_ID, ids);
		database.get().execSQL(query);
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}
}
