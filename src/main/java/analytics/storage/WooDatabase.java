/*
 * Stores time ranges, each with a start and an end, in an encrypted SQLCipher table, and tracks
 * per row whether it is waiting to be sent or has been sent. insertWoos adds rows with both flags
 * at 0. getUnsentWoos returns the rows with both flags at 0 in start order and flags them queued
 * in the same transaction. markWoosSent then finds them by their ids, clears queued, and sets sent
 * to 1 on success or 0 on failure. Each public operation opens the shared database field with the
 * cached key, works, and closes it again, swallowing exceptions and returning an empty or zero
 * result instead.
 */
package analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.norrilor.serendipity.internal.lifecycle.woo.Woo;
import com.norrilor.serendipity.internal.servicelayer.serialisable.woo.RetrofitWoO;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class WooDatabase extends SQLiteOpenHelper {

    public final String tag = "t";
    /**
     * Passphrase passed to getReadableDatabase and getWritableDatabase; taken from cachedKey so
     * all instances in the process use the same value.
     */
    public final String encryptionKey;
    /**
     * Static, so only the first instance constructed in a process calls AesCbcWithIntegrity; later
     * constructions reuse the stored string.
     */
    public static String cachedKey = null;
    /**
     * Stays null until openReadable or openWritable assigns it, so close and the isOpen checks
     * rely on one of them having run first.
     */
    public SQLiteDatabase database;

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "woo_cvc.db";

    public static final String tableName = "woo_cvc_table";
    private static final String columnId = "_id";
    private static final String columnWooId = "woo_id";
    private static final String columnStart = "start";
    private static final String columnEnd = "end";
    private static final String columnSlQueued = "sl_queued";
    private static final String columnSlSent = "sl_sent";

    /**
     * Projection order fixes the cursor indices used below: 1 is woo_id, 2 is start, 3 is end.
     */
    public static final String[] columns = {columnId, columnWooId, columnStart, columnEnd, columnSlQueued, columnSlSent};

    public WooDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        if (cachedKey == null) {
            cachedKey = (String) AesCbcWithIntegrity.c(context).first;
            encryptionKey = cachedKey;
        } else {
            encryptionKey = cachedKey;
        }
        context.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Returns the table's total row count after the insert, not a row id: with 3 rows already
     * stored and 2 woos passed it returns 5. Returns 0 if opening or any insert throws; the
     * transaction then ends without being marked successful, so no row of the batch is kept.
     */
    public long insertWoos(List<Woo> woos) {
        long id = 0;

        try {
            this.openWritable();
            if (database.isOpen()) {
                database.beginTransaction();
                // One compiled statement serves the whole batch; clearBindings resets its
                // parameters before the next row.
                SQLiteStatement stmt = database.compileStatement(
                        "insert into " + tableName + " (" + columnWooId + ", " + columnStart + ", " + columnEnd + ", " + columnSlQueued + ", " + columnSlSent +
                                ") values (?, ?, ?, ?, ?)");

                for (Woo w : woos) {
                    // Each stored woo gets a fresh random id, which markWoosSent later matches
                    // against.
                    stmt.bindString(1, UUID.randomUUID().toString());
                    stmt.bindLong(2, w.getStart());
                    stmt.bindLong(3, w.getEnd());
                    // New rows start neither queued nor sent, which is exactly the filter
                    // getUnsentWoos selects on.
                    stmt.bindDouble(4, 0);
                    stmt.bindDouble(5, 0);
                    stmt.executeInsert();
                    stmt.clearBindings();
                }

                database.setTransactionSuccessful();
                // Counted inside the open transaction on the same connection, so the rows just
                // inserted are included.
                id = DatabaseUtils.queryNumEntries(database, tableName);
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    this.close();
                }
            } catch (Exception e) {
                /* We don't mind if closing didn't work */
            }
        }

        return id;
    }

    /**
     * Deletes every row without a transaction and returns true only when the delete ran; any
     * failure gives false.
     */
    public boolean clearAll() {
        try {
            this.openWritable();
            if (database.isOpen()) {
                database.delete(tableName, null, null);
                return true;
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    this.close();
                }
            } catch (Exception e) {
                /* We don't mind if closing didn't work */
            }
        }

        return false;
    }

    /**
     * Returns the number of rows updated, or 0 if anything throws, in which case the update is
     * rolled back. Ids that match no stored row simply add nothing to the count.
     */
    public final int markWoosSent(List<RetrofitWoO> woos, boolean success) {
        int affectedRows = 0;
        try {
            this.openWritable();
            if (database.isOpen()) {
                database.beginTransaction();

                int count = woos.size();
                // One placeholder per id: for three woos this builds woo_id IN (?,?,?), and the
                // ids are bound in list order.
                String where = columnWooId + " IN (" + TextUtils.join(",", Collections.nCopies(count, "?")) + ")";
                String[] woosIds = new String[count];
                for (int i = 0; i < count; i++) {
                    woosIds[i] = woos.get(i).getWooId();
                }

                ContentValues values = new ContentValues();
                values.put(columnSlQueued, 0);
                // Either outcome clears the queued flag; on failure the rows return to sl_sent = 0
                // and getUnsentWoos picks them up again.
                values.put(columnSlSent, success ? 1 : 0);

                affectedRows = database.update(tableName, values, where, woosIds);
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    this.close();
                }
            } catch (Exception e) {
                /* We don't mind if closing didn't work */
            }
        }

        return affectedRows;
    }

    /**
     * Reading and flagging share one transaction, so a failure returns an empty list and also
     * leaves the rows unqueued for the next call.
     */
    public final List<RetrofitWoO> getUnsentWoos() {
        Cursor cursor = null;
        List<RetrofitWoO> woos = new ArrayList<>();

        try {
            this.openWritable();
            if (database.isOpen()) {
                database.beginTransaction();
                cursor = database.query(tableName, columns, "sl_queued = 0 AND sl_sent = 0",
                        null, null, null, columnStart + " ASC");
                // On an empty result isAfterLast is already true, so the loop body never runs and
                // an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Indices follow the columns array: 2 and 3 are start and end, and 1 is the
                    // random id that markWoosSent later matches.
                    RetrofitWoO woo = new RetrofitWoO(cursor.getInt(2), cursor.getInt(3));
                    woo.setWooId(cursor.getString(1));
                    woos.add(woo);
                    cursor.moveToNext();
                }
                cursor.close();

                // mark the fetched rows as queued for sending
                ContentValues values = new ContentValues();
                values.put(columnSlQueued, 1);
                // The same filter as the query, so only the rows just read move to queued; later
                // calls skip them until markWoosSent clears sl_queued.
                database.update(tableName, values, "sl_queued = 0 AND sl_sent = 0", null);

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    this.close();
                }
            } catch (Exception e) {
                /* We don't mind if closing didn't work */
            }
        }

        return woos;
    }

    /**
     * Reads every row, queued and sent ones included, in start order, on a readable connection
     * with no transaction. Returns whatever rows were read before a failure, possibly none.
     */
    public List<Woo> loadWoos() {
        List<Woo> woos = new ArrayList<>();

        try {
            this.openReadable();
            if (database.isOpen()) {
                Cursor cursor = database.query(tableName, columns, null, null, null, null,
                        columnStart + " ASC");
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    woos.add(new Woo(cursor.getInt(2), cursor.getInt(3)));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    this.close();
                }
            } catch (Exception e) {
                /* We don't mind if closing didn't work */
            }
        }

        return woos;
    }

    @Override
    public void close() {
        // Closes only the connection held in the database field; the next operation opens a new
        // one through the helper.
        database.close(); //an IllegalStateException might be thrown
    }

    public void openReadable() {
        database = this.getReadableDatabase(encryptionKey); //an IllegalStateException might be thrown
    }

    public void openWritable() {
        database = this.getWritableDatabase(encryptionKey); //an IllegalStateException might be thrown
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows are located by the text woo_id column, not by the autoincrement _id; both flag
        // columns default to 0.
        String createTableSQL = "create table " + tableName + "(" +
                columnId + " integer primary key autoincrement, " +
                columnWooId + " text not null, " +
                columnStart + " integer default 0, " +
                columnEnd + " integer default 0, " +
                columnSlQueued + " integer default 0, " +
                columnSlSent + " integer default 0"
                + ");";
        db.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored row and rebuilds an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }
}
