package com.renvolia.framework.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the resume position of each on-demand item (by id, or URL when it has none) in a small
 * database, so playback can continue where it stopped. Each user opens it with openDb and closes it
 * with closeDb; the database stays open while anyone uses it.
 */
public class OnDemandInfoManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "ondemand_info.db";
    private static final String TABLE = "ondemand_info";

    private static OnDemandInfoManager instance;

    private SQLiteDatabase db;
    private int users = 0;

    private OnDemandInfoManager(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized OnDemandInfoManager getInstance(Context context) {
        if (instance == null)
            instance = new OnDemandInfoManager(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, position INTEGER, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void openDb() {
        if (db == null || !db.isOpen())
            db = getWritableDatabase();
        users++;
    }

    public synchronized void closeDb() {
        if (users > 0 && --users == 0 && db != null) {
            db.close();
            db = null;
        }
    }

    public synchronized OnDemandInfo getOnDemandInfo(String id) {
        if (db == null || id == null)
            return null;
        try (Cursor c = db.rawQuery("SELECT position, duration FROM " + TABLE + " WHERE id = ?", new String[]{id})) {
            return c.moveToFirst() ? new OnDemandInfo(c.getInt(0), c.getInt(1)) : null;
        }
    }

    public synchronized void updateOnDemandInfo(String id, int position, int duration) {
        if (db == null || id == null)
            return;
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("position", position);
        values.put("duration", duration);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void reset() {
        if (db != null)
            db.delete(TABLE, null, null);
    }
}
