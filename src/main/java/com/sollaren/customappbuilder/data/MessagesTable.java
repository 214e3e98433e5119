/*
 * Keeps sent and incoming messages in one table, with the message id and the message type both
 * declared as key columns, and converts rows to Message objects and back. Sender and recipients
 * are stored as JSON text, the sent time as milliseconds and the read flag as 1 or 0. Updates and
 * deletes are narrowed by type: marking read and deleting touch only Incoming rows, while status
 * updates and history purges touch only Sent rows. The constructor must fill tableDef before open,
 * and it creates the sent_messages index once the table is open.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Recipients;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.utilities.Utilities;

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
import static net.sqlcipher.database.SQLiteDatabase.CONFLICT_IGNORE;

public class MessagesTable extends Table {
    public static final String TABLE_NAME = "messages";

    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_SENT_TIME = "sent_time";
    public static final String KEY_READ = "read";
    public static final String KEY_MESSAGE_TYPE = "message_type";
    public static final String KEY_SENDER = "sender";
    public static final String KEY_RECIPIENTS = "recipients";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_BODY = "body";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ERROR = "error";

    private static final int TABLE_VERSION = 1;
    private TableRow[] tableDef;

    public MessagesTable(Database database) {
        super(database);

        // Table definitions
        tableDef = new TableRow[]{
                new TableRow(TABLE_VERSION, KEY_MESSAGE_ID, PRIMARY_KEY, FALSE),
                new TableRow(TABLE_VERSION, KEY_SENT_TIME, LONG, FALSE),
                new TableRow(TABLE_VERSION, KEY_READ, INT, FALSE),
                new TableRow(TABLE_VERSION, KEY_MESSAGE_TYPE, PRIMARY_KEY_TEXT, FALSE),

                new TableRow(TABLE_VERSION, KEY_SENDER, TEXT, TRUE),
                new TableRow(TABLE_VERSION, KEY_RECIPIENTS, TEXT, FALSE),
                new TableRow(TABLE_VERSION, KEY_SUBJECT, TEXT, FALSE),
                new TableRow(TABLE_VERSION, KEY_BODY, TEXT, TRUE),
                new TableRow(TABLE_VERSION, KEY_STATUS, TEXT, TRUE),
                new TableRow(TABLE_VERSION, KEY_ERROR, TEXT, TRUE),
        };

        // Open this table
        open();

        // Create an index to reduce the time spent sorting
        String sql = String.format(Locale.US, "create index if not exists sent_messages on %s(%s,%s)",
                TABLE_NAME, KEY_MESSAGE_TYPE, KEY_SENT_TIME);
        // Indexing the type first and the sent time second suits queries that filter by type and
        // compare sent times, such as purgeMessageHistory.
        database.get().execSQL(sql);
    }

    /**
     * Each column other than body is read by its index without checking. getColumnIndex returns -1
     * for a column missing from the select, and getList drops body by passing KEY_BODY to
     * getColumnNames, which is why body is checked below. A stored type name with no matching
     * constant makes MessageType.valueOf throw IllegalArgumentException.
     */
    private Message createMessage(Cursor cursor) {
        Message message = new Message();

        message.setMessageId(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID)));
        message.setSentTime(new CustomDateTime(cursor.getLong(cursor.getColumnIndex(KEY_SENT_TIME))));
        message.setRead(cursor.getInt(cursor.getColumnIndex(KEY_READ)) == 1);
        message.setMessageType(MessageType.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_TYPE))));

        String senderText = cursor.getString(cursor.getColumnIndex(KEY_SENDER));
        // A null or empty sender text leaves the sender unset, but recipients are parsed without
        // any such check.
        if (!Utilities.isNullOrEmpty(senderText)) {
            message.setSender(BaseModel.fromJson(senderText, User.class));
        }

        message.setRecipients(BaseModel.fromJson(cursor.getString(cursor.getColumnIndex(KEY_RECIPIENTS)), Recipients.class));
        message.setSubject(cursor.getString(cursor.getColumnIndex(KEY_SUBJECT)));

        int bodyIndex = cursor.getColumnIndex(KEY_BODY);
        if (bodyIndex != -1) {
            message.setBody(cursor.getString(bodyIndex));
        }

        message.setStatus(cursor.getString(cursor.getColumnIndex(KEY_STATUS)));
        message.setError(cursor.getString(cursor.getColumnIndex(KEY_ERROR)));

        return message;
    }

    /**
     * Each message is inserted separately with its own conflict handling, and no transaction wraps
     * the loop.
     */
    public void save(List<Message> messages) {
        for (Message message : messages) {
            save(message);
        }
    }

    /**
     * sentTime, messageType and recipients must be non-null because they are dereferenced here. On
     * a conflict the stored row is kept, so saving a message again leaves its read flag, status
     * and error untouched.
     */
    public void save(Message message) {
        ContentValues values = new ContentValues();
        values.put(KEY_MESSAGE_ID, message.getMessageId());
        values.put(KEY_SENT_TIME, message.getSentTime().getMillis());
        values.put(KEY_READ, message.isRead());
        values.put(KEY_MESSAGE_TYPE, message.getMessageType().name());

        if (message.getSender() != null) {
            values.put(KEY_SENDER, message.getSender().toJson());
        }

        values.put(KEY_RECIPIENTS, message.getRecipients().toJson());
        values.put(KEY_SUBJECT, message.getSubject());
        values.put(KEY_BODY, message.getBody());
        values.put(KEY_STATUS, message.getStatus());
        values.put(KEY_ERROR, message.getError());

        database.get().insertWithOnConflict(TABLE_NAME, null, values, CONFLICT_IGNORE);
    }

    /**
     * Only a Sent row with this id is updated, with the type compared as the text of
     * MessageType.Sent. An id that exists only as an incoming message changes nothing.
     */
    public void updateStatus(long messageId, String status, String error) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, status);
        values.put(KEY_ERROR, error);

        database.get().update(TABLE_NAME, values,
                String.format(Locale.US, "%s=%d and %s='%s'",
                        KEY_MESSAGE_ID, messageId,
                        KEY_MESSAGE_TYPE, MessageType.Sent), null);
    }

    /**
     * idsToCsv turns the ids into the text placed inside in (...).
     */
    public void delete(List<Long> messageIds) {
        delete(idsToCsv(messageIds));
    }

    /**
     * The text goes straight into in (...), so it must be a comma-separated list of ids such as
     * 3,7. Only Incoming rows are removed.
     */
    public void delete(String messageIdCsv) {
        String sql = String.format(Locale.US, "delete from %s where %s in (%s) and %s='%s'",
                TABLE_NAME,
                KEY_MESSAGE_ID, messageIdCsv,
                KEY_MESSAGE_TYPE, MessageType.Incoming);
        database.get().execSQL(sql);
    }

    public void markRead(List<Long> messageIds, boolean read) {
        markRead(idsToCsv(messageIds), read);
    }

    /**
     * Sets read to 1 or 0 for the listed Incoming messages; Sent rows with the same ids keep their
     * flag.
     */
    public void markRead(String messageIdCsv, boolean read) {
        String sql = String.format(Locale.US, "update %s set %s=%d where %s in (%s) and %s='%s'",
                TABLE_NAME,
                KEY_READ, read ? 1 : 0,
                KEY_MESSAGE_ID, messageIdCsv,
                KEY_MESSAGE_TYPE, MessageType.Incoming);
        database.get().execSQL(sql);
    }

    /**
     * The bound is inclusive: with thresholdTime 1000, a Sent message at time 1000 is deleted and
     * one at 1001 is kept. Incoming messages are never purged here.
     */
    public void purgeMessageHistory(long thresholdTime) {
        String sql = String.format(Locale.US, "delete from %s where %s='%s' and %s <= %d",
                TABLE_NAME,
                KEY_MESSAGE_TYPE, MessageType.Sent,
                KEY_SENT_TIME, thresholdTime);
        database.get().execSQL(sql);
    }

    /**
     * Returns the message built from the cursor's row, or null when checkCursor yields no cursor;
     * because of select *, the body is included.
     */
    public Message getById(long messageId, MessageType messageType) {
        String sql = String.format(Locale.US, "select * from %s where %s=%d and %s='%s'",
                TABLE_NAME,
                KEY_MESSAGE_ID, messageId,
                KEY_MESSAGE_TYPE, messageType);

        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                return createMessage(cursor);

            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Lists both message types. Any sortOrder other than Descending sorts ascending, and since
     * KEY_BODY is excluded from the columns, bodies stay unset.
     */
    public List<Message> getList(SortOrder sortOrder) {
        List<Message> messages = new ArrayList<>();

        // Format: select columnA, columnB from table ...
        String sql = String.format(Locale.US, "select %s from %s order by %s %s",
                getColumnNames(tableDef, new String[]{KEY_BODY}),
                TABLE_NAME,
                KEY_SENT_TIME, (sortOrder == SortOrder.Descending ? "desc" : "asc"));

        Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
        if (cursor != null) {
            try {
                // Reads the current row before advancing, so the first row is included.
                do {
                    messages.add(createMessage(cursor));
                } while (cursor.moveToNext());

            } finally {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Counts unread Incoming messages. count(*) always yields one row, so 0 comes from the
     * fallback only when checkCursor returns null.
     */
    public int getUnreadCount() {
        String sql = String.format(Locale.US, "select count(*) from %s where %s=%d and %s='%s'",
                TABLE_NAME,
                KEY_READ, 0,
                KEY_MESSAGE_TYPE, MessageType.Incoming);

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

    @Override
    public void open() {
        open(TABLE_NAME, TABLE_VERSION, tableDef);
    }
}
