/*
 * Keeps a local encrypted SQLCipher table of points of interest, each tied to a set id and a tile
 * id and stamped with a last-used time, and answers lookups by tile, by set, or by both. Each
 * public method opens the shared database handle itself, runs one insert, query or delete, and
 * closes the handle again in its finally block, so no connection stays open between calls. Writes
 * run inside a transaction, so a failure partway through rolls back the whole batch. Exceptions
 * are swallowed, and each method returns its starting value or whatever it had gathered before the
 * failure.
 */
package analytics.storage;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class ClientPoiStore
        extends SQLiteOpenHelper {
    /**
     * Each public method assigns this field on entry and closes it on exit, so calls on one
     * instance rely on running one at a time.
     */
    public SQLiteDatabase database;
    public final String tag;
    public final String key;
    /**
     * Set by the first constructor call in the process and reused by every later instance, so all
     * instances open the database with the same key.
     */
    public static String sharedKey;
    
    /**
     * Cursor reads below use positions in this array (1 poi_id, 2 set_id, 3 poi_name, 4 and 5
     * coordinates, 6 geohash, 7 tile_id, 8 last_used), so reordering it changes what every loader
     * reads.
     */
    public static final String[] columns = new String[]{"_id", "poi_id", "set_id", "poi_name", "poi_latitude", "poi_longitude", "geohash", "tile_id", "last_used"};
    
    public ClientPoiStore(Context context) {
        super(context, "client_pois.db", null, 1);
        
        tag = "e";
        if (sharedKey == null) {
            sharedKey = (String) AesCbcWithIntegrity.c(context).first;
        }
        key = sharedKey;
        context.getDatabasePath("client_pois.db").getPath();
    }
    
    /**
     * Returns the total row count of the table after the batch, not the number inserted: with 10
     * rows stored and 3 new entries it returns 13. It returns 0 if the database is not open or
     * anything fails.
     */
    public long insertPois(List<ContainerClientPoi> collection) {
        long nanoTimeStart = System.nanoTime();
        long rowCount = 0L;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                SQLiteStatement statement = database.compileStatement("insert into client_pois_table (poi_id, set_id, poi_name, poi_latitude, poi_longitude, geohash, tile_id, last_used) values (?, ?, ?, ?, ?, ?, ?, ?)");
                Iterator<ContainerClientPoi> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    ContainerClientPoi entry = iterator.next();
                    statement.bindString(1, entry.getPoiId());
                    statement.bindString(2, entry.getSetId());
                    statement.bindString(3, entry.getName());
                    statement.bindDouble(4, entry.getLatitude());
                    statement.bindDouble(5, entry.getLongitude());
                    statement.bindString(6, entry.getGeohash());
                    statement.bindString(7, entry.getGeotileId());
                    statement.bindDouble(8, entry.getLastUsed());
                    statement.executeInsert();
                    // Clearing the bindings keeps values from one entry from carrying over to the
                    // next insert.
                    statement.clearBindings();
                }
                database.setTransactionSuccessful();
                // Counted before endTransaction, inside the still-open transaction, so the new
                // rows are included.
                rowCount = DatabaseUtils.queryNumEntries(database, "client_pois_table");
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            // always release the database, ignoring errors while closing
            try {
                if (database.isOpen()) {
                    // If setTransactionSuccessful was not reached, ending the transaction here
                    // rolls back every insert of this batch.
                    database.endTransaction();
                    close();
                }
            } catch (Exception e) {
            }
        }
        return rowCount;
    }

    /**
     * Returns every row whose tile id is in the list, in no set order.
     */
    public List<ContainerClientPoi> loadPoisForTiles(List<String> geotileIds) {
        long nanoTimeStart = System.nanoTime();
        ArrayList<ContainerClientPoi> contents = new ArrayList<ContainerClientPoi>();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                int n = geotileIds.size();
                // One placeholder per tile id, for example three ids give "?,?,?" and the
                // selection "tile_id IN (?,?,?)".
                String selectionArgsJoined = TextUtils.join(",", Collections.nCopies(n, "?"));
                String selection = "tile_id IN (" + selectionArgsJoined + ")";
                String[] selectionArgs = geotileIds.toArray(new String[0]);
                Cursor cursor = database.query("client_pois_table", columns, selection, selectionArgs, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Values are passed to the constructor in this order: set_id, poi_id, name,
                    // geohash, latitude, longitude, tile_id, last_used.
                    ContainerClientPoi containerClientPoi = new ContainerClientPoi(cursor.getString(2), cursor.getString(1), cursor.getString(3), cursor.getString(6), cursor.getDouble(4), cursor.getDouble(5), cursor.getString(7), cursor.getLong(8));
                    contents.add(containerClientPoi);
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
        return contents;
    }
    
    /**
     * Same as loadPoisForTiles but also limited to one set; LIKE compares ASCII letters without
     * regard to case, and any % or _ in setId acts as a wildcard.
     */
    public List<ContainerClientPoi> loadPoisForSetAndTiles(String setId, List<String> geotileIds) {
        long nanoTimeStart = System.nanoTime();
        ArrayList<ContainerClientPoi> pois = new ArrayList<ContainerClientPoi>();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                int n = geotileIds.size();
                String selectionArgsJoined = TextUtils.join(",", Collections.nCopies(n, "?"));
                String selection = "set_id LIKE " + "?" + " AND " + "tile_id" + " IN (" + selectionArgsJoined + ")";
                // The set id binds the first placeholder and the tile ids fill the rest: set "s"
                // with tiles [a, b] gives ["s", "a", "b"].
                String[] selectionArgs = new String[n + 1];
                selectionArgs[0] = setId;
                for (int i = 0; i < n; i++) {
                    selectionArgs[i + 1] = geotileIds.get(i);
                }
                Cursor cursor = database.query("client_pois_table", columns, selection, selectionArgs, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ContainerClientPoi containerClientPoi = new ContainerClientPoi(cursor.getString(2), cursor.getString(1), cursor.getString(3), cursor.getString(6), cursor.getDouble(4), cursor.getDouble(5), cursor.getString(7), cursor.getLong(8));
                    pois.add(containerClientPoi);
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
        return pois;
    }

    /**
     * Deletes rows whose last_used is below the given value and returns how many went; rows still
     * at the default of 0 go for any positive timestamp.
     */
    public int deleteOlderThan(long timestamp) {
        long nanoTimeStart = System.nanoTime();
        int deletedRows = 0;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                String where = "last_used < " + timestamp;
                deletedRows = database.delete("client_pois_table", where, null);
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            // always release the database, ignoring errors while closing
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception e) {
            }
        }
        return deletedRows;
    }

    /**
     * Changes the passed-in list in place and returns it: each row of the set removes one
     * occurrence of its tile id. With [t1, t2, t3] and rows holding t1, t1, t3, the result is
     * [t2]. A list that does not support removal ends in a caught exception and comes back
     * unchanged.
     */
    public List<String> removeCachedTileIds(String setId, List<String> uncachedTileIds) {
        long nanoTimeStart = System.nanoTime();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                String selection = "set_id LIKE ?";
                String[] selectionArgs = new String[]{setId};
                Cursor cursor = database.query("client_pois_table", columns, selection, selectionArgs, null, null, null);
                cursor.moveToFirst();
                // Stops as soon as the list is empty, because no further rows can change it.
                while (!cursor.isAfterLast() && uncachedTileIds.size() > 0) {
                    uncachedTileIds.remove(cursor.getString(7));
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
        return uncachedTileIds;
    }
    
    /**
     * Asks for at most one row, so moveToFirst is true exactly when the set has a stored row.
     */
    public boolean hasPoisForSet(String setId) {
        long nanoTimeStart = System.nanoTime();
        boolean found = false;
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                String selection = "set_id LIKE ?";
                String[] selectionArgs = new String[]{setId};
                Cursor cursor = database.query("client_pois_table", columns, selection, selectionArgs, null, null, null, "1");
                found = cursor.moveToFirst();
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
        return found;
    }
    
    public void openReadableDatabase() {
        this.database = getReadableDatabase(this.key);
    }
    
    public void openWritableDatabase() {
        this.database = getWritableDatabase(this.key);
    }
    
    @Override
    public void close() {
        database.close();
    }
    
    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        // Column order here matches the columns array that the cursor reads depend on.
        sQLiteDatabase.execSQL("create table client_pois_table(_id integer primary key autoincrement, poi_id text not null, set_id text not null, poi_name text not null, poi_latitude real not null, poi_longitude real not null, geohash text not null, tile_id text not null, last_used integer default 0);");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int n, int n2) {
        // Raising the version drops every stored point and starts from an empty table.
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS client_pois_table");
        onCreate(sQLiteDatabase);
    }
}
