package analytics.storage;

import android.content.Context;
import android.database.Cursor;

import com.norrilor.serendipity.internal.lifecycle.cluster.VisitedCluster;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Encrypted database that stores the visited clusters.
 */

public class VisitedClusterDatabase extends SQLiteOpenHelper {
    public static final String[] columnNames;
    public static String cachedKey;
    public final String logTag = "s";
    public final String passphrase;
    public SQLiteDatabase database;

    static {
        // Order matters: cursor reads in getVisitedClusters use these positions (1 id, 5 start, 6
        // end, 7 offset, 11 duration), so entries must match the indices read there.
        String[] temp = new String[12];

        temp[0] = "_id";
        temp[1] = "visited_cluster_id";
        temp[2] = "visited_cluster_label";
        temp[3] = "latitude";
        temp[4] = "longitude";
        temp[5] = "start";
        temp[6] = "end";
        temp[7] = "offset";
        temp[8] = "visited_cluster_type";
        temp[9] = "visited_cluster_tags";
        temp[10] = "journey_events";
        temp[11] = "duration";

        columnNames = temp;
    }

    public VisitedClusterDatabase(Context context) {
        // name the database
        super(context, "visited_cluster_cvc.db", null, 1);

        // The key is derived once per process and shared by all instances through the static
        // field; later instances skip the derivation.
        if (cachedKey == null) {
            passphrase = (String) AesCbcWithIntegrity.c(context).first;
            cachedKey = passphrase;
        } else {
            passphrase = cachedKey;
        }

        context.getDatabasePath("visited_cluster_cvc.db").getPath();
    }

    /**
     * This method is called the very first time the database is created.
     *
     * @param database the database object to store the data in
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        // The column list must match columnNames and the insert statement; changing it requires a
        // version bump, which wipes data via onUpgrade.
        String vcCreateString = "create table visited_cluster_table(_id integer primary key autoincrement, visited_cluster_id text not null, visited_cluster_label text not null, latitude real not null, longitude real not null, start integer default 0, end integer default 0, offset integer default 0, visited_cluster_type text not null, visited_cluster_tags text not null, journey_events text not null, duration integer default 0);";

        database.execSQL(vcCreateString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops the table, so every stored cluster is lost on upgrade.
        database.execSQL("DROP TABLE IF EXISTS visited_cluster_table");
        onCreate(database);
    }

    /**
     * Write to the database. This will be in a transaction. Exceptions are caught and the database is closed afterwards.
     *
     * @param visitedClusters the list of visited clusters to save
     */
    public void saveVisitedClusters(List<VisitedCluster> visitedClusters) {
        System.nanoTime();

        try {
            openWritable();
            if (!database.isOpen()) {
                return;
            }

            Gson gson = new Gson();
            Type serializedTypeJourneyEvent = new TypeToken<List<JourneyEvent>>() {
            }.getType();
            Type serializedTypeTags = new TypeToken<List<String>>() {
            }.getType();

            database.beginTransaction();
            String insertVisitedClusterTableString = "insert into visited_cluster_table (visited_cluster_id, visited_cluster_label, latitude, longitude, start, end, offset, visited_cluster_type, visited_cluster_tags, journey_events, duration) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            SQLiteStatement insertionVisitedClusterTable = database.compileStatement(insertVisitedClusterTableString);

            // One compiled statement is reused for all rows; clearBindings resets the parameters
            // so no value leaks into the next row.
            for (VisitedCluster visitedCluster: visitedClusters) {

                insertionVisitedClusterTable.bindString(1, visitedCluster.getVisitedClusterId());
                insertionVisitedClusterTable.bindString(2, visitedCluster.getClusterLabel());
                insertionVisitedClusterTable.bindDouble(3, visitedCluster.getLatitude());
                insertionVisitedClusterTable.bindDouble(4, visitedCluster.getLongitude());
                insertionVisitedClusterTable.bindLong(5, visitedCluster.getStartTime());
                insertionVisitedClusterTable.bindLong(6, visitedCluster.getEndTime());
                insertionVisitedClusterTable.bindLong(7, visitedCluster.getOffset());
                // A null type would throw here, which aborts the whole batch through the catch
                // below.
                insertionVisitedClusterTable.bindString(8, visitedCluster.getVisitedClusterType().name());
                // Tags and journey events are stored as JSON text, and the reader must parse them
                // back with the same list types.
                insertionVisitedClusterTable.bindString(9, gson.toJson(visitedCluster.getClusterTags(), serializedTypeTags));
                insertionVisitedClusterTable.bindString(10, gson.toJson(visitedCluster.getJourneyEvents(),
                        serializedTypeJourneyEvent));
                insertionVisitedClusterTable.bindLong(11, visitedCluster.getDuration());

                insertionVisitedClusterTable.executeInsert();
                insertionVisitedClusterTable.clearBindings();
            }

            database.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException e) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            // close the database if it is still open, even when the code
            // above has failed
            try {
                // endTransaction without setTransactionSuccessful rolls back, so a failure on any
                // cluster discards every insert of this call, not just that one.
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception exception) {
                // failures while closing are ignored
            }
        }
    }

    /**
     * Delete the visited clusters that started before the startTime passed in
     *
     * @param startTime the start time of the visited cluster that needs to be deleted
     * @return the number of rows deleted
     */
    public int deleteOlderThan(long startTime) {
        System.nanoTime();

        // number of rows deleted, default zero
        int rowsDeleted = 0;

        try {
            openWritable();
            if (!database.isOpen()) {
                return rowsDeleted;
            }

            database.beginTransaction();
            // startTime is a long, so concatenating it cannot inject text; rows with start equal
            // to startTime are kept. With startTime 1000, a row starting at 999 is deleted and one
            // at 1000 stays.
            String whereClause = "start < " + startTime;
            rowsDeleted = database.delete("visited_cluster_table", whereClause, null);
            database.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException e) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            // close the database if it is still open, even when the code
            // above has failed
            try {
                // If openWritable threw, database may still be null here, and the resulting
                // exception is swallowed by the catch below.
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (Exception exception) {
                // failures while closing are ignored
            }
        }

        return rowsDeleted;
    }

    /**
     * Get the visited clusters that end at or after the end of the latest cluster of type VISITED.
     *
     * @return the list of visited clusters
     */
    public List<VisitedCluster> getVisitedClusters() {
        System.nanoTime();

        List<VisitedCluster> allVisitedClusters = new ArrayList<VisitedCluster>();

        try {
            openReadable();
            if (!database.isOpen()) {
                return allVisitedClusters;
            }

            String[] columns = columnNames;

            // what selection clause
            String selection = "visited_cluster_type LIKE ?";
            // LIKE without wildcards acts as a case-insensitive equality on the enum name.
            String[] selectionArgs = {
                    VisitedCluster.VisitedClusterType.VISITED.name(),
            };

            // get the cursor
            Cursor cursor = database.query(
                    "visited_cluster_table",
                    columns,                            // the set of columns to return
                    selection,                          // columns for the where clause
                    selectionArgs,                      // values for the where clause
                    null,                               // don't group the rows
                    null,                               // don't filter by row groups
                    "end DESC",                         // the sort order
                    "1"                                 // how many rows
            );

            // move to the latest visited cluster fulfilling the above query
            if (cursor.moveToFirst()) {
                // Index 6 is "end" only because the query asks for columnNames in order;
                // reordering that array shifts every cursor index used in this method.
                long endTime = cursor.getLong(6);
                cursor.close();

                // Rows of any type whose end equals or follows the latest VISITED end are
                // returned, including that VISITED row itself; if no VISITED row exists the result
                // stays empty.
                String selectionFinally = "end >= ?";
                String[] selectionArgsFinally = {
                        Long.toString(endTime),
                };

                cursor = database.query(
                        "visited_cluster_table",
                        columns,                             // the set of columns to return
                        selectionFinally,                    // columns for the where clause
                        selectionArgsFinally,                // values for the where clause
                        null,                               // don't group the rows
                        null,                               // don't filter by row groups
                        "end ASC"
                );

                Gson gson = new Gson();
                Type serializedTypeJourneyEvent = new TypeToken<List<JourneyEvent>>() {
                }.getType();
                Type serializedTypeTags = new TypeToken<List<String>>() {
                }.getType();

                // move to the first one after the above query
                cursor.moveToFirst();
                // The constructor takes duration (column 11) before offset (column 7), so the
                // argument order differs from the column order.
                while (!cursor.isAfterLast()) {
                    // type, journey events and tags are set below
                    VisitedCluster visitedCluster = new VisitedCluster(cursor.getString(1), cursor.getString(2),
                            cursor.getDouble(3), cursor.getDouble(4), cursor.getLong(5),
                            cursor.getLong(6), cursor.getLong(11), cursor.getLong(7));

                    // valueOf throws on a type name not in the enum; the exception is swallowed by
                    // the catch below and the clusters gathered so far are returned.
                    visitedCluster.setVisitedClusterType(VisitedCluster.VisitedClusterType.valueOf(cursor.getString(8)));
                    visitedCluster.setJourneyEvents( (List) gson.fromJson(cursor.getString(10), serializedTypeJourneyEvent));
                    visitedCluster.setClusterTags( (List) gson.fromJson(cursor.getString(9), serializedTypeTags));

                    allVisitedClusters.add(visitedCluster);

                    cursor.moveToNext();
                }
            }

            // When the first query finds no VISITED row, this closes that first cursor; otherwise
            // it closes the second one.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException e) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            // close the database if it is still open, even when the code
            // above has failed
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (Exception exception) {
                // failures while closing are ignored
            }
        }

        return allVisitedClusters;
    }

    /**
     * Open the database in read only mode.
     */
    public void openReadable() {
        // The database is kept open in the field until close(); each public method opens and
        // closes it per call.
        database = getReadableDatabase(passphrase);
    }

    /**
     * Open the database in writable mode.
     */
    public void openWritable() {
        database = getWritableDatabase(passphrase);
    }

    /**
     * This will close the database object.
     */
    @Override
    public void close() {
        // Closes only the database handle kept in the field, not the helper; if nothing was opened
        // yet, database is null and this throws.
        database.close();
    }
}
