/*
 * Stores point-of-interest records (id, geohash, last-used time) in an encrypted SQLCipher table.
 * It offers bulk insert, lookup by id, last-used touching, counting and expiry. Each public
 * operation calls openDatabase, does its work, and closes the connection in its finally block, so
 * no connection stays open between calls. Inserts and deletes run inside a transaction. Any
 * exception is caught, and the method then returns its starting value: false, 0 or an empty map.
 */
package analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class PoiDatabase extends SQLiteOpenHelper {
    public final String tag = PoiDatabase.class.getSimpleName();

    public SQLiteDatabase database;
    /**
     * Readers access these by index, where 1 is poi_id, 2 is geohash and 3 is last_used, so
     * reordering this array changes what every cursor loop reads.
     */
    public final static String[] columns = {
            "_id",
            "poi_id",
            "geohash",
            "last_used"
    };
    // The encryption password is cached and shared by all instances.
    public static String key = null;
    public final String password;

    public PoiDatabase(Context context) {
        super(context, "pois.db", null, 1);
        if (key == null) {
            password = AesCbcWithIntegrity.c(context).first;
            key = password;
        } else {
            password = key;
        }
        context.getDatabasePath("pois.db").getPath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // poi_id is not unique, so the same id can be stored twice. The map-building readers then
        // keep whichever row the cursor returns last.
        db.execSQL("create table pois_table(_id integer primary key autoincrement, poi_id text not null, geohash text not null, last_used integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version bump discards every stored row and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS pois_table");
        onCreate(db);
    }

    public boolean clearAll() {
        try {
            // true is returned only when the database opened and the unconditional delete ran; any
            // failure falls through to false.
            openDatabase();
            if (database.isOpen()) {
                database.delete("pois_table", null, null);
                return true;
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception ex) {}
        }

        return false;
    }

    /**
     * ttl is compared directly with last_used, so it is an absolute cutoff time, not a duration.
     * For example, ttl 1000 deletes a row with 999 but keeps one with 1000, and rows still at the
     * default 0 go for any positive cutoff.
     */
    public int deleteOlderThan(long ttl) {
        int deleted = 0;
        System.nanoTime();
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                String condition = "last_used < " + ttl;
                deleted = database.delete("pois_table", condition, null);
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    // endTransaction commits only if setTransactionSuccessful was reached and
                    // otherwise rolls back, and it must run before the connection is closed.
                    database.endTransaction();
                    close();
                }
            } catch (Exception ex) {}
        }
        return deleted;
    }

    /**
     * The return value is the table's total row count after the insert, not a row id. For example,
     * 3 existing rows plus 2 inserted gives 5, and a failure gives 0.
     */
    public long insertAll(List<ContainerPOI> containerPOIs) {
        long newRowId = 0L;
        System.nanoTime();
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                String query = "insert into pois_table (poi_id, geohash, last_used) values (?, ?, ?)";
                SQLiteStatement statement = database.compileStatement(query);
                for (ContainerPOI poi : containerPOIs) {
                    statement.bindString(1, poi.getPoiId());
                    statement.bindString(2, poi.getGeohash());
                    // The value is bound as a double; the INTEGER column affinity stores
                    // whole-number reals as integers.
                    statement.bindDouble(3, poi.getLastUsed());
                    statement.executeInsert();
                    // Clearing the bindings lets the one compiled statement be reused cleanly for
                    // the next row.
                    statement.clearBindings();
                }
                database.setTransactionSuccessful();
                // The count is taken before endTransaction on the same connection, so it already
                // includes the rows just inserted.
                newRowId = DatabaseUtils.queryNumEntries(database, "pois_table");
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
            } catch (Exception ex) {}
        }
        return newRowId;
    }

    public long count() {
        long count = 0L;
        System.nanoTime();
        try {
            openDatabase();
            if (database.isOpen()) {
                count = DatabaseUtils.queryNumEntries(database, "pois_table");
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception ex) {}
        }
        return count;
    }

    /**
     * The first map holds poi_id to geohash and the second holds poi_id to last_used, both filled
     * from the same rows.
     */
    public Pair<Map<String, String>, Map<String, Long>> getAllPoiEntries() {
        System.nanoTime();
        HashMap<String, String> poIsWithGeohash = new HashMap<>();
        HashMap<String, Long> poIsWithLastUsed = new HashMap<>();
        try {
            openDatabase();
            if (database.isOpen()) {
                Cursor cursor = database.query(
                        "pois_table", columns, null, null, null, null, null);
                // On an empty table, moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and both maps come back empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String poiId = cursor.getString(1);
                    poIsWithGeohash.put(poiId, cursor.getString(2));
                    poIsWithLastUsed.put(poiId, cursor.getLong(3));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception e) { }
        }
        return new Pair<>(poIsWithGeohash, poIsWithLastUsed);
    }

    public Map<String, String> getAllGeohashes() {
        HashMap<String, String> poIsWithGeohash = new HashMap<>();
        System.nanoTime();
        try {
            openDatabase();
            if (database.isOpen()) {
                Cursor cursor = database.query(
                        "pois_table", columns, null, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A later row with a repeated poi_id replaces the earlier geohash.
                    poIsWithGeohash.put(cursor.getString(1), cursor.getString(2));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception e) { }
        }
        return poIsWithGeohash;
    }

    public final Map<String, ContainerPOI> getPoisByIds(String[] poiIds) {
        HashMap<String, ContainerPOI> poIsWithGeohash = new HashMap<>();
        System.nanoTime();
        try {
            openDatabase();
            if (database.isOpen()) {
                // One placeholder is made per id, for example three ids give "?,?,?". The ids are
                // then passed as selection arguments instead of being placed in the SQL text.
                String ids = TextUtils.join(",", Collections.nCopies(poiIds.length, "?"));
                String selection = "poi_id IN (" + ids + ")";
                Cursor cursor = database.query(
                        "pois_table", columns, selection, poiIds, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String poiId = cursor.getString(1);
                    String geoHash = cursor.getString(2);
                    long lastUsed = cursor.getLong(3);
                    poIsWithGeohash.put(poiId,
                            new ContainerPOI(poiId, geoHash, lastUsed));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception ex) {}
        }
        return poIsWithGeohash;
    }

    public final int updateLastUsed(String[] poiIds) {
        System.nanoTime();
        int updateCount = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                String ids = TextUtils.join(",", Collections.nCopies(poiIds.length, "?"));
                String whereClause = "poi_id IN (" + ids + ")";
                ContentValues cv = new ContentValues();
                // Every matched row gets the same current epoch-millisecond time. A cutoff passed
                // to deleteOlderThan is compared against this value.
                cv.put("last_used", System.currentTimeMillis());
                // The count covers every matching row, so an id stored twice counts twice.
                updateCount = database.update("pois_table", cv, whereClause, poiIds);
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception ex) {}
        }
        return updateCount;
    }

    @Override
    public void close() {
        // Only the connection held in the field is closed, so openDatabase must have run first.
        database.close();
    }

    public void openDatabase() {
        // Opening with the cached password creates or upgrades the file through onCreate or
        // onUpgrade when needed, and replaces the shared field each time.
        database = getWritableDatabase(this.password);
    }
}
