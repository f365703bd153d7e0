/*
 * Stores journey events in one table of an encrypted SQLCipher database, opened with a key fetched
 * once and then cached statically for every later instance. insertEvents opens the database
 * itself, writes the whole list in one transaction and closes it again. deleteEventsBefore uses
 * the database field as it stands, so openDatabase must have run first. onCreate and onUpgrade
 * manage the table's schema.
 */
package analytics.storage;

import android.content.Context;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;

import java.util.List;
import java.util.UUID;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class JourneyEventStore extends SQLiteOpenHelper {

    public final String logTag = "o";
    public static final String[] COLUMNS = {"_id", "event_id", "type", "subtype", "timestamp", "poi_id", "direction", "geohash", "offset", "sl_queued", "sl_sent"};

    public SQLiteDatabase database;

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "journey_event.db";

    public final String databaseKey;

    // Key shared by all instances once it has been read
    public static String secretKey;

    /**
     * The text columns are not null, so every string bound on insert must be non-null; timestamp,
     * offset and both flags default to 0.
     */
    private static final String CREATE_TABLE = "create table "
            + "journey_event_table" + "("
            + "_id" + " integer primary key autoincrement, "
            + "event_id" + " text not null, "
            + "type" + " text not null, "
            + "subtype" + " text not null, "
            + "timestamp" + " integer default 0, "
            + "poi_id" + " text not null, "
            + "direction" + " text not null, "
            + "geohash" + " text not null, "
            + "offset" + " integer default 0, "
            + "sl_queued" + " integer default 0, "
            + "sl_sent" + " integer default 0" + ");";

    public JourneyEventStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Only the first construction calls AesCbcWithIntegrity.c and takes the first field of its
        // result; later instances reuse the static copy.
        if (secretKey == null) {
            databaseKey = (String) AesCbcWithIntegrity.c(context).first;
            secretKey = databaseKey;
        } else {
            databaseKey = secretKey;
        }
        context.getDatabasePath(DATABASE_NAME).getPath();
    }

    public void openDatabase() {
        // Opening creates the file and runs onCreate when it is missing; the key must match the
        // one the file was created with.
        database = this.getWritableDatabase(databaseKey);
    }

    public void deleteEventsBefore(long timeStamp) {
        System.nanoTime();
        try {
            if (database.isOpen()) {
                database.beginTransaction();
                // The comparison is strict: with timeStamp 1000, a row stamped 999 is removed and
                // one stamped 1000 stays.
                database.delete("journey_event_table", "timestamp" + " < ?", new String[]{Long.toString(timeStamp)});
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
            // ignored
        } catch (SQLException sqle) {
            // ignored
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                if (database.isOpen()) {
                    // endTransaction commits only if setTransactionSuccessful was reached and
                    // rolls back otherwise; the caller is never told which happened.
                    database.endTransaction();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public void insertEvents(List<JourneyEvent> events) {
        System.nanoTime();
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                String sql = "insert into journey_event_table (event_id, type, subtype, timestamp, poi_id, direction, geohash, offset, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // One compiled statement serves every event, its bindings cleared after each
                // insert.
                SQLiteStatement statement = database.compileStatement(sql);
                for (JourneyEvent event : events) {
                    // Each row gets a fresh random UUID, so inserting the same list twice gives
                    // distinct rows.
                    statement.bindString(1, UUID.randomUUID().toString());
                    statement.bindString(2, event.getType());
                    statement.bindString(3, event.getSubtype());
                    statement.bindLong(4, event.getTimestamp());
                    // Bind indices follow the placeholder order in the SQL, not the order of these
                    // calls: 5 is poi_id and 8 is offset.
                    statement.bindLong(8, event.getOffset());
                    statement.bindString(6, event.getDirection());
                    statement.bindString(7, event.getGeohash());
                    statement.bindString(5, event.getPoi_id());
                    // Both flags start at 0 for each new row.
                    statement.bindDouble(9, 0);
                    statement.bindDouble(10, (long) 0);
                    statement.executeInsert();
                    statement.clearBindings();
                }
                // An exception on any event skips this, so the whole batch rolls back.
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
            // ignored
        } catch (SQLException sqle) {
            // ignored
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    // The database is closed only after the transaction has ended.
                    close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, discarding every stored
        // event.
        db.execSQL("DROP TABLE IF EXISTS " + "journey_event_table");
        onCreate(db);
    }
}
