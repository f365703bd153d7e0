/*
 * Reads stored consumption events whose start falls in a requested window and turns them into time
 * ranges in seconds, keeping only those with a positive length under one day. The constructor
 * shares one key across all instances in the process, and getConsumptionEvents opens the encrypted
 * database, queries it, and closes it before returning. Failures are swallowed, so the caller gets
 * whatever ranges were built before the error.
 */
package analytics.storage;

import android.content.Context;
import android.database.Cursor;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.woo.generation.TimeRange;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ConsumptionEventStore
        extends SQLiteOpenHelper {
    public SQLiteDatabase database;
    public final String tag;
    public final String key;
    /**
     * Set by the first constructor call in the process and reused by every later instance.
     */
    public static String sharedKey;
    
    public static final String[] columns = new String[]{"_id", "event_id", "request_id", "start", "end", "item_type", "amount", "duration", "action", "event_type", "metadata", "in_opp", "activities", "locations", "engageability", "accepted_media", "contextualised", "client_consumed", "sl_queued", "sl_sent"};

    public ConsumptionEventStore(Context context) {
        super(context, "consumption_event.db", null, 1);
        
        tag = "h";
        if (sharedKey == null) {
            sharedKey = (String) AesCbcWithIntegrity.c(context).first;
        }
        key = sharedKey;
        context.getDatabasePath("consumption_event.db").getPath();
    }

    /**
     * Both bounds are inclusive, in the same millisecond units as the stored columns; results come
     * newest start first.
     */
    public final List<TimeRange> getConsumptionEvents(long start, long end) {
        long nanoTimeStart = System.nanoTime();
        ArrayList<TimeRange> timeRanges = new ArrayList<>();
        // 3,600,000 ms, added to both ends of events older than the cutoff below.
        long offsetThresholdMillis = TimeUnit.HOURS.toMillis(1L);
        // 86,400,000 ms; events this long or longer are dropped, since the check below is strict.
        long thresholdMillis = TimeUnit.DAYS.toMillis(1L);
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                long maxTime = 1603624810000L;
                String selection = "start" + " BETWEEN " + start + " AND " + end;
                Cursor cursor = database.query("consumption_event_table", columns, selection, null, null, null, "start DESC");
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Only start (index 3) and end (index 4) of the fetched columns are used.
                    long startMillis = cursor.getLong(3);
                    long endMillis = cursor.getLong(4);
                    // events stored before this timestamp are shifted forward by one hour
                    if (startMillis < maxTime) {
                        startMillis += offsetThresholdMillis;
                        endMillis += offsetThresholdMillis;
                    }
                    // Drops zero-length and reversed events as well as those of a day or more.
                    if (endMillis > startMillis && endMillis - startMillis < thresholdMillis) {
                        // Milliseconds become fractional seconds: 1,000,500 to 1,090,000 ms gives
                        // 1000.5 to 1090.0.
                        TimeRange timeRange = new TimeRange(startMillis / 1000.0d, endMillis / 1000.0d);
                        timeRanges.add(timeRange);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            // always release the database, ignoring errors while closing
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception e) {
            }
        }
        return timeRanges;
    }

    public void openWritableDatabase() {
        database = getWritableDatabase(key);
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL("create table consumption_event_table(_id integer primary key autoincrement, event_id text not null, request_id text not null, start integer default 0, end integer default 0, item_type text not null, amount real not null, duration integer default 0, action integer default 0, event_type text not null, metadata text not null, in_opp integer default 0, activities text not null, locations text not null, engageability text not null, accepted_media text not null, contextualised integer default 0, client_consumed integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int n, int n2) {
        // Raising the version discards all stored events.
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS consumption_event_table");
        onCreate(sQLiteDatabase);
    }
    
}
