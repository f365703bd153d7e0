/*
 * Stores Haunt objects as Gson JSON strings in one table of a SQLCipher database that is opened
 * with a passphrase. Each public operation opens the database itself, does its work and closes it
 * in a finally block, so callers need no separate open or close step. Failures are swallowed and
 * show only in the return value.
 */
package analytics.storage;

import android.content.Context;

import com.norrilor.serendipity.internal.lifecycle.haunt.model.Haunt;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;

import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class HauntDatabase extends SQLiteOpenHelper {
    private static final String hauntTable = "haunt_cvc_table";
    public final String logTag = "l";
    /**
     * Copy of the shared static key, passed every time the database is opened.
     */
    public final String passphrase;
    public static String encryptionKey;
    public SQLiteDatabase database;

    public HauntDatabase(Context context) {
        super(context, "haunt_cvc.db", null, 1);
        // The key is loaded once and shared by all instances.
        if (encryptionKey == null) {
            encryptionKey = (String) AesCbcWithIntegrity.c(context).first;
        }
        this.passphrase = encryptionKey;
        context.getDatabasePath("haunt_cvc.db").getPath();
    }

    public boolean clearHaunts() {
        try {
            openDatabase();
            if (this.database.isOpen()) {
                // A null where clause deletes every row; any exception on the way makes the method
                // return false instead.
                this.database.delete(hauntTable, null, null);
                return true;
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (this.database.isOpen()) {
                    close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public long insertHaunts(List<Haunt> haunts) {
        System.nanoTime();
        long count = 0;
        try {
            openDatabase();
            if (this.database.isOpen()) {
                // All inserts share one transaction. endTransaction in the finally block commits
                // them only after setTransactionSuccessful has run, so if any insert throws, the
                // whole batch rolls back and count stays 0.
                this.database.beginTransaction();
                SQLiteStatement statement = this.database.compileStatement("insert into haunt_cvc_table (serialised) values (?)");
                Gson gson = new Gson();
                for (Haunt haunt : haunts) {
                    statement.bindString(1, gson.toJson(haunt, Haunt.class));
                    statement.executeInsert();
                    // Clearing the bindings lets the compiled statement be reused for the next
                    // Haunt.
                    statement.clearBindings();
                }
                this.database.setTransactionSuccessful();
                // Counts every row in the table, not just this batch: 3 existing rows plus 2
                // inserted returns 5.
                count = DatabaseUtils.queryNumEntries(this.database, hauntTable);
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (this.database.isOpen()) {
                    this.database.endTransaction();
                    close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    public void openDatabase() {
        // Runs onCreate on first use to build the table.
        this.database = getWritableDatabase(this.passphrase);
    }

    @Override
    public void close() {
        this.database.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table haunt_cvc_table(_id integer primary key autoincrement, serialised text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Changing the schema version discards every stored Haunt.
        db.execSQL("DROP TABLE IF EXISTS haunt_cvc_table");
        onCreate(db);
    }
}
