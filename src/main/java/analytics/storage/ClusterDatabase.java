/*
 * Caches computed clusters in a single encrypted SQLCipher table, storing each cluster's points
 * and tags as Gson JSON text next to its label, type and visit count. Each query and update method
 * opens a connection through openReadableDatabase or openWritableDatabase, which assign the shared
 * database field, does its work, then closes that connection in a finally block, so no connection
 * is held between calls. Writes run inside one transaction that commits only when
 * setTransactionSuccessful is reached. On failure the exception is caught and the method returns
 * whatever result it had so far: zero, an empty or partial list, null or false.
 */
package analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.dbscan.apache.Point;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.network.ApiUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * This database class acts as a local cache for recently calculated clusters.
 */
public class ClusterDatabase extends SQLiteOpenHelper {

    //Fields
    public static String encryptionKey = null;
    /**
     * Copy of the static key used for every open of this instance; the static field is filled by
     * the first constructor call in the process and reused by later instances.
     */
    public final String key;
    public final String logTag = "f";

    //DBinfo - DB and table names
    private static final String DATABASE_NAME = "cluster_cvc.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, discarding every cached
     * cluster.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Derived from the file name, so "cluster_cvc.db" becomes "cluster_cvc_table".
     */
    private static final String DATABASE_TABLE = DATABASE_NAME.replace(".db", "") + "_table";

    //DBinfo - all collumn names
    private static final String LABEL = "cluster_label";
    private static final String POINT_COUNT = "point_count";
    public static final String POINTS = "points";
    public static final String TYPE = "cluster_type";
    private static final String VISITS = "cluster_visit_count";
    private static final String TAGS = "cluster_tags";
    /**
     * Both flags are written as 0 on insert, and no method in this class changes them afterwards.
     */
    private static final String SL_QUEUED = "sl_queued";
    private static final String SL_SENT = "sl_sent";


    /**
     * Readers fetch values by position in this array: 1 label, 3 points JSON, 4 type name, 5 visit
     * count, 6 tags JSON. Reordering it changes what getClustersByType, getHomeCluster and
     * getAllClusters read.
     */
    public static final String[] columns = {
            "_id",
            LABEL,
            POINT_COUNT,
            POINTS,
            TYPE,
            VISITS,
            TAGS,
            SL_QUEUED,
            SL_SENT
    };

    /**
     * Holds the connection from the most recent open call; close() and the finally blocks act on
     * whatever it references at that moment.
     */
    public SQLiteDatabase database;

    public ClusterDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Computed only while the static key is still null, taking the first element of the pair
        // returned by AesCbcWithIntegrity.c.
        if (encryptionKey == null) {
            encryptionKey = (String) AesCbcWithIntegrity.c(context).first;
        }
        this.key = encryptionKey;
    }

    /**
     * Exchanges two labels across all rows and returns the number of rows that had firstLabel.
     * Equal non-blank labels return 0 at once; blank labels skip that shortcut and go on to the
     * updates.
     */
    public int swapClusterLabels(final String firstLabel, final String secondLabel) {
        if (ApiUtils.isNotBlank(firstLabel) && ApiUtils.isNotBlank(secondLabel)) {
            if (firstLabel.equals(secondLabel)) {
                return 0;
            }
        }
        long startDelay = System.nanoTime();
        int updated = 0;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();

                // move the second label to a temporary unique label first
                ContentValues values = new ContentValues();
                // A random UUID serves as the parking label so it does not clash with an existing
                // label in practice.
                String parkedLabel = UUID.randomUUID().toString();
                values.put(LABEL, parkedLabel);
                // Example: two rows labelled A and three labelled B. This call parks the three B
                // rows, the next update turns the two A rows into B and returns 2, and the last
                // update turns the three parked rows into A. Without parking, the renamed A rows
                // could not be told apart from the original B rows.
                updated = database.update(DATABASE_TABLE, values, LABEL + " LIKE ?", new String[]{secondLabel});

                values = new ContentValues();
                values.put(LABEL, secondLabel);
                // Only the rows that had the first label get the second label here. The parked
                // rows then receive the first label, completing the exchange of the two labels.
                updated = database.update(DATABASE_TABLE, values, LABEL + " LIKE ?", new String[]{firstLabel});

                values = new ContentValues();
                values.put(LABEL, firstLabel);
                // This update's count is not kept, so the method returns the second update's count
                // rather than the total number of rows changed.
                database.update(DATABASE_TABLE, values, LABEL + " LIKE ?", new String[]{parkedLabel});

                // Only reaching this call lets endTransaction commit; an exception in any of the
                // three updates rolls all of them back.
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

    /**
     * Appends every cluster in one transaction and returns the table's total row count afterwards,
     * not the number inserted. It returns 0 if anything fails, because the count is read only
     * after the loop.
     */
    public long insertClusters(List<Cluster> clusters) {
        long recordCount = 0;
        long startDelay = System.nanoTime();
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                // One compiled statement is reused for every row, and parameters 1 to 8 follow the
                // order of the column list.
                SQLiteStatement insert = database.compileStatement("insert into "
                        + DATABASE_TABLE
                        + " ("
                        + LABEL
                        + ", "
                        + POINT_COUNT
                        + ", "
                        + POINTS
                        + ", "
                        + TYPE
                        + ", "
                        + VISITS
                        + ", "
                        + TAGS
                        + ", "
                        + SL_QUEUED
                        + ", "
                        + SL_SENT
                        + ") values (?, ?, ?, ?, ?, ?, ?, ?)");
                Gson gson = new Gson();
                // TypeTokens give Gson the generic types Set<Point> and List<String>, which plain
                // class literals would erase.
                final Type jsonPointsType = new TypeToken<Set<Point>>(){}.getType();
                final Type jsonTagsType = new TypeToken<List<String>>(){}.getType();
                for (Cluster clusterChunk : clusters) {
                    insert.bindString(1, clusterChunk.getLabel());
                    // Although the value is bound as a double, the integer affinity of this column
                    // stores whole-number values as integers.
                    insert.bindDouble(2, clusterChunk.getPointsCount());
                    insert.bindString(3, gson.toJson(clusterChunk.getPoints(), jsonPointsType));
                    insert.bindString(4, clusterChunk.getType().name());
                    insert.bindDouble(5, clusterChunk.getVisitCount());
                    insert.bindString(6, gson.toJson(clusterChunk.getTags(), jsonTagsType));
                    insert.bindDouble(7, 0);
                    insert.bindDouble(8, 0);
                    insert.executeInsert();
                    // Clears the bindings so that no value from this cluster carries over to the
                    // next execution.
                    insert.clearBindings();
                }
                database.setTransactionSuccessful();
                // Counted before endTransaction on the same connection, so the rows just inserted
                // in the open transaction are included.
                recordCount = DatabaseUtils.queryNumEntries(database, DATABASE_TABLE);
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
        return recordCount;
    }


    /**
     * Returns clusters whose type name matches, largest point count first. It returns an empty
     * list when none match or the query fails.
     */
    public List<Cluster> getClustersByType(Cluster.ClusterType type){
        long startDelay = System.nanoTime();
        List<Cluster> clusters = new ArrayList<>();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                Cursor cursor = database.query(DATABASE_TABLE, columns, TYPE + " LIKE ?", new String[]{type.name()}, null, null, POINT_COUNT + " DESC");
                Gson gson = new Gson();
                final Type jsonPointsType = new TypeToken<Set<Point>>(){}.getType();
                final Type jsonTagsType = new TypeToken<List<String>>(){}.getType();
                // On an empty cursor, moveToFirst leaves the cursor after the last row, so the
                // loop body never runs.
                cursor.moveToFirst();
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    // The stored point count in column 2 is not read back; only label, points,
                    // type, visits and tags go to the Cluster constructor. An unknown type name
                    // makes valueOf throw, which ends the loop and returns the clusters read so
                    // far.
                    clusters.add(new Cluster(cursor.getString(1), gson.fromJson(cursor.getString(3), jsonPointsType), Cluster.ClusterType.valueOf(cursor.getString(4)), cursor.getInt(5), gson.fromJson(cursor.getString(6), jsonTagsType)));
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
            } catch (Exception e) {
            }
        }
        return clusters;
    }

    /**
     * Sets the visit count on every row whose label matches each map key, all in one transaction.
     * Keys with no matching row change nothing, and an empty map commits an empty transaction.
     */
    public void updateVisitCounts(Map<String, Integer> labelVisitCountMap){
        long startDelay = System.nanoTime();
        try {
            openWritableDatabase();
            if(database.isOpen()) {
                database.beginTransaction();
                for (Map.Entry<String, Integer> labelVisitCount : labelVisitCountMap.entrySet()) {
                    ContentValues values = new ContentValues();
                    values.put(VISITS, labelVisitCount.getValue());
                    // LIKE compares ASCII letters without regard to case and treats % and _ in a
                    // label as wildcards, so one key can update more rows than an exact match
                    // would.
                    database.update(DATABASE_TABLE, values, LABEL + " LIKE ?", new String[]{labelVisitCount.getKey()});
                }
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
    }

    /**
     * Deletes every row without a transaction and returns true only when the delete call
     * completed.
     */
    public boolean clearClusters(){
        boolean success = false;
        try {
            openWritableDatabase();
            if(database.isOpen()) {
                database.delete(DATABASE_TABLE, null, null);
                success = true;
            }
        } catch (IllegalStateException e) {
            success = false;
        } catch (SQLException e) {
            success = false;
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if(database.isOpen()) {
                    close();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Returns the first row whose label matches "home" by LIKE, so case does not matter, or null
     * when there is none or the read fails.
     */
    public Cluster getHomeCluster(){
        long startDelay = System.nanoTime();
        Cluster homeCluster = null;
        try {
            openReadableDatabase();
            if(database.isOpen()) {
                // The last argument limits the result to one row; with no order clause, SQLite
                // decides which matching row comes first.
                Cursor cursor = database.query(DATABASE_TABLE, columns, LABEL + " LIKE ?", new String[]{"home"}, null, null, null, "1");
                Gson gson = new Gson();
                final Type jsonPointsType = new TypeToken<Set<Point>>(){}.getType();
                final Type jsonTagsType = new TypeToken<List<String>>(){}.getType();
                if (cursor.moveToFirst()) {
                    homeCluster = new Cluster(cursor.getString(1), gson.fromJson(cursor.getString(3), jsonPointsType), Cluster.ClusterType.valueOf(cursor.getString(4)), cursor.getInt(5), gson.fromJson(cursor.getString(6), jsonTagsType));
                }
                cursor.close();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if(database.isOpen()) {
                    close();
                }
            } catch (Exception e) {
            }
        }
        return homeCluster;
    }

    /**
     * Rewrites the tags JSON of every row matching each pair's label, with all pairs in one
     * transaction so a failure on any pair leaves every row unchanged.
     */
    public void updateTags(List<Pair<String, List<String>>> labelTags){
        long startDelay = System.nanoTime();
        try {
            openWritableDatabase();
            if(database.isOpen()) {
                database.beginTransaction();

                Gson gson = new Gson();
                final Type jsonTagsType = new TypeToken<List<String>>(){}.getType();
                for (Pair<String, List<String>> labelTagSet : labelTags) {
                    ContentValues values = new ContentValues();
                    values.put(TAGS, gson.toJson(labelTagSet.second, jsonTagsType));
                    database.update(DATABASE_TABLE, values, LABEL + " LIKE ?", new String[]{labelTagSet.first});
                }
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
    }

    /**
     * Works like getClustersByType without the type filter: every row, largest point count first,
     * read by the same column positions.
     */
    public List<Cluster> getAllClusters() {
        long startDelay = System.nanoTime();
        List<Cluster> clusters = new ArrayList<>();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                Cursor cursor = database.query(DATABASE_TABLE, columns, null, null, null, null, POINT_COUNT + " DESC");

                Gson gson = new Gson();
                final Type jsonPointsType = new TypeToken<Set<Point>>(){}.getType();
                final Type jsonTagsType = new TypeToken<List<String>>(){}.getType();
                cursor.moveToFirst();
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    clusters.add(new Cluster(cursor.getString(1), gson.fromJson(cursor.getString(3), jsonPointsType), Cluster.ClusterType.valueOf(cursor.getString(4)), cursor.getInt(5), gson.fromJson(cursor.getString(6), jsonTagsType)));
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
            } catch (Exception e) {
            }
        }
        return clusters;
    }

    /**
     * Close database connection
     */
    @Override
    public void close() {
        // Closes only the connection held in the database field, so it must follow an open call;
        // each query and update method calls it from its finally block.
        database.close();
    }

    /**
     * Returns the row count, or 0 both for an empty table and for a failed read.
     */
    public long getClusterCount() {
        long recordCount = 0;
        long startDelay = System.nanoTime();
        try {
            openReadableDatabase();
            if(database.isOpen()) {
                recordCount = DatabaseUtils.queryNumEntries(database, DATABASE_TABLE);
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if(database.isOpen()) {
                    close();
                }
            } catch (Exception e) {
            }
        }
        return recordCount;
    }

    /**
     * Both open methods pass the same key and replace the shared field; each caller closes the
     * connection again when done.
     */
    public void openReadableDatabase() {
        database = this.getReadableDatabase(key);
    }

    public void openWritableDatabase() {
        database = this.getWritableDatabase(key);
    }

    //Create a new database table
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        String createQuery = "create table " + DATABASE_TABLE + "(" //
                + "_id" + " integer primary key autoincrement, " //
                + LABEL + " text not null, " //
                + POINT_COUNT + " integer default 0, " //
                + POINTS + " text not null, " //
                + TYPE + " text not null, " //
                + VISITS + " integer default 0, " //
                + TAGS + " text not null, " //
                + SL_QUEUED + " integer default 0, " //
                + SL_SENT + " integer default 0);";

        // Runs when the database file is first created, and again from onUpgrade after the drop.
        // Points and tags are stored as JSON text, and both flag columns default to 0.
        db.execSQL(createQuery);
    }

    /**
     * Any version change drops the table and rebuilds it empty; no rows are migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // clear all data
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        // recreate the tables
        onCreate(db);
    }
}
