// Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils: hands on to android.database.DatabaseUtils.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        try {
            return android.database.DatabaseUtils.queryNumEntries(db.db, table);
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try {
            return android.database.DatabaseUtils.longForQuery(db.db, query, selectionArgs);
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }
}
