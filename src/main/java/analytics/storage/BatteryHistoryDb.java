package analytics.storage;

import android.content.Context;
import android.database.Cursor;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Encrypted history of battery readings. insert and getDeviceEvents open and close the database
 * themselves; getBatteryLevelAt works on a database opened with openOrCreateDatabase.
 */
public class BatteryHistoryDb extends SQLiteOpenHelper {

    public static final String[] COLUMNS = {"_id", "battery_health", "battery_status", "battery_voltage", "battery_percentage", "battery_temperature", "timestamp", "offset"};

    public static String sharedKey;
    public final String key;
    public SQLiteDatabase database;

    public BatteryHistoryDb(Context context) {
        super(context, "battery_history.db", null, 1);
        if (sharedKey == null) {
            sharedKey = AesCbcWithIntegrity.c(context).first;
        }
        key = sharedKey;
    }

    public void insert(ContainerDeviceEvent event) {
        try {
            openOrCreateDatabase();
            if (database.isOpen()) {
                SQLiteStatement statement = database.compileStatement("insert into battery_history_table (battery_health, battery_status, battery_voltage, battery_percentage, battery_temperature, timestamp, offset) values (?, ?, ?, ?, ?, ?, ?)");
                statement.bindLong(1, event.getBatteryHealth());
                statement.bindLong(2, event.getBatteryStatus());
                statement.bindLong(3, event.getBatteryVoltage());
                statement.bindLong(4, event.getBatteryPercentage());
                statement.bindDouble(5, event.getBatteryTemperature());
                statement.bindLong(6, event.getTimestamp());
                statement.bindLong(7, event.getOffset());
                statement.executeInsert();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Readings taken between start and end inclusive, oldest first; empty on any failure.
     */
    public List<ContainerDeviceEvent> getDeviceEvents(long start, long end) {
        List<ContainerDeviceEvent> events = new ArrayList<>();
        try {
            openOrCreateDatabase();
            if (database.isOpen()) {
                Cursor cursor = database.query("battery_history_table", COLUMNS, "timestamp BETWEEN ? AND ?",
                        new String[]{Long.toString(start), Long.toString(end)}, null, null, "timestamp ASC");
                while (cursor.moveToNext()) {
                    events.add(new ContainerDeviceEvent(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
                            cursor.getInt(4), cursor.getDouble(5), cursor.getLong(6), cursor.getLong(7)));
                }
                cursor.close();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception e) {
            }
        }
        return events;
    }

    /**
     * The battery level of the last reading at or before the time, or -1 when there is none.
     */
    public int getBatteryLevelAt(long timestamp) {
        int level = -1;
        Cursor cursor = database.query("battery_history_table", COLUMNS, "timestamp <= ?",
                new String[]{Long.toString(timestamp)}, null, null, "timestamp DESC", "1");
        if (cursor.moveToFirst()) {
            level = cursor.getInt(4);
        }
        cursor.close();
        return level;
    }

    public void openOrCreateDatabase() {
        database = getWritableDatabase(key);
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table battery_history_table(_id integer primary key autoincrement, battery_health integer default 0, battery_status integer default 0, battery_voltage integer default 0, battery_percentage integer default 0, battery_temperature real default 0, timestamp integer default 0, offset integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS battery_history_table");
        onCreate(db);
    }
}
