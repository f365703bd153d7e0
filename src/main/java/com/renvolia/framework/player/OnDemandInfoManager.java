package com.renvolia.framework.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps the resume position of each on-demand item (by id, or URL when it has none) in a small
 * database, so playback can continue where it stopped, and named lists of on-demand items (e.g. the
 * items to continue listening to), newest first. Each user opens it with openDb and closes it with
 * closeDb; the database stays open while anyone uses it.
 */
public class OnDemandInfoManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "ondemand_info.db";
    private static final String TABLE = "ondemand_info";
    private static final String LISTS = "ondemand_lists";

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
        db.execSQL("CREATE TABLE " + LISTS + " (list TEXT, id TEXT, item BLOB, PRIMARY KEY (list, id))");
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

    public synchronized void addAudible(OnDemandItem item, String list) {
        if (db == null || item == null || item.id == null)
            return;
        ContentValues values = new ContentValues();
        values.put("list", list);
        values.put("id", item.id);
        values.put("item", serialize(item));
        db.insertWithOnConflict(LISTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteAudible(String id, String list) {
        if (db != null)
            db.delete(LISTS, "list = ? AND id = ?", new String[]{list, id});
    }

    public synchronized boolean containsAudible(String id, String list) {
        return getAudible(id, list) != null;
    }

    public synchronized boolean containsAudibles(String list) {
        return countAudibles(list) > 0;
    }

    public synchronized int countAudibles(String list) {
        if (db == null)
            return 0;
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + LISTS + " WHERE list = ?", new String[]{list})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized <T extends OnDemandItem> T getAudible(String id, String list) {
        if (db == null)
            return null;
        try (Cursor c = db.rawQuery("SELECT item FROM " + LISTS + " WHERE list = ? AND id = ?", new String[]{list, id})) {
            return c.moveToFirst() ? this.<T>deserialize(c.getBlob(0)) : null;
        }
    }

    public synchronized <T extends OnDemandItem> ArrayList<T> getAudibles(String list) {
        return getAudibles(list, -1);
    }

    /**
     * The items of a list, newest first; at most {@code limit} of them unless it is negative.
     */
    public synchronized <T extends OnDemandItem> ArrayList<T> getAudibles(String list, int limit) {
        ArrayList<T> items = new ArrayList<>();
        if (db == null)
            return items;
        try (Cursor c = db.rawQuery("SELECT item FROM " + LISTS + " WHERE list = ? ORDER BY rowid DESC LIMIT ?",
                new String[]{list, String.valueOf(limit)})) {
            while (c.moveToNext()) {
                T item = deserialize(c.getBlob(0));
                if (item != null)
                    items.add(item);
            }
        }
        return items;
    }

    private static byte[] serialize(OnDemandItem item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(item);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot store " + item, e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private <T extends OnDemandItem> T deserialize(byte[] blob) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
