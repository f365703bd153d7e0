package analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.common.SdkDateUtils;

import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumptionEntity;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONObject;

/**
 * Encrypted queue of the media consumptions the app reports, with the same sl_queued/sl_sent
 * upload flags as the other stores. Every method opens the database and closes it again.
 */
public class ConsumptionStore extends SQLiteOpenHelper {

    public static final String[] COLUMNS = {"_id", "consumption_id", "media_asset_id", "safe_media_asset_id", "action", "delivery", "timestamp", "offset", "play_head", "duration", "metadata", "sl_queued", "sl_sent"};

    public static String sharedKey;
    public final String key;
    public SQLiteDatabase database;

    public ConsumptionStore(Context context) {
        super(context, "consumption.db", null, 1);
        if (sharedKey == null) {
            sharedKey = AesCbcWithIntegrity.c(context).first;
        }
        key = sharedKey;
    }

    public void save(Consumption consumption) {
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                SQLiteStatement statement = database.compileStatement("insert into consumption_table (consumption_id, media_asset_id, safe_media_asset_id, action, delivery, timestamp, offset, play_head, duration, metadata, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0)");
                String mediaAssetId = consumption.getMediaAssetId() == null ? "" : consumption.getMediaAssetId();
                statement.bindString(1, UUID.randomUUID().toString());
                statement.bindString(2, mediaAssetId);
                statement.bindString(3, mediaAssetId);
                statement.bindString(4, consumption.getAction().name());
                statement.bindString(5, consumption.getDelivery().name());
                statement.bindLong(6, consumption.getTimestamp().getTime());
                statement.bindLong(7, SdkDateUtils.getTimeZoneOffset());
                statement.bindLong(8, consumption.getPlayHeadPosition());
                statement.bindLong(9, consumption.getMediaAssetDuration());
                statement.bindString(10, consumption.getMetaData() == null ? "{}" : consumption.getMetaData().toString());
                statement.executeInsert();
            }
        } catch (Exception e) {
        } finally {
            closeQuietly();
        }
    }

    /**
     * Takes the unsent consumptions, oldest first, and marks them queued in the same transaction.
     */
    public List<ContainerConsumption> getUnsentConsumptions() {
        List<ContainerConsumption> consumptions = new ArrayList<>();
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                Cursor cursor = database.query("consumption_table", COLUMNS, "sl_queued = 0 AND sl_sent = 0", null, null, null, "timestamp ASC");
                readAll(cursor, consumptions);
                ContentValues values = new ContentValues();
                values.put("sl_queued", 1);
                database.update("consumption_table", values, "sl_queued = 0 AND sl_sent = 0", null);
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                }
            } catch (Exception e) {
            }
            closeQuietly();
        }
        return consumptions;
    }

    /**
     * Releases the consumptions of an upload: sent on success, back in the queue otherwise.
     */
    public int markConsumptionSent(RetrofitConsumption consumption, boolean sent) {
        int rows = 0;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                List<RetrofitConsumptionEntity> entities = consumption.getConsumptionEntities();
                String[] ids = new String[entities.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = entities.get(i).getConsumptionId();
                }
                ContentValues values = new ContentValues();
                values.put("sl_queued", 0);
                values.put("sl_sent", sent ? 1 : 0);
                for (String id : ids) {
                    rows += database.update("consumption_table", values, "consumption_id = ?", new String[]{id});
                }
            }
        } catch (Exception e) {
        } finally {
            closeQuietly();
        }
        return rows;
    }

    /**
     * Consumptions between from and to inclusive, newest first, whatever their upload state.
     */
    public List<ContainerConsumption> getConsumptions(long from, long to) {
        List<ContainerConsumption> consumptions = new ArrayList<>();
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                readAll(database.query("consumption_table", COLUMNS, "timestamp BETWEEN ? AND ?",
                        new String[]{Long.toString(from), Long.toString(to)}, null, null, "timestamp DESC"), consumptions);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly();
        }
        return consumptions;
    }

    /**
     * The number of consumptions waiting for upload.
     */
    public long count() {
        long count = 0;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                count = DatabaseUtils.longForQuery(database, "select count(*) from consumption_table where sl_queued = 0 AND sl_sent = 0", null);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly();
        }
        return count;
    }

    private static void readAll(Cursor cursor, List<ContainerConsumption> consumptions) throws Exception {
        while (cursor.moveToNext()) {
            consumptions.add(new ContainerConsumption(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    Consumption.Action.valueOf(cursor.getString(4)), Consumption.Delivery.valueOf(cursor.getString(5)),
                    cursor.getLong(6), cursor.getLong(7), cursor.getLong(8), cursor.getLong(9), new JSONObject(cursor.getString(10))));
        }
        cursor.close();
    }

    private void closeQuietly() {
        try {
            if (database.isOpen()) {
                close();
            }
        } catch (Exception e) {
        }
    }

    public void openWritableDatabase() {
        database = getWritableDatabase(key);
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table consumption_table(_id integer primary key autoincrement, consumption_id text not null, media_asset_id text not null, safe_media_asset_id text not null, action text not null, delivery text not null, timestamp integer default 0, offset integer default 0, play_head integer default 0, duration integer default 0, metadata text not null, sl_queued integer default 0, sl_sent integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS consumption_table");
        onCreate(db);
    }
}
