/*
 * Stores device location fixes in an encrypted SQLCipher table and reads them back as
 * ContainerLocation objects carrying cluster labels and point status. insertLocations,
 * getUnseenLocations and markPointsAsNoise open a writable connection with the shared key and work
 * inside one transaction. Their finally block ends that transaction and closes the connection, and
 * loadLocationsSince opens and closes a readable connection the same way. getLocationsBetween and
 * getLatestLocationBetween use whatever connection the database field already holds, so their
 * caller must open it first and close it afterwards. The insert, query and update methods catch
 * every exception and then return an empty list, zero or null.
 */
package analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import app.geo.projection.GeoProjection;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster.ClusterType;
import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.norrilor.serendipity.internal.dbscan.apache.Point.PointStatus;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;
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

public class LocationDatabase extends SQLiteOpenHelper {

    /**
     * Order matters: the cursor reads by position, so index 1 is location_id, 9 is cluster_label,
     * 19 is provider and 21 is offset; reordering this array silently shifts every
     * ContainerLocation field.
     */
    public static final String[] columns = { "_id", "location_id", "alert_time", "epoch_time", "elapsed_nanos",
            "latitude", "longitude", "y_latitude", "x_longitude", "cluster_label", "cluster_type", "point_status",
            "altitude", "speed", "bearing", "horizontal_accuracy", "vertical_accuracy", "speed_accuracy",
            "bearing_accuracy", "provider", "seen", "offset" };

    /**
     * Static so later instances in the same process reuse the key instead of calling
     * AesCbcWithIntegrity again; it starts null until the first constructor runs.
     */
    public static String databaseKey;

    public final String key;
    public final String logTag = "p";
    /**
     * Holds the current connection and is replaced by every
     * openReadableDatabase/openWritableDatabase call; methods that do not open it rely on a
     * previous open and are affected by any other method's close().
     */
    public SQLiteDatabase database;

    public LocationDatabase(Context context){
        super(context, "location_cvc.db", null, 1);
        // The key is derived once per process and shared by all instances
        String storedKey = databaseKey;
        if (storedKey == null) {
            key = AesCbcWithIntegrity.c(context).first;
            databaseKey = key;
        } else {
            key = storedKey;
        }
        context.getDatabasePath("location_cvc.db").getPath();
    }

    /**
     * Closes only the connection in the database field and does not call the helper's own close.
     */
    @Override
    public void close() {
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table location_cvc_table(_id integer primary key autoincrement, location_id text not null, "
                + "alert_time integer default 0, epoch_time integer default 0, elapsed_nanos integer default 0, "
                + "latitude real not null, longitude real not null, y_latitude real not null, x_longitude real not null, "
                + "cluster_label text not null, cluster_type text not null, point_status text not null, "
                + "altitude real not null, speed real not null, bearing real not null, horizontal_accuracy real not null, "
                + "vertical_accuracy real not null, speed_accuracy real not null, bearing_accuracy real not null, "
                + "provider text not null, seen integer default 0, offset integer default 0);");
    }

    /**
     * Any version change discards every stored location and recreates an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS location_cvc_table");
        onCreate(sqLiteDatabase);
    }

    /**
     * Inserts all fixes in one transaction and returns the number of rows still marked unseen in
     * the whole table, not just this batch; it returns 0 if anything fails. For an empty list
     * nothing is inserted and the current unseen count is returned.
     */
    public long insertLocations(List<Location> locations, long alertTime, long offset) {
        System.nanoTime();
        long result = 0L;
        SQLiteStatement statement = null;
        GeoProjection projection = new GeoProjection();
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                statement = database.compileStatement("insert into location_cvc_table (location_id, alert_time, epoch_time," +
                        " elapsed_nanos, latitude, longitude, y_latitude, x_longitude, cluster_label, cluster_type, point_status, altitude," +
                        " speed, bearing, horizontal_accuracy, vertical_accuracy, speed_accuracy, bearing_accuracy, provider, seen, offset)" +
                        " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                // One compiled statement is reused for every fix; clearBindings after each insert
                // resets its parameters before the next row binds.
                for (Location location : locations) {
                    // location_id and cluster_label each get a fresh random UUID, so every new
                    // point starts as its own cluster with type and status UNKNOWN until
                    // clustering updates it.
                    statement.bindString(1, UUID.randomUUID().toString());
                    statement.bindLong(2, alertTime);
                    statement.bindLong(3, location.getTime());
                    statement.bindLong(4, location.getElapsedRealtimeNanos());
                    statement.bindDouble(5, location.getLatitude());
                    statement.bindDouble(6, location.getLongitude());
                    // The projected y/x values from GeoProjection are stored next to the raw
                    // degrees, so later readers get both without projecting again.
                    statement.bindDouble(7, projection.latToY(location.getLatitude()));
                    statement.bindDouble(8, projection.lonToX(location.getLongitude()));
                    statement.bindString(9, UUID.randomUUID().toString());
                    statement.bindString(10, ClusterType.UNKNOWN.name());
                    statement.bindString(11, PointStatus.UNKNOWN.name());
                    statement.bindDouble(12, location.getAltitude());
                    statement.bindDouble(13, location.getSpeed());
                    statement.bindDouble(14, location.getBearing());
                    statement.bindDouble(15, location.getAccuracy());
                    // These three accuracy getters exist only from API 26 (O); older devices store
                    // 0.0 in their place.
                    statement.bindDouble(16, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getVerticalAccuracyMeters() : 0.0);
                    statement.bindDouble(17, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getSpeedAccuracyMetersPerSecond() : 0.0);
                    statement.bindDouble(18, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? location.getBearingAccuracyDegrees() : 0.0);
                    statement.bindString(19, location.getProvider());
                    statement.bindLong(20, 0);
                    statement.bindLong(21, offset);
                    statement.executeInsert();
                    statement.clearBindings();
                }
                // Without this call, endTransaction in the finally block rolls back every insert
                // of the batch, so an exception partway leaves the table unchanged.
                database.setTransactionSuccessful();
                // Counted inside the open transaction, so the just-inserted rows are included.
                result = DatabaseUtils.longForQuery(database, "select count(*) from location_cvc_table where seen = 0", null);
            }
        }catch (IllegalStateException e) {
        }catch (SQLException e) {
        }catch (Exception error) {
        }finally { // database close
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception exception) {
            }
        }
        return result;
    }

    /**
     * Returns up to limit rows with epoch_time at or after horizon, oldest first; for example,
     * horizon 1000 and limit 50 yields the 50 earliest fixes from time 1000 onward. A negative
     * limit means no upper bound in SQLite.
     */
    public List<ContainerLocation> loadLocationsSince(long horizon, int limit) {
        System.nanoTime();
        Cursor cursor = null;
        List<ContainerLocation> result = new ArrayList<>();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                cursor = database.query("location_cvc_table", columns, "epoch_time >= ?", new String[] { Long.toString(horizon) }, null, null, "epoch_time ASC", String.valueOf(limit));
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // ClusterType.valueOf and PointStatus.valueOf throw on an unrecognised stored
                    // name; the catch below then returns the rows read so far.
                    result.add(new ContainerLocation(cursor.getString(1), cursor.getLong(2), cursor.getString(19), cursor.getLong(3), cursor.getLong(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8), cursor.getString(9), ClusterType.valueOf(cursor.getString(10)), PointStatus.valueOf(cursor.getString(11)), cursor.getDouble(12), cursor.getFloat(13), cursor.getFloat(14), cursor.getFloat(15), cursor.getFloat(16), cursor.getFloat(17), cursor.getFloat(18), cursor.getLong(21)));
                }
                cursor.close();
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Returns non-noise fixes whose epoch_time lies in the inclusive range horizon..endTime,
     * oldest first; with no open connection the failure is caught and an empty list returns.
     */
    public List<ContainerLocation> getLocationsBetween(long horizon, long endTime) {
        System.nanoTime();
        Cursor cursor = null;
        List<ContainerLocation> result = new ArrayList<>();
        try {
            // Uses the already opened database; the caller opens and closes it
            if (database.isOpen()) {
                // NOT LIKE with the plain NOISE name and no wildcards excludes rows whose status
                // equals NOISE, ignoring ASCII case.
                cursor = database.query("location_cvc_table", columns, "epoch_time BETWEEN ? AND ? AND point_status NOT LIKE ?", new String[] { Long.toString(horizon), Long.toString(endTime), PointStatus.NOISE.name() }, null, null, "epoch_time ASC");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    result.add(new ContainerLocation(cursor.getString(1), cursor.getLong(2), cursor.getString(19), cursor.getLong(3), cursor.getLong(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8), cursor.getString(9), ClusterType.valueOf(cursor.getString(10)), PointStatus.valueOf(cursor.getString(11)), cursor.getDouble(12), cursor.getFloat(13), cursor.getFloat(14), cursor.getFloat(15), cursor.getFloat(16), cursor.getFloat(17), cursor.getFloat(18), cursor.getLong(21)));
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Reads every unseen row oldest first and, when mark is true, flags all of them as seen in the
     * same transaction; if reading or updating fails, the transaction is not marked successful, so
     * no row is flagged seen though a partial list may still be returned.
     */
    public List<ContainerLocation> getUnseenLocations(boolean mark) {
        System.nanoTime();
        Cursor cursor = null;
        List<ContainerLocation> result = new ArrayList<>();
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                cursor = database.query("location_cvc_table", columns, "seen = 0", null, null, null, "epoch_time ASC");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    result.add(new ContainerLocation(cursor.getString(1), cursor.getLong(2), cursor.getString(19), cursor.getLong(3), cursor.getLong(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8), cursor.getString(9), ClusterType.valueOf(cursor.getString(10)), PointStatus.valueOf(cursor.getString(11)), cursor.getDouble(12), cursor.getFloat(13), cursor.getFloat(14), cursor.getFloat(15), cursor.getFloat(16), cursor.getFloat(17), cursor.getFloat(18), cursor.getLong(21)));
                }
                cursor.close();
                if (mark) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("seen", 1);
                    // Uses the same condition as the query inside one transaction, so the rows
                    // marked are the rows just returned.
                    database.update("location_cvc_table", contentValues, "seen = 0", null);
                }
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally  {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Sets point_status to NOISE for the stored rows whose location_id matches each point's
     * getLocationId and returns how many rows changed, or 0 on failure.
     */
    public int markPointsAsNoise(List<Point> points) {
        System.nanoTime();
        int result = 0;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                int numIds = points.size();
                // Builds one placeholder per id; for three points the clause becomes location_id
                // IN (?,?,?) with whereArgs holding the three ids in list order.
                String whereClause = "location_id IN (" + TextUtils.join(",", Collections.nCopies(numIds, "?")) + ")";
                String[] whereArgs = new String[numIds];
                for (int i = 0; i < numIds; i++) {
                    whereArgs[i] = points.get(i).getLocationId();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("point_status", PointStatus.NOISE.name());
                result = database.update("location_cvc_table", contentValues, whereClause, whereArgs);
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Both open methods pass the shared key to SQLCipher and overwrite the database field with the
     * new connection.
     */
    public void openReadableDatabase() {
        database = getReadableDatabase(key);
    }

    public void openWritableDatabase() {
        database = getWritableDatabase(key);
    }

    /**
     * Needs an already open connection like getLocationsBetween; it returns the single newest
     * non-noise fix in the inclusive range, or null if none matches or the query fails.
     */
    public ContainerLocation getLatestLocationBetween(long horizon, long endTime) {
        System.nanoTime();
        Cursor cursor = null;
        ContainerLocation result = null;
        try {
            if (database.isOpen()) {
                // Descending order with limit "1" picks the newest row; for fixes at 100, 200 and
                // 300 with range 0..250, the one at 200 is returned.
                cursor = database.query("location_cvc_table", columns, "epoch_time BETWEEN ? AND ? AND point_status NOT LIKE ?", new String[] { Long.toString(horizon), Long.toString(endTime), PointStatus.NOISE.name() }, null, null, "epoch_time DESC", "1");
                if (cursor.moveToFirst()) {
                    result = new ContainerLocation(cursor.getString(1), cursor.getLong(2), cursor.getString(19), cursor.getLong(3), cursor.getLong(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8), cursor.getString(9), ClusterType.valueOf(cursor.getString(10)), PointStatus.valueOf(cursor.getString(11)), cursor.getDouble(12), cursor.getFloat(13), cursor.getFloat(14), cursor.getFloat(15), cursor.getFloat(16), cursor.getFloat(17), cursor.getFloat(18), cursor.getLong(21));
                }
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
