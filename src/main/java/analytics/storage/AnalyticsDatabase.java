package analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.analytics.container.ContainerAnalytics;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Encrypted store of serialised analytics events.
 */
public class AnalyticsDatabase extends SQLiteOpenHelper {
    
    public static final String[] columns = {
            "_id",
            "analytics_id",
            "serialised",
            "timestamp",
            "offset",
            "sl_queued",
            "sl_sent",
    };
    
    /**
     * This is shared by all instances and filled by the first constructor call.
     */
    public static String cachedKey;
    public final String encryptionKey;
    
    public AnalyticsDatabase(final Context context) {
        super(context, "analytics_serialised.db", null, 1);

        // The key is derived once and held in a static field, so every later instance in the
        // process opens the file with the same key.
        if (cachedKey == null) {
            cachedKey = AesCbcWithIntegrity.c(context).first;
        }
        encryptionKey = cachedKey;

        context.getDatabasePath("analytics_serialised.db").getPath();

     }
    public SQLiteDatabase database;
    public final String tag = "b";
    
    /**
     * Call this method to open database.
     */
    public void openDatabase() {
        // Every public operation opens the database here and closes it in its finally block, so no
        // connection stays open between calls.
        database = getWritableDatabase(encryptionKey);
    }
    
    /**
     * Closes the database.
     */
    @Override
    public void close() {
        database.close();
    }
    
    /**
     * Inserts an analytics event into the analytics database.
     * @param analyticsModel the model to insert
     * @return the new number of analytics models in the database, or 0 if unable to insert
     */
    public long insertEvent(final ContainerAnalytics analyticsModel) {
        long startTime = System.nanoTime();
        long result = 0;
        
        try {
            openDatabase();
            
            if (database.isOpen()) {
                String inserts = "insert into analytics_serialised_table" +
                        " (analytics_id, " +
                        "serialised, " +
                        "timestamp, " +
                        "offset, " +
                        "sl_queued, " +
                        "sl_sent) " +
                        "values (?, ?, ?, ?, ?, ?)";
                final SQLiteStatement statement = database.compileStatement(inserts);
                statement.bindString(1, analyticsModel.analyticsId);
                statement.bindString(2, analyticsModel.serialised);
                statement.bindLong(3, analyticsModel.timestamp);
                statement.bindLong(4, analyticsModel.offset);
                // New rows start with both flags at 0, which makes them pending for getUnsentAnalytics and
                // countQueued.
                statement.bindDouble(5, 0); // sl_queued
                statement.bindDouble(6, 0); // sl_sent
                statement.executeInsert();
                
                // The returned value is the total number of rows after the insert, not the new row
                // id.
                result = DatabaseUtils.queryNumEntries(database, "analytics_serialised_table");
            }
        } catch (final IllegalStateException e) {
        } catch (final SQLException e) {
        } catch (final Exception e) {
        } finally {
            try {
                // If opening failed, database may be null or still closed. The exception from this
                // check is caught below so that the original result is still returned.
                if (database.isOpen()) {
                    close();
                }
            } catch (final Exception ignored) {
            }
        }
        
        // All exceptions are swallowed, so 0 is the only sign that the insert failed.
        return result;
    }
    
    /**
     * Deletes all analytics models from the database.
     * @return true if all analytics models were deleted, otherwise false
     */
    public boolean deleteAll() {
        boolean result = false;
        
        try {
            openDatabase();
            if (database.isOpen()) {
                database.delete("analytics_serialised_table", null, null);
                result = true;
            }
        } catch (final IllegalStateException e) {
        } catch (final SQLException e) {
        } catch (final Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (final Exception ignored) {
            }
        }
        
        // This is true only when the delete ran without throwing, even if the table was already
        // empty.
        return result;
    }

    /**
     * Deletes all analytics models with a timestamp before the given one.
     * @return number of rows deleted
     */
    public int deleteBefore(long before) {
        long startTime = System.nanoTime();
        int result = 0;

        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                // The comparison is strict, so rows whose timestamp equals before are kept.
                String where = "timestamp < " + before;
                result = database.delete("analytics_serialised_table", where, null);
                database.setTransactionSuccessful();
            }
        } catch (final IllegalStateException e) {
        } catch (final SQLException e) {
        } catch (final Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    // If setTransactionSuccessful was not reached because an exception was thrown,
                    // ending the transaction rolls back the delete or update.
                    database.endTransaction();
                    close();
                }
            } catch (final Exception ignored) {
            }
        }

        return result;
    }
    
    /**
     * Takes (selects and sets SL_QUEUED) all analyticsModels from the database.
     * @return a list of all analytics models, if empty then none found
     */
    public List<AnalyticsModel> getUnsentAnalytics() {
        long startTime = System.nanoTime();
        final List<AnalyticsModel> encounters = new ArrayList<>();
        
        try {
            openDatabase();
            
            if (database.isOpen()) {
                database.beginTransaction();
                
                // Select analytics models.
                Cursor cursor = database.query(
                        "analytics_serialised_table",
                        columns,
                        "sl_queued = 0 AND sl_sent = 0",
                        null, null, null, null
                );
                
                // Iterate through item's and add to result list.
                final Gson gson = new Gson();
                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop does not run and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Column indexes follow the order of columns: 1 is analytics_id and 2 is
                    // serialised, so reordering that array changes what is read here.
                    final AnalyticsModel analyticsModel = gson.fromJson(cursor.getString(2), AnalyticsModel.class);
                    // The id is taken from its own column and overrides any value in the JSON,
                    // because markAnalyticsSent matches rows by this id.
                    analyticsModel.setAnalyticsId(cursor.getString(1));
                    encounters.add(analyticsModel);
                    cursor.moveToNext();
                }
                cursor.close();
                
                // Update analytics models.
                final ContentValues contentValues = new ContentValues();
                contentValues.put("sl_queued", 1);
                // This uses the same filter as the select inside one transaction, so the rows
                // flagged are the rows returned. Flagged rows are not taken again until markAnalyticsSent
                // clears sl_queued.
                database.update(
                        "analytics_serialised_table",
                        contentValues,
                        "sl_queued = 0 AND sl_sent = 0",
                        null
                );
                
                // Set transaction successful, this ensures we update all models or none at all.
                database.setTransactionSuccessful();
            }
        } catch (final IllegalStateException e) {
        } catch (final SQLException e) {
        } catch (final Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (final Exception ignored) {
            }
        }
        
        // On failure this can hold models read before the error, while the queued flag update was
        // rolled back.
        return encounters;
    }
    
    
    /**
     * Updates the status of the provided analytics models which exist in the database.
     * @param analyticsModels the models to be updated
     * @param success whether the models were sent successfully or not
     * @return number of rows updated
     */
    public final int markAnalyticsSent(final List<AnalyticsModel> analyticsModels, final boolean success) {
        long startTime = System.nanoTime();
        int result = 0;
        
        try {
            openDatabase();
            
            if (database.isOpen()) {
                database.beginTransaction();
    
                // Create the whereClause and whereValues.
                final int count = analyticsModels.size();
                final String[] identifiers = new String[count];
                // Each id is bound to its own update inside the transaction, so the batch size is not
                // limited by the number of arguments a single statement accepts.
                String whereClause = "analytics_id = ?";
                
                for (int c = 0; c < count; c++) {
                    final AnalyticsModel analyticsModel = analyticsModels.get(c);
                    identifiers[c] = analyticsModel.getAnalyticsId();
                }
                
                final ContentValues contentValues = new ContentValues();
                // Clearing sl_queued with success false returns the rows to the pending state, so
                // the next getUnsentAnalytics picks them up again. With success true, sl_sent = 1 keeps
                // them out of getUnsentAnalytics and countQueued.
                contentValues.put("sl_queued", 0);
                contentValues.put("sl_sent", success ? 1 : 0);
    
                // analytics_id has no unique constraint, so every row sharing an id is updated and
                // counted in the result.
                for (final String identifier : identifiers) {
                    result += database.update(
                            "analytics_serialised_table",
                            contentValues,
                            whereClause,
                            new String[] {identifier}
                    );
                }
                database.setTransactionSuccessful();
            }
        } catch (final IllegalStateException e) {
        } catch (final SQLException e) {
        } catch (final Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    close();
                }
            } catch (final Exception ignored) {
            }
        }
        
        // On any failure the transaction is rolled back; the count may include rows updated before it.
        return result;
    }
    
    /**
     * Counts the analytics models that are neither queued nor sent.
     */
    public long countQueued() {
        long startTime = System.nanoTime();
        
        // Count queued
        long count = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                final String query = "select count(*) from analytics_serialised_table where sl_queued = 0 AND sl_sent = 0";
                count = DatabaseUtils.longForQuery(database, query, null);
            }
        } catch (final IllegalStateException e) {
        } catch (final SQLException e) {
        } catch (final Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    close();
                }
            } catch (final Exception ignored) {
            }
        }
        // On failure this returns 0, which cannot be told apart from an empty queue.
        return count;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is generated by SQLite. timestamp, offset and the two flags default to 0 when
        // omitted.
        db.execSQL("create table analytics_serialised_table(" +
                "_id integer primary key autoincrement, " +
                "analytics_id text not null, " +
                "serialised text not null, " +
                "timestamp integer default 0, " +
                "offset integer default 0, " +
                "sl_queued integer default 0, " +
                "sl_sent integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all stored events rather than migrating them.
        db.execSQL("DROP TABLE IF EXISTS analytics_serialised_table");
        onCreate(db);
    }
}
