/*
 * Stores, deletes and reads location-related events in an encrypted SQLite table managed through
 * SQLCipher's open helper. Each public operation opens its own connection with the shared
 * passphrase, does its work and closes that connection in a finally block, returning 0, null or an
 * empty list when anything fails. Writes go through one transaction per batch; reads map rows back
 * into event objects by fixed column positions. The exception is getLatestActivity, which expects
 * its caller to have opened the connection already.
 */
package analytics.storage;

import android.content.Context;
import android.database.Cursor;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.norrilor.serendipity.internal.storage.model.ActivityEvent;
import com.norrilor.serendipity.internal.storage.model.ConnectivityEvent;
import com.norrilor.serendipity.internal.storage.model.Event;
import com.norrilor.serendipity.internal.storage.model.GeofenceEvent;
import com.norrilor.serendipity.internal.storage.model.GeotileEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class EventDatabase extends SQLiteOpenHelper {

    public final String logTag;
    /**
     * Static, so all instances share it: the key is fetched on the first construction and reused
     * by later ones for as long as it stays non-null.
     */
    public static String cachedKey = null;

    /**
     * The order here fixes the cursor indexes the readers use, e.g. 2 type, 3 subtype, 4
     * timestamp, 5 direction, 14 offset, 17 ssid; reordering it breaks every getter.
     */
    public static final String[] columns = {
            "_id",
            "event_id",
            "type",
            "subtype",
            "timestamp",
            "direction",
            "tile_x",
            "tile_y",
            "zoom_level",
            "speed",
            "heading",
            "altitude",
            "geofence_id",
            "geohash",
            "offset",
            "sl_queued",
            "sl_sent",
            "ssid"
    };

    public final String passphrase;

    /**
     * Replaced on each open call and closed by close(), so it only holds a live connection between
     * those calls.
     */
    public SQLiteDatabase database;

    public EventDatabase(Context context) {
        super(context, "event_generic.db", null, 1);
        logTag = "k";

        if (EventDatabase.cachedKey == null) {
            String key = (String) AesCbcWithIntegrity.c(context).first;
            EventDatabase.cachedKey = key;
        }
        passphrase = EventDatabase.cachedKey;

        context.getDatabasePath("event_generic.db").getPath();
    }

    public void openReadable() {
        database = getReadableDatabase(passphrase);
    }

    /**
     * Both open methods pass the passphrase so SQLCipher can decrypt the file; the helper decides
     * whether to create or upgrade it.
     */
    public void openWritable() {
        database = getWritableDatabase(passphrase);
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // sl_queued and sl_sent default to 0, which is the state countUnsent looks for.
        database.execSQL("create table event_generic_table(_id integer primary key autoincrement, event_id text not null, type text not null, subtype text not null, timestamp integer default 0, direction text not null, tile_x integer, tile_y integer, zoom_level real, speed real, heading real, altitude real, geofence_id text, geohash text, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0, ssid text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored event and rebuilds the empty table rather than migrating
        // rows.
        db.execSQL("DROP TABLE IF EXISTS event_generic_table");
        onCreate(db);
    }

    /**
     * Function to add events to the database
     * @param events List containing multiple types of events to be entered into database
     */
    public long insertEvents(List<Event> events) {

        // Holds the table's total row count after the commit, not the number inserted: 10 existing
        // rows plus 3 events gives 13. It stays 0 on any failure.
        long numEntries = 0;

        try {
            openWritable();
            if (database.isOpen()) {
                database.beginTransaction();

                // Compiled once and reused for every event; the 1-based parameter positions follow
                // this column list, so 14 is offset and 17 is ssid.
                SQLiteStatement stmt = database.compileStatement("insert into event_generic_table (event_id, type, subtype, timestamp, direction, tile_x, tile_y, zoom_level, speed, heading, altitude, geofence_id, geohash, offset, sl_queued, sl_sent, ssid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                for (Event event : events) {
                    // A fresh random event_id per row means inserting the same event twice yields
                    // two distinct rows.
                    stmt.bindString(1, UUID.randomUUID().toString());
                    stmt.bindString(2, event.getType());
                    stmt.bindString(3, event.getSubtype());
                    stmt.bindLong(4, event.getTimestamp());
                    stmt.bindLong(14, event.getOffset());

                    // Only the fields of the matched event type are bound; positions left unbound
                    // insert as NULL, so an ActivityEvent row has NULL tile, speed and ssid
                    // columns.
                    if (event instanceof GeofenceEvent) {
                        GeofenceEvent agef = (GeofenceEvent) event;
                        stmt.bindString(5, agef.getDirection());
                        stmt.bindString(12, agef.getGeofence_id());
                        stmt.bindString(13, agef.getGeohash());
                        stmt.bindDouble(9, agef.getSpeed());
                        stmt.bindDouble(10, agef.getHeading());
                        stmt.bindDouble(11, agef.getAltitude());
                    } else if (event instanceof GeotileEvent) {
                        GeotileEvent agtf = (GeotileEvent) event;
                        stmt.bindString(5, agtf.getDirection());
                        stmt.bindLong(6, agtf.getTileX());
                        stmt.bindLong(7, agtf.getTileY());
                        stmt.bindDouble(8, agtf.getZoomLevel());
                        stmt.bindDouble(9, agtf.getSpeed());
                        stmt.bindDouble(10, agtf.getHeading());
                        stmt.bindDouble(11, agtf.getAltitude());
                    } else if (event instanceof ConnectivityEvent) {
                        ConnectivityEvent acef = (ConnectivityEvent) event;
                        stmt.bindString(5, acef.getDirection());
                        stmt.bindString(17, acef.getSsid());
                    } else if (event instanceof ActivityEvent) {
                        ActivityEvent aaef = (ActivityEvent) event;
                        stmt.bindString(5, aaef.getDirection());
                    }

                    // Mark the events as unqueued and unsent currently
                    stmt.bindDouble(15, 0);
                    stmt.bindDouble(16, 0);
                    stmt.executeInsert();
                    // Clearing is required because the statement is reused: without it a
                    // geofence_id or ssid from one event would carry into the next event's row.
                    stmt.clearBindings();
                }
                // This only marks the batch for commit; endTransaction in the finally block
                // commits it. If an exception comes before this line, endTransaction rolls back
                // the whole batch.
                database.setTransactionSuccessful();
                // Counted inside the still-open transaction, so the count already includes this
                // batch.
                numEntries = DatabaseUtils.queryNumEntries(database, "event_generic_table");
            }
        } catch(IllegalStateException exception) {
        } catch(SQLException exception) {
        } catch(Exception exception) {
        } finally {
            try {
                // Runs on success and failure alike, ending the transaction and closing the
                // connection opened above.
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception exception) {
            }
        }

        return numEntries;
    }

    public int deleteEventsBefore(long timestamp) {

        int nDeleted = 0;

        try {
            openWritable();
            if (database.isOpen()) {
                database.beginTransaction();

                // Strictly before: with timestamp 1000, a row at 999 is deleted and a row at 1000
                // is kept.
                String query = "timestamp < " + timestamp;
                nDeleted = database.delete("event_generic_table", query, null);

                database.setTransactionSuccessful();
            }
        } catch(IllegalStateException exception) {
        } catch(SQLException exception) {
        } catch(Exception exception) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception exception) {
            }
        }

        return nDeleted;
    }

    public long countUnsent() {

        long numEntries = 0;

        // Counts only rows whose flags are both still 0, meaning neither queued nor sent.
        String query = "select count(*) from event_generic_table where sl_queued = 0 AND sl_sent = 0";

        try {
            openReadable();
            if (database.isOpen()) {
                numEntries = DatabaseUtils.longForQuery(database, query, null);
            }
        } catch(IllegalStateException exception) {
        } catch(SQLException exception) {
        } catch(Exception exception) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception exception) {
            }
        }

        return numEntries;
    }

    public List<ConnectivityEvent> getConnectivityEvents(long start, long end) {

        ArrayList<ConnectivityEvent> connectivityEvents = new ArrayList<>();

        try {
            openReadable();
            if (database.isOpen()) {
                // BETWEEN includes both ends. A LIKE with no wildcard matches the whole value
                // without regard to ASCII case, so rows with subtype "gps" are left out.
                String selection = "type LIKE ? AND subtype NOT LIKE ? AND timestamp BETWEEN " + start + " AND " + end;
                String[] selectionArgs = { "connectivity", "gps" };

                String sortOrder = "timestamp ASC";

                Cursor cursor = database.query("event_generic_table", columns, selection, selectionArgs, null, null, sortOrder);
                // On an empty result the cursor is already past the last row, so the loop is
                // skipped and an empty list is returned.
                cursor.moveToFirst();

                while (!(cursor.isAfterLast())) {
                    // Arguments come from the column indexes type, subtype, direction, ssid,
                    // timestamp and offset, in that order.
                    connectivityEvents.add(new ConnectivityEvent(cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getString(17), cursor.getLong(4), cursor.getLong(14)));
                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch(IllegalStateException exception) {
        } catch(SQLException exception) {
        } catch(Exception exception) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception exception) {
            }
        }

        return connectivityEvents;
    }

    public ActivityEvent getLatestActivity(long end) {

        ActivityEvent ae = null;

        // Uses the connection as it currently is; neither opens nor closes it
        try {
            // Precondition: the caller must have opened the connection. If the field is null or
            // closed, the method returns null.
            if (database.isOpen()) {
                // Takes the newest non-stationary activity strictly before end: with walking at
                // 100, stationary at 200 and end 250, the walking row at 100 is returned.
                String selection = "timestamp < ? AND type LIKE ? AND subtype NOT LIKE ?";
                String[] selectionArgs = { Long.toString(end), "activity", "stationary" };
                String order = "timestamp DESC";
                String limit = "1";

                Cursor cursor = database.query("event_generic_table", columns, selection, selectionArgs, null, null, order, limit);

                if (cursor.moveToFirst()) {
                    ae = new ActivityEvent(cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getLong(4), cursor.getLong(14));
                }

                cursor.close();
            }
        } catch(Exception exception) {
        }

        return ae;
    }

    public List<ActivityEvent> getActivityEvents(long start, long end) {

        ArrayList<ActivityEvent> activityEvents = new ArrayList<>();

        try {
            openReadable();
            if (database.isOpen()) {
                // Unlike getLatestActivity, this keeps every activity subtype, stationary
                // included, and returns the rows oldest first.
                String selection = "type LIKE ? AND timestamp BETWEEN " + start + " AND " + end;
                String[] selectionArgs = { "activity" };
                String sortOrder = "timestamp ASC";

                Cursor cursor = database.query("event_generic_table", columns, selection, selectionArgs, null, null, sortOrder);
                cursor.moveToFirst();

                while (!(cursor.isAfterLast())) {
                    activityEvents.add(new ActivityEvent(cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getLong(4), cursor.getLong(14)));
                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch(IllegalStateException exception) {
        } catch(SQLException exception) {
        } catch(Exception exception) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception exception) {
            }
        }

        return activityEvents;
    }
}
