/*
 * Stores received actions in a SQLCipher-encrypted SQLite table and tracks, for each row, whether
 * it has been shown or clicked, whether it carries an error code, and where two kinds of report
 * about it stand: pending, claimed or sent. Each public data method sets the shared handle through
 * openReadable or openWritable, does its work, and closes the handle in a finally block. Reads
 * rebuild ContainerAction objects column by column and parse the stored JSON to attach the
 * payload. Reporting takes two calls: a getUnsent method claims rows by setting a queued flag, and
 * the matching mark...ForSending method later clears that flag and records whether sending worked.
 * Every data method catches every exception, so a caller sees only a zero count, an empty or
 * partial list, or null.
 */
package analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.BitmapCodec;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class ActionDatabase extends SQLiteOpenHelper {

    public final String tag = "a";
    /**
     * Column order matters. The read paths fetch values by index, from position 1 (action_id) to
     * position 19 (received_timestamp). The four flag columns at positions 20 to 23 are queried
     * but never read back. Inserting or reordering a name here shifts every cursor.getX index
     * below.
     */
    public static final String[] columns = new String[]{"_id", "action_id", "serialised", "profile_name", "min_profile_version", "cvcql_version", "expiry", "bitmap", "timestamp", "action_timestamp", "error_timestamp", "offset", "actioned_queued", "actioned_displayed", "actioned_clicked", "actioned_foreground", "action_type", "action_version", "action_error", "received_timestamp", "error_queued", "error_sent", "sl_queued", "sl_sent"};


    /**
     * The passphrase given to SQLCipher on every open. It is copied from the static key, so every
     * instance created after the first derivation uses the same value.
     */
    public final String password;
    // Database password, cached across instances once derived
    public static String key = null;
    /**
     * Holds the handle from the latest openReadable or openWritable call. close() closes whatever
     * this field holds, so each method reassigns it before use.
     */
    public SQLiteDatabase database;

    /**
     * Passes schema version 5 to the helper. Changing that number triggers onUpgrade, which
     * discards every stored row. The passphrase comes from the first element of the pair returned
     * by AesCbcWithIntegrity.c, and only when no key has been cached yet.
     */
    public ActionDatabase(Context context) {
        super(context, "norrilor_action.db", null, 5);
        if (key == null) {
            key = AesCbcWithIntegrity.c(context).first;
            this.password = key;
        } else {
            this.password = key;
        }

        String path = context.getDatabasePath("norrilor_action.db").getPath();
    }
    /**
     * Sets the error code and error time on matching rows and resets the error pair to 0/0. With
     * actionError above 0, getUnsentErrorActions will pick the row up again; with 0, that query
     * leaves it out. Returns the number of updated rows, or 0 if the open or the update fails.
     */
    public int markActionError(String actionId, int actionError) {

        long innerStartTime = System.nanoTime();

        int rows = 0;
        try {
            openWritable();
            if (database.isOpen()) {
                
                // The update runs inside a transaction. endTransaction in the finally block
                // commits only if setTransactionSuccessful was reached; otherwise it rolls back
                // and the row is left unchanged.
                database.beginTransaction();

                ContentValues contentValues = new ContentValues();
                contentValues.put("action_error", actionError);
                contentValues.put("error_timestamp", System.currentTimeMillis());
                // error_queued is cleared as well as error_sent, so a row already claimed by an
                // earlier getUnsentErrorActions call can be claimed again with its new code.
                contentValues.put("error_queued", 0);
                contentValues.put("error_sent", 0);

                rows = database.update("norrilor_action_table", contentValues, "action_id LIKE ?", new String[]{actionId});
                database.setTransactionSuccessful();

            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                // The transaction is ended and the handle closed on both the success and the
                // exception path, but only while the handle is open. Failures while ending or
                // closing are ignored as well.
                try {
                    if (database.isOpen()) {
                        database.endTransaction();
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }


        return rows;

    }

    /**
     * Replaces the stored image of the matching rows with the BitmapCodec encoding of the given
     * bitmap. Returns the updated row count, or 0 on failure. Every other column, including both
     * flag pairs, is left as it was.
     */
    public int updateBitmap(String actionId, Bitmap bitmap) {

        long innerStartTime = System.nanoTime();

        int rows = 0;
        try {
            openWritable();
            if (database.isOpen()) {
                
                database.beginTransaction();

                ContentValues contentValues = new ContentValues();
                contentValues.put("bitmap", BitmapCodec.encode(bitmap));

                rows = database.update("norrilor_action_table", contentValues, "action_id LIKE ?", new String[]{actionId});
                database.setTransactionSuccessful();

            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        database.endTransaction();
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }


        return rows;

    }

    /**
     * Records display and click state and re-arms the sl pair. Setting both sl flags to 0 makes
     * the row eligible for getUnsentActions again.
     */
    public int markActioned(String actionId, boolean actionDisplayed, boolean actionClicked) {

        long innerStartTime = System.nanoTime();

        int rows = 0;
        try {
            openWritable();
            if (database.isOpen()) {
                
                database.beginTransaction();

                ContentValues contentValues = new ContentValues();
                // Booleans are stored as 1 or 0 and read back elsewhere as value == 1, so any
                // stored value other than 1 reads as false.
                contentValues.put("actioned_displayed", actionDisplayed ? 1 : 0);
                contentValues.put("actioned_clicked", actionClicked ? 1 : 0);
                // action_timestamp records when the display or click state last changed, replacing
                // the value bound at insert time.
                contentValues.put("action_timestamp", System.currentTimeMillis());
                contentValues.put("sl_queued", 0);
                contentValues.put("sl_sent", 0);

                rows = database.update("norrilor_action_table", contentValues, "action_id LIKE ?", new String[]{actionId});
                database.setTransactionSuccessful();

            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        database.endTransaction();
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }


        return rows;

    }

    /**
     * Ends an error send batch for rows whose ids exactly equal those of the given actions.
     * errorSent true leaves the pair at 0/1, and the row stays out of getUnsentErrorActions until
     * markActionError resets it. errorSent false returns the pair to 0/0, so the next
     * getUnsentErrorActions call claims the row again. Returns the number of rows updated, or 0 on
     * failure.
     */
    public final int markErrorsServiceLayerForSending(List<ContainerAction> actions, boolean errorSent) {

        long innerStartTime = System.nanoTime();

        int rows = 0;
        try {
            openWritable();
            if (database.isOpen()) {
                
                database.beginTransaction();

                int size = actions.size();
                // Builds one placeholder per action; three actions give "action_id IN (?,?,?)".
                // The loop below fills values in list order, so each id is bound as a parameter
                // and compared for equality, not with the LIKE used by the single-id methods.
                String where = "action_id IN (" + TextUtils.join(",", Collections.nCopies(size, "?")) + ")";
                String[] values = new String[size];
                int i = 0;
                for (ContainerAction action : actions) {
                    values[i++] = action.getActionId();
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put("error_queued", 0);
                contentValues.put("error_sent", errorSent ? 1 : 0);

                rows = database.update("norrilor_action_table", contentValues, where, values);
                database.setTransactionSuccessful();

            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        database.endTransaction();
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }


        return rows;

    }

    /**
     * Same insert as insertAction, except the row is stored as if its error had already been sent.
     * The sl pair still starts at 0/0, so the row is offered by getUnsentActions.
     */
    public long insertAsSent(ContainerAction action) {


        long innerStartTime = System.nanoTime();

        long rows = 0;
        try {
            openWritable();
            if (database.isOpen()) {
                
                // The column list, the placeholders and the bind indices 1 to 23 must stay in the
                // same order. That order follows onCreate without _id, which the autoincrement key
                // fills.
                SQLiteStatement statement = database.compileStatement("insert into norrilor_action_table (action_id, serialised, profile_name, min_profile_version, cvcql_version, expiry, bitmap, timestamp, action_timestamp, error_timestamp, offset, actioned_queued, actioned_displayed, actioned_clicked, actioned_foreground, action_type, action_version, action_error, received_timestamp, error_queued, error_sent, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                statement.bindString(1, action.getActionId());
                statement.bindString(2, action.getSerialised());
                statement.bindString(3, action.getProfileName());
                statement.bindLong(4, action.getMinProfileVersion());
                statement.bindString(5, action.getCvcqlVersion());
                statement.bindLong(6, action.getExpires());

                // When there is no bitmap, parameter 7 stays unbound, and SQLite treats an unbound
                // parameter as NULL. Readers check for a null or empty blob before decoding.
                if (action.getBitmap() != null)
                    statement.bindBlob(7, BitmapCodec.encode(action.getBitmap()));

                statement.bindLong(8, action.getAbsoluteTimestamp());
                statement.bindLong(9, action.getActionTimestamp());
                statement.bindLong(10, action.getErrorTimestamp());
                statement.bindLong(11, action.getOffset());
                statement.bindLong(12, action.isActionQueued() ? 1 : 0);
                statement.bindLong(13, action.isActionDisplayed() ? 1 : 0);
                statement.bindLong(14, action.isActionClicked() ? 1 : 0);
                statement.bindLong(15, action.isActionForeground() ? 1 : 0);
                // The enum constant's name is stored as text, and readers convert it back with
                // valueOf. Renaming a CvcqlAction.Type constant therefore makes older rows fail to
                // load.
                statement.bindString(16, action.getActionType().name());
                statement.bindLong(17, action.getActionVersion());
                statement.bindLong(18, action.getActionError());
                statement.bindLong(19, action.getReceivedTimestamp());
                // error_queued and error_sent start as 1, so no error is reported for this row
                statement.bindDouble(20, 1);
                statement.bindDouble(21, 1);
                statement.bindDouble(22, 0);
                statement.bindDouble(23, 0);


                statement.executeInsert();

                // Counts every row in the table after the insert, so the result is the table size,
                // not the new row id. For example, inserting into a table of 3 rows returns 4; if
                // any earlier step threw, the result is 0.
                rows = DatabaseUtils.queryNumEntries(database, "norrilor_action_table");

            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                // No transaction was begun in this method, so the finally block only closes the
                // handle.
                try {
                    if (database.isOpen()) {
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }


        return rows;
    }
    /**
     * Loads the first row whose action_id matches, decodes its image, and attaches the payload
     * parsed from the stored JSON. Returns null when no row matches or the database cannot be
     * opened.
     */
    public ContainerAction getAction(String actionId) {

        long innerStartTime = System.nanoTime();

        ContainerAction action = null;
        try {
            openReadable();
            if (database.isOpen()) {
                

                // The limit "1" keeps a single row even when several rows match.
                Cursor cursor = database.query("norrilor_action_table", columns, "action_id LIKE ?", new String[]{actionId}, null, null, null, "1");

                Gson gson = new Gson();

                // moveToFirst returns false on an empty result, which leaves action null.
                if (cursor.moveToFirst()) {

                    action = new ContainerAction();
                    action.setActionId(cursor.getString(1));
                    String serialised = cursor.getString(2);
                    action.setSerialised(serialised);
                    action.setProfileName(cursor.getString(3));
                    action.setMinProfileVersion(cursor.getInt(4));
                    action.setCvcqlVersion(cursor.getString(5));
                    action.setExpires(cursor.getLong(6));
                    byte[] bitmapBytes = cursor.getBlob(7);
                    if (bitmapBytes != null && bitmapBytes.length > 0) {
                        action.setBitmap(BitmapCodec.decode(bitmapBytes));
                    }
                    action.setAbsoluteTimestamp(cursor.getLong(8));
                    action.setActionTimestamp(cursor.getLong(9));
                    action.setErrorTimestamp(cursor.getLong(10));
                    action.setOffset(cursor.getLong(11));
                    action.setActionQueued(cursor.getInt(12) == 1);
                    action.setActionDisplayed(cursor.getInt(13) == 1);
                    action.setActionClicked(cursor.getInt(14) == 1);
                    action.setActionForeground(cursor.getInt(15) == 1);
                    action.setActionType(CvcqlAction.Type.valueOf(cursor.getString(16)));
                    action.setActionVersion(cursor.getInt(17));
                    action.setActionError(cursor.getInt(18));
                    action.setReceivedTimestamp(cursor.getLong(19));

                    
                    // The serialised column holds the action as JSON. Only the notification
                    // payload is taken from it; every other field comes from the table columns
                    // above.
                    CvcqlProfileAction profileAction = gson.fromJson(serialised, CvcqlProfileAction.class);

                    action.setCvcqlPayload(profileAction.getCvcqlNotification().getPayload());


                }

                cursor.close();
            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }
        return action;
    }

    /**
     * Reads and claims error rows in one transaction. Every row returned is marked error_queued =
     * 1 before commit, so a second call does not return it until markErrorsServiceLayerForSending or
     * markActionError clears the flag. Image blobs are not loaded.
     */
    public final List<ContainerAction> getUnsentErrorActions() {
        long innerStartTime = System.nanoTime();

        ArrayList<ContainerAction> actions = new ArrayList<>();

        try {
            openWritable();
            if (database.isOpen()) {
                
                database.beginTransaction();

                // Selects rows that have an error code and that no earlier call has claimed, or
                // that a failed send has returned. Example: a row inserted with action_error 3
                // starts at 0/0, is claimed here to 1/0, and becomes 0/1 after
                // markErrorsServiceLayerForSending(list, true).
                Cursor cursor = database.query("norrilor_action_table", columns, "error_queued = 0 AND error_sent = 0 AND action_error > 0", null, null, null, null);

                Gson gson = new Gson();
                cursor.moveToFirst();
                // A row that fails to parse is skipped but still claimed by the update below, so it
                // does not hold back the rows after it.
                while (!cursor.isAfterLast()) {
                    try {

                    ContainerAction action = new ContainerAction();
                    action.setActionId(cursor.getString(1));
                    String serialised = cursor.getString(2);
                    action.setSerialised(serialised);
                    action.setProfileName(cursor.getString(3));
                    action.setMinProfileVersion(cursor.getInt(4));
                    action.setCvcqlVersion(cursor.getString(5));
                    action.setExpires(cursor.getLong(6));

                    action.setAbsoluteTimestamp(cursor.getLong(8));
                    action.setActionTimestamp(cursor.getLong(9));
                    action.setErrorTimestamp(cursor.getLong(10));
                    action.setOffset(cursor.getLong(11));
                    action.setActionQueued(cursor.getInt(12) == 1);
                    action.setActionDisplayed(cursor.getInt(13) == 1);
                    action.setActionClicked(cursor.getInt(14) == 1);
                    action.setActionForeground(cursor.getInt(15) == 1);
                    action.setActionType(CvcqlAction.Type.valueOf(cursor.getString(16)));
                    action.setActionVersion(cursor.getInt(17));
                    action.setActionError(cursor.getInt(18));
                    action.setReceivedTimestamp(cursor.getLong(19));

                    
                    CvcqlProfileAction profileAction = gson.fromJson(serialised, CvcqlProfileAction.class);

                    action.setCvcqlPayload(profileAction.getCvcqlNotification().getPayload());

                    actions.add(action);
                    } catch (Exception skipped) {
                    }

                    cursor.moveToNext();
                }

                cursor.close();

                ContentValues contentValues = new ContentValues();
                contentValues.put("error_queued", 1);

                // The claim repeats the query's predicate inside the same transaction instead of
                // listing ids, so it marks the rows just read, including any that failed to parse.
                database.update("norrilor_action_table", contentValues, "error_queued = 0 AND error_sent = 0 AND action_error > 0", null);
                database.setTransactionSuccessful();
            }

        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        database.endTransaction();
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }
        // If a failure occurs outside the per-row try, the transaction rolls back: the rows read
        // so far are still returned but are not marked as claimed.
        return actions;
    }

    /**
     * Returns actions of one type that are unexpired, have no error, and have not been displayed
     * or clicked, with the latest expiry first and images decoded. The expiry test is strict. With
     * currTimestamp 1000, a row expiring at 1000 is left out and one expiring at 1500 is kept;
     * rows expiring at 3000 and 1500 come back in that order.
     */
    public List<ContainerAction> getActiveActions(CvcqlAction.Type type, long currTimestamp) {

        long innerStartTime = System.nanoTime();

        ArrayList<ContainerAction> actions = new ArrayList<>();
        try {
            openReadable();

            if (database.isOpen()) {
                

                // The numeric filters are bound as strings. SQLite applies the INTEGER column's
                // affinity to a bound value in a comparison, so "1000" compares as the number
                // 1000. The type is matched against the stored enum name.
                Cursor cursor = database.query("norrilor_action_table", columns, "expiry > ? AND action_error = ? AND actioned_displayed = ? AND actioned_clicked = ? AND action_type LIKE ?",
                        new String[]{Long.toString(currTimestamp), Integer.toString(0), Integer.toString(0), Integer.toString(0), type.name()}, null, null, "expiry DESC");

                Gson gson = new Gson();

                cursor.moveToFirst();
                // There is no per-row try in this loop. A row whose type name or JSON cannot be
                // read ends the loop through the outer catch, and the rows gathered before it are
                // returned.
                while (!cursor.isAfterLast()) {

                    ContainerAction action = new ContainerAction();

                    action.setActionId(cursor.getString(1));
                    String serialised = cursor.getString(2);
                    action.setSerialised(serialised);
                    action.setProfileName(cursor.getString(3));
                    action.setMinProfileVersion(cursor.getInt(4));
                    action.setCvcqlVersion(cursor.getString(5));
                    action.setExpires(cursor.getLong(6));
                    byte[] bitmapBytes = cursor.getBlob(7);
                    if (bitmapBytes != null && bitmapBytes.length > 0) {
                        action.setBitmap(BitmapCodec.decode(bitmapBytes));
                    }
                    action.setAbsoluteTimestamp(cursor.getLong(8));
                    action.setActionTimestamp(cursor.getLong(9));
                    action.setErrorTimestamp(cursor.getLong(10));
                    action.setOffset(cursor.getLong(11));
                    action.setActionQueued(cursor.getInt(12) == 1);
                    action.setActionDisplayed(cursor.getInt(13) == 1);
                    action.setActionClicked(cursor.getInt(14) == 1);
                    action.setActionForeground(cursor.getInt(15) == 1);
                    action.setActionType(CvcqlAction.Type.valueOf(cursor.getString(16)));
                    action.setActionVersion(cursor.getInt(17));
                    action.setActionError(cursor.getInt(18));
                    action.setReceivedTimestamp(cursor.getLong(19));

                    
                    CvcqlProfileAction cvcqlAction = gson.fromJson(serialised, CvcqlProfileAction.class);

                    action.setCvcqlPayload(cvcqlAction.getCvcqlNotification().getPayload());

                    actions.add(action);

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }

        return actions;
    }

    /**
     * Finishes an sl send batch, working like markErrorsServiceLayerForSending but on the sl_queued/sl_sent pair.
     * slSent false returns the rows to 0/0 for retry.
     */
    public final int markActionServiceLayerForSending(List<ContainerAction> actions, boolean slSent) {

        long innerStartTime = System.nanoTime();

        int rows = 0;
        try {
            openWritable();
            if (database.isOpen()) {
                
                database.beginTransaction();
                int size = actions.size();
                // Works the same way as the error variant: one placeholder per action, and the ids
                // are bound in list order for exact matching.
                String where = "action_id IN (" + TextUtils.join(",", Collections.nCopies(size, "?")) + ")";
                String[] values = new String[size];
                int i = 0;
                for (ContainerAction action : actions) {
                    values[i++] = action.getActionId();
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put("sl_queued", 0);
                // With slSent true, the pair becomes 0/1. Nothing in this class sets sl_sent back
                // to 0 except markActioned, which re-arms the row after a later display or click
                // change.
                contentValues.put("sl_sent", slSent ? 1 : 0);

                rows = database.update("norrilor_action_table", contentValues, where, values);
                database.setTransactionSuccessful();

            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        database.endTransaction();
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }


        return rows;

    }

    /**
     * Inserts a new action with both flag pairs at 0/0. It is then eligible for
     * getUnsentActions, and also for error reporting once action_error is above 0. Returns the
     * table's row count, not the row id.
     */
    public long insertAction(ContainerAction action) {


        long innerStartTime = System.nanoTime();

        long rows = 0;
        try {
            openWritable();
            if (database.isOpen()) {
                
                SQLiteStatement statement = database.compileStatement("insert into norrilor_action_table (action_id, serialised, profile_name, min_profile_version, cvcql_version, expiry, bitmap, timestamp, action_timestamp, error_timestamp, offset, actioned_queued, actioned_displayed, actioned_clicked, actioned_foreground, action_type, action_version, action_error, received_timestamp, error_queued, error_sent, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                statement.bindString(1, action.getActionId());
                statement.bindString(2, action.getSerialised());
                statement.bindString(3, action.getProfileName());
                statement.bindLong(4, action.getMinProfileVersion());
                statement.bindString(5, action.getCvcqlVersion());
                statement.bindLong(6, action.getExpires());

                if (action.getBitmap() != null)
                    statement.bindBlob(7, BitmapCodec.encode(action.getBitmap()));

                statement.bindLong(8, action.getAbsoluteTimestamp());
                statement.bindLong(9, action.getActionTimestamp());
                statement.bindLong(10, action.getErrorTimestamp());
                statement.bindLong(11, action.getOffset());
                statement.bindLong(12, action.isActionQueued() ? 1 : 0);
                statement.bindLong(13, action.isActionDisplayed() ? 1 : 0);
                statement.bindLong(14, action.isActionClicked() ? 1 : 0);
                statement.bindLong(15, action.isActionForeground() ? 1 : 0);
                statement.bindString(16, action.getActionType().name());
                statement.bindLong(17, action.getActionVersion());
                statement.bindLong(18, action.getActionError());
                statement.bindLong(19, action.getReceivedTimestamp());
                // bindDouble with a whole number goes into an INTEGER column as integer 0 because
                // of SQLite's type affinity, so the "= 0" filters in the query methods match it.
                statement.bindDouble(20, 0);
                statement.bindDouble(21, 0);
                statement.bindDouble(22, 0);
                statement.bindDouble(23, 0);

                statement.executeInsert();

                rows = DatabaseUtils.queryNumEntries(database, "norrilor_action_table");

            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }


        return rows;
    }
    /**
     * Reads and claims every row with the sl pair at 0/0, setting sl_queued = 1 inside the same
     * transaction. A row that fails to parse is skipped but still claimed. Any other failure part
     * way through rolls the claim back but returns the rows already read. Image blobs are not
     * loaded.
     */
    public final List<ContainerAction> getUnsentActions() {
        long innerStartTime = System.nanoTime();

        ArrayList<ContainerAction> actions = new ArrayList<>();
        try {
            openWritable();
            if (database.isOpen()) {
                
                database.beginTransaction();

                // Only the sl pair is checked, so rows qualify whatever their error, expiry or
                // display state.
                Cursor cursor = database.query("norrilor_action_table", columns, "sl_queued = 0 AND sl_sent = 0", null, null, null, null);

                Gson gson = new Gson();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                    ContainerAction action = new ContainerAction();
                    action.setActionId(cursor.getString(1));
                    String serialised = cursor.getString(2);
                    action.setSerialised(serialised);
                    action.setProfileName(cursor.getString(3));
                    action.setMinProfileVersion(cursor.getInt(4));
                    action.setCvcqlVersion(cursor.getString(5));
                    action.setExpires(cursor.getLong(6));
                    action.setAbsoluteTimestamp(cursor.getLong(8));
                    action.setActionTimestamp(cursor.getLong(9));
                    action.setErrorTimestamp(cursor.getLong(10));
                    action.setOffset(cursor.getLong(11));
                    action.setActionQueued(cursor.getInt(12) == 1);
                    action.setActionDisplayed(cursor.getInt(13) == 1);
                    action.setActionClicked(cursor.getInt(14) == 1);
                    action.setActionForeground(cursor.getInt(15) == 1);
                    action.setActionType(CvcqlAction.Type.valueOf(cursor.getString(16)));
                    action.setActionVersion(cursor.getInt(17));
                    action.setActionError(cursor.getInt(18));
                    action.setReceivedTimestamp(cursor.getLong(19));
                    CvcqlProfileAction cvcqlAction = gson.fromJson(serialised, CvcqlProfileAction.class);
                    action.setCvcqlPayload(cvcqlAction.getCvcqlNotification().getPayload());

                    actions.add(action);
                    } catch (Exception skipped) {
                    }

                    cursor.moveToNext();
                }
                cursor.close();
                ContentValues contentValues = new ContentValues();
                contentValues.put("sl_queued", 1);

                // This uses the same predicate as the query above, inside the same transaction, so
                // the claim covers the rows just read.
                database.update("norrilor_action_table", contentValues, "sl_queued = 0 AND sl_sent = 0", null);
                database.setTransactionSuccessful();

            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        database.endTransaction();
                        close();
                    }
                } catch (Exception ignored) {
                
                }
            }


        return actions;
    }

    /**
     * Works like getActiveActions, but over every type except JOURNEY and UNKNOWN, with the
     * current clock as the expiry cutoff. Rows come back latest expiry first, and a row that fails
     * to load ends the list early.
     */
    public List<ContainerAction> getDisplayableActions() {

        long innerStartTime = System.nanoTime();
        long currTimestamp = System.currentTimeMillis();

        ArrayList<ContainerAction> actions = new ArrayList<>();
        try {
            openReadable();

            if (database.isOpen()) {
                

                // The two NOT LIKE terms exclude the JOURNEY and UNKNOWN type names, which are
                // bound as the last two parameters after the expiry and the three zero flags.
                Cursor cursor = database.query("norrilor_action_table", columns, "expiry > ? AND action_error = ? AND actioned_displayed = ? AND actioned_clicked = ? AND action_type NOT LIKE ? AND action_type NOT LIKE ?",
                        new String[]{Long.toString(currTimestamp), Integer.toString(0), Integer.toString(0), Integer.toString(0), CvcqlAction.Type.JOURNEY.name(), CvcqlAction.Type.UNKNOWN.name()}, null, null, "expiry DESC");

                Gson gson = new Gson();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    ContainerAction action = new ContainerAction();

                    action.setActionId(cursor.getString(1));
                    String serialised = cursor.getString(2);
                    action.setSerialised(serialised);
                    action.setProfileName(cursor.getString(3));
                    action.setMinProfileVersion(cursor.getInt(4));
                    action.setCvcqlVersion(cursor.getString(5));
                    action.setExpires(cursor.getLong(6));
                    byte[] bitmapBytes = cursor.getBlob(7);
                    if (bitmapBytes != null && bitmapBytes.length > 0) {
                        action.setBitmap(BitmapCodec.decode(bitmapBytes));
                    }
                    action.setAbsoluteTimestamp(cursor.getLong(8));
                    action.setActionTimestamp(cursor.getLong(9));
                    action.setErrorTimestamp(cursor.getLong(10));
                    action.setOffset(cursor.getLong(11));
                    action.setActionQueued(cursor.getInt(12) == 1);
                    action.setActionDisplayed(cursor.getInt(13) == 1);
                    action.setActionClicked(cursor.getInt(14) == 1);
                    action.setActionForeground(cursor.getInt(15) == 1);
                    action.setActionType(CvcqlAction.Type.valueOf(cursor.getString(16)));
                    action.setActionVersion(cursor.getInt(17));
                    action.setActionError(cursor.getInt(18));
                    action.setReceivedTimestamp(cursor.getLong(19));

                    
                    CvcqlProfileAction cvcqlAction = gson.fromJson(serialised, CvcqlProfileAction.class);

                    action.setCvcqlPayload(cvcqlAction.getCvcqlNotification().getPayload());

                    actions.add(action);

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException illegalState) {
             } catch (SQLException sqle) {
             } catch (Exception other) {
             } finally {
                try {
                    if (database.isOpen()) {
                        close();
                        }
                } catch (Exception ignored) {
                
                }
            }

        return actions;
    }

    /**
     * Closes only the handle held in database, which is the one opened by the latest openReadable
     * or openWritable call.
     */
    @Override
    public void close() {
        database.close();
    }
    /**
     * Both open methods pass the SQLCipher passphrase and replace the shared database field. Every
     * public data method calls one of them before touching the table.
     */
    public void openReadable() {
        database = this.getReadableDatabase(password);
    }

    public void openWritable() {
        database = this.getWritableDatabase(password);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The column order here matches columns and both insert statements. _id autoincrements,
        // and every flag, counter and timestamp column defaults to 0.
        database.execSQL("create table norrilor_action_table(_id integer primary key autoincrement, action_id text not null, serialised text not null, profile_name text not null, min_profile_version integer default 0, cvcql_version text not null, expiry integer default 0, bitmap blob, timestamp integer default 0, action_timestamp integer default 0, error_timestamp integer default 0, offset integer default 0, actioned_queued integer default 0, actioned_displayed integer default 0, actioned_clicked integer default 0, actioned_foreground integer default 0, action_type text not null, action_version integer default 0, action_error integer default 0, received_timestamp integer default 0, error_queued integer default 0, error_sent integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Any version change drops the table and recreates it empty. Stored actions, their flags
        // and their images are lost, not migrated.
        database.execSQL("DROP TABLE IF EXISTS norrilor_action_table");
        onCreate(database);

    }

}
