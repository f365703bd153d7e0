/*
 * Keeps journeys in an encrypted SQLCipher table, storing each journey's legs as a Gson JSON
 * string and its start and end times as numbers. Rows move through a send cycle: insertJourneys
 * adds them with both flags at 0, getUnsentJourneys returns them and sets sl_queued, and
 * markJourneysSent clears sl_queued and sets or clears sl_sent. deleteJourneysBefore prunes old
 * rows. Each public operation opens the writable database with the shared password, does its work,
 * and closes it in a finally block. Exceptions are swallowed, so callers see only the default
 * result (0 or what was built so far).
 */
package analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.common.SdkDateUtils;

import com.norrilor.serendipity.internal.journey.Journey;
import com.norrilor.serendipity.internal.journey.JourneyLeg;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Each call reassigns the database field and closes it on exit, so no connection stays open
 * between operations.
 */
public class JourneyDatabase extends SQLiteOpenHelper {

    /**
     * The order matches the create statement in onCreate, and getUnsentJourneys reads cursor
     * columns by these positions.
     */
    public static final String[] COLUMNS = {"_id", "journey_id", "start_timestamp", "end_timestamp", "offset", "journey_type", "journey_legs", "sl_queued", "sl_sent"};

    public SQLiteDatabase database;

    public final String TAG = "n";

    public final String password;
    /**
     * Static, so the value from the first constructed instance is reused by every later instance
     * in the process.
     */
    public static String sharedPassword;


    public JourneyDatabase(Context context) {
        // Raising the version passed here triggers onUpgrade, which drops all stored journeys.
        super(context, "journey_cvc.db", null, 1);

        if (null == sharedPassword) {
            // Only the first element of what AesCbcWithIntegrity.c returns is used, as the key for
            // getWritableDatabase.
            sharedPassword = (String) AesCbcWithIntegrity.c(context).first;
        }

        this.password = sharedPassword;

        context.getDatabasePath("journey_cvc.db").getPath();
    }

    /**
     * Deletes rows whose start_timestamp is strictly below the argument, so with 1000 a row at 999
     * goes and one at 1000 stays. It returns the deleted row count, or 0 if anything throws before
     * commit.
     */
    public int deleteJourneysBefore(long timestamp) {

        int deleted = 0;

        System.nanoTime();

        try {
            openWritableDatabase();

            if (database.isOpen()) {
                database.beginTransaction();

                String timestampWhereClause = "start_timestamp" + " < " + timestamp;

                deleted = database.delete("journey_cvc_table", timestampWhereClause, null);

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {

        } catch (SQLException e) {

        } catch (Exception e) {

        } finally {
            // If setTransactionSuccessful was never reached, endTransaction rolls the delete back.
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception e) {

            }
        }

        return deleted;
    }

    /**
     * BETWEEN includes both ends, so 100 and 200 count rows at 100 and at 200. If start is greater
     * than end, nothing matches and the count is 0.
     */
    public long countJourneysBetween(long startTimestamp, long endTimestamp) {

        long count = 0;

        System.nanoTime();

        try {
            openWritableDatabase();

            if (database.isOpen()) {
                String timestampWhereClause = "start_timestamp" + " BETWEEN " + startTimestamp + " AND " + endTimestamp;

                String whereClause = " where " + timestampWhereClause;

                count = DatabaseUtils.longForQuery(database, "select count(*) from " + "journey_cvc_table" + whereClause, null);
            }
        } catch (IllegalStateException e) {

        } catch (SQLException e) {

        } catch (Exception e) {

        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception e) {

            }
        }

        return count;
    }

    /**
     * Returns the table's total row count after inserting, not the number inserted. With 5
     * existing rows and 3 journeys the result is 8. Each row gets a fresh random UUID as
     * journey_id, and every row shares the one time zone offset read at the start.
     */
    public long insertJourneys(List<Journey> journeys) {
        long count = 0;

        System.nanoTime();

        try {
            long offset = SdkDateUtils.getTimeZoneOffset();
            Gson gson = new Gson();
            Type listOfLegsType = new TypeToken<List<JourneyLeg>>(){}.getType();

            openWritableDatabase();

            if (database.isOpen()) {
                database.beginTransaction();

                // Compiled once and rebound for each journey; clearBindings resets it so no value
                // carries into the next row.
                SQLiteStatement statement = database.compileStatement("insert into journey_cvc_table (journey_id, start_timestamp, end_timestamp, offset, journey_type, journey_legs, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?, ?, ?)");

                for (Journey journey : journeys) {
                    statement.bindString(1, UUID.randomUUID().toString());
                    // Times are stored as numbers and turned back into strings with formatMillis
                    // when read.
                    statement.bindLong(2, SdkDateUtils.parseOffsetDateTime(journey.getStartTime()));
                    statement.bindLong(3, SdkDateUtils.parseOffsetDateTime(journey.getEndTime()));
                    statement.bindLong(4, offset);
                    statement.bindString(5, journey.getJourneyType());
                    statement.bindString(6, gson.toJson(journey.getLegs(), listOfLegsType));
                    // Both flags start at 0, which is what getUnsentJourneys selects on.
                    statement.bindDouble(7, 0);
                    statement.bindDouble(8, 0);

                    statement.executeInsert();
                    statement.clearBindings();
                }

                database.setTransactionSuccessful();

                // Counted inside the open transaction, so the new rows are already included.
                count = DatabaseUtils.queryNumEntries(database, "journey_cvc_table");
            }
        } catch (IllegalStateException e) {

        } catch (SQLException e) {

        } catch (Exception e) {

        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception e) {

            }
        }

        return count;
    }

    /**
     * Reading and flagging happen in one transaction, so a second call returns nothing until
     * markJourneysSent resets sl_queued. If something throws after rows were read, the flag update
     * rolls back but the partly filled list is still returned.
     */
    public List<Journey> getUnsentJourneys() {
        List<Journey> journeys = new ArrayList<>();

        System.nanoTime();

        try {
            openWritableDatabase();

            if (database.isOpen()) {
                database.beginTransaction();

                Cursor cursor = database.query("journey_cvc_table", COLUMNS, "sl_queued = 0 AND sl_sent = 0", null, null, null, null);

                Gson gson = new Gson();
                Type listOfLegsType = new TypeToken<List<JourneyLeg>>(){}.getType();

                // On an empty result the cursor is already after the last row, so the loop is
                // skipped and an empty list is returned.
                cursor.moveToFirst();

                while (true != cursor.isAfterLast()) {
                    Journey journey = new Journey();

                    // Positions follow COLUMNS: 1 journey_id, 2 start, 3 end, 5 type, 6 legs. _id
                    // and offset are not read back.
                    journey.setStartTime(SdkDateUtils.formatMillis(cursor.getLong(2)));
                    journey.setEndTime(SdkDateUtils.formatMillis(cursor.getLong(3)));
                    journey.setJourneyId(cursor.getString(1));
                    journey.setJourneyType(cursor.getString(5));
                    journey.setLegs((List<JourneyLeg>)gson.fromJson(cursor.getString(6), listOfLegsType));

                    journeys.add(journey);
                    cursor.moveToNext();
                }
                cursor.close();

                // Mark the fetched rows as queued so they are not fetched again
                ContentValues values = new ContentValues();

                values.put("sl_queued", 1);

                database.update("journey_cvc_table", values, "sl_queued = 0 AND sl_sent = 0", null);

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {

        } catch (SQLException e) {

        } catch (Exception e) {

        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception e) {

            }
        }

        return journeys;
    }

    /**
     * Counts only rows that are neither queued nor sent, which is the same set getUnsentJourneys
     * would return.
     */
    public long countUnsentJourneys() {

        long count = 0;

        System.nanoTime();

        try {
            openWritableDatabase();

            if (database.isOpen()) {
                count = DatabaseUtils.longForQuery(database, "select count(*) from journey_cvc_table where sl_queued = 0 AND sl_sent = 0", null);
            }
        } catch (IllegalStateException e) {

        } catch (SQLException e) {

        } catch (Exception e) {

        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception e) {

            }
        }

        // Stays 0 when opening or querying failed.
        return count;
    }

    /**
     * Clears sl_queued and sets sl_sent from the flag. Passing false returns the rows to the
     * unsent set for the next getUnsentJourneys. Matching uses journey_id, the UUID assigned at
     * insert and handed out by getUnsentJourneys. The result is the number of rows changed.
     */
    public final int markJourneysSent(List<Journey> journeys, final boolean sent) {
        int updated = 0;

        System.nanoTime();

        try {
            openWritableDatabase();

            if (database.isOpen()) {
                database.beginTransaction();

                int journeysSize = journeys.size();

                // One placeholder per journey, so three journeys give "journey_id IN (?,?,?)",
                // filled in order by journeyWhereArgs.
                String journeyWhereClause = "journey_id IN (" + TextUtils.join(",", Collections.nCopies(journeysSize, "?")) + ")";

                String[] journeyWhereArgs = new String[journeysSize];

                for (int i = 0; i < journeysSize; i++) {
                    journeyWhereArgs[i] = journeys.get(i).getJourneyId();
                }

                ContentValues values = new ContentValues();
                values.put("sl_queued", 0);
                values.put("sl_sent", sent ? 1 : 0);

                updated = database.update("journey_cvc_table", values, journeyWhereClause, journeyWhereArgs);

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {

        } catch (SQLException e) {

        } catch (Exception e) {

        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception e) {

            }
        }

        return updated;
    }

    public void openWritableDatabase() {
        // Opens with the password captured in the constructor; every public operation calls this
        // first.
        database = getWritableDatabase(password);
    }

    /**
     * Closes only the handle in the database field, so a database must have been opened before
     * this is called.
     */
    @Override
    public void close() {
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here must stay in step with COLUMNS and with the cursor indices used in
        // getUnsentJourneys.
        db.execSQL("create table journey_cvc_table(_id integer primary key autoincrement, journey_id text not null, start_timestamp integer default 0, end_timestamp integer default 0, offset integer default 0, journey_type text not null, journey_legs text not null, sl_queued integer default 0, sl_sent integer default 0);");
    }

    /**
     * Any version change discards all rows and recreates the empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS journey_cvc_table");
        onCreate(db);
    }
}
