/*
 * Stores postcode classification records in one table of a SQLCipher database encrypted with a
 * passphrase, opened through SQLiteOpenHelper at schema version 2. Each public operation opens the
 * database for reading or writing into the shared database field, does its work, and closes the
 * database in a finally block. Exceptions are swallowed, so callers get a default result: null, 0,
 * false, or the list as it was passed in. The first construction in the process derives the
 * passphrase from AesCbcWithIntegrity.c, and later instances reuse it through a static field.
 */
package analytics.storage;

import android.content.Context;
import android.database.Cursor;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.norrilor.serendipity.internal.storage.model.ContainerClassification;

import java.util.Iterator;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class ClassificationDatabase extends SQLiteOpenHelper {

  public final String tag = "d";
  /**
   * Order matters because findClassification and removeTileIds read cursor columns by position in
   * this array, so index 6 is tile_id and index 12 is last_used. Adding a name earlier in the
   * array shifts every index after it.
   */
  public static final String[] columns =
      new String[] {
        "_id",
        "classification_id",
        "postcode",
        "acorn_code",
        "ons_code",
        "experian_code",
        "tile_id",
        "nuts_1",
        "nuts_2",
        "nuts_3",
        "lau_1",
        "lau_2",
        "last_used"
      };
  // Shared across instances so the key is only derived once per process.
  public static String cachedPassphrase = null;
  public final String passphrase;
  /**
   * Holds the handle from the most recent openReadable or openWritable call; each public method
   * assigns it, uses it and closes it before returning.
   */
  public SQLiteDatabase database;

  public ClassificationDatabase(Context context) {
    // On an existing file with a lower version, opening the database triggers onUpgrade, which
    // drops and recreates the table.
    super(context, "cv_classification.db", null, 2);
    // Only the first instance derives the key; later instances reuse it even when they are given a
    // different context.
    if (cachedPassphrase == null)
      cachedPassphrase = AesCbcWithIntegrity.c(context).first;
    this.passphrase = cachedPassphrase;
    context.getDatabasePath("cv_classification.db").getPath();
  }

  public final ContainerClassification findClassification(String classificationId, String postcode) {
    ContainerClassification classification = null;
    System.nanoTime();
    try {
      openReadable();

      if (this.database.isOpen()) {
        // The limit "1" returns at most one row, and because LIKE is used, any % or _ in the
        // arguments acts as a wildcard, so the first matching row wins.
        Cursor cursor =
            this.database.query(
                "cv_classification_table",
                columns,
                "classification_id LIKE ? AND postcode LIKE ?",
                new String[] {classificationId, postcode},
                null,
                null,
                null,
                "1");

        // The constructor takes last_used (index 12) seventh, ahead of nuts_1 through lau_2
        // (indices 7 to 11), so its argument order differs from the column order; acorn_code is
        // read as an int.
        if (cursor.moveToFirst())
          classification =
              new ContainerClassification(
                  cursor.getString(1),
                  cursor.getString(2),
                  cursor.getInt(3),
                  cursor.getString(4),
                  cursor.getString(5),
                  cursor.getString(6),
                  cursor.getLong(12),
                  cursor.getString(7),
                  cursor.getString(8),
                  cursor.getString(9),
                  cursor.getString(10),
                  cursor.getString(11));
        cursor.close();
      }
    } catch (IllegalStateException ise) {
      // ignored, the database is closed below
    } catch (SQLException se) {
      // ignored, the database is closed below
    } catch (Exception e) {
      // ignored, the database is closed below
    } finally {

      try {
        // If any step above throws, classification stays null and the caller cannot tell a failure
        // from a missing row.
        if (this.database.isOpen()) close();
      } catch (Exception e) {
        // ignored
      }
    }
    return classification;
  }

  public long insertAll(List<ContainerClassification> classifications) {
    long count = 0;
    System.nanoTime();
    try {
      openWritable();

      if (this.database.isOpen()) {
        // All rows share one transaction; if an exception leaves the loop early,
        // setTransactionSuccessful never runs and endTransaction in the finally block rolls back
        // the whole batch.
        this.database.beginTransaction();
        SQLiteStatement statement =
            this.database.compileStatement(
                "insert into cv_classification_table (classification_id, postcode, acorn_code, ons_code, experian_code, tile_id, nuts_1, nuts_2, nuts_3, lau_1, lau_2, last_used) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        Iterator<ContainerClassification> iterator = classifications.iterator();
        while (true) {
          if (!iterator.hasNext()) {
            this.database.setTransactionSuccessful();
            // Counts every row in the table rather than the rows just inserted, so 5 stored rows
            // plus 3 new ones returns 8.
            count = DatabaseUtils.queryNumEntries(this.database, "cv_classification_table");
            break;
          }

          ContainerClassification classification = iterator.next();
          statement.bindString(1, classification.getClassificationId());
          statement.bindString(2, classification.getPostcode());
          statement.bindLong(3, classification.getAcornCode());
          statement.bindString(4, classification.getOnsCode());
          statement.bindString(5, classification.getExperianCode());
          statement.bindString(6, classification.getTileId());
          statement.bindString(7, classification.getNuts1());
          statement.bindString(8, classification.getNuts2());
          statement.bindString(9, classification.getNuts3());
          statement.bindString(10, classification.getLau1());
          statement.bindString(11, classification.getLau2());
          statement.bindDouble(12, classification.getLastUsed());
          statement.executeInsert();
          // Clearing the bindings lets the one compiled statement be reused for the next row.
          statement.clearBindings();
        }
      }
    } catch (IllegalStateException ise) {
      // ignored, the transaction is ended below
    } catch (SQLException se) {
      // ignored, the transaction is ended below
    } catch (Exception e) {
      // ignored, the transaction is ended below
    } finally {

      try {
        if (this.database.isOpen()) {
          // This commits only if the transaction was marked successful and otherwise rolls it
          // back.
          this.database.endTransaction();
          close();
        }
      } catch (Exception e) {
        // ignored
      }
    }
    return count;
  }

  /** Removes from the given list every tile id already stored for the classification. */
  public List<String> removeTileIds(String classificationId, List<String> tileIds) {
    System.nanoTime();
    try {
      openReadable();
      if (this.database.isOpen()) {
        Cursor cursor =
            this.database.query(
                "cv_classification_table",
                columns,
                "classification_id LIKE ?",
                new String[] {classificationId},
                null,
                null,
                null);
        // On an empty result isAfterLast is true, so the loop body does not run.
        cursor.moveToFirst();

        // Each stored row removes the first equal entry from the caller's list in place, and the
        // loop stops early once the list is empty. For example, passing [A, B, C] when rows hold A
        // and C returns [B].
        while (!cursor.isAfterLast() && tileIds.size() > 0) {
          tileIds.remove(cursor.getString(6));
          cursor.moveToNext();
        }

        cursor.close();
      }
    } catch (IllegalStateException ise) {
      // ignored, the database is closed below
    } catch (SQLException se) {
      // ignored, the database is closed below
    } catch (Exception e) {
      // ignored, the database is closed below
    } finally {

      try {
        if (this.database.isOpen()) close();
      } catch (Exception e) {
        // ignored
      }
    }
    return tileIds;
  }

  public boolean clearAll() {
    boolean result = false;
    try {
      openWritable();
      if (this.database.isOpen()) {
        // A null where clause deletes every row, and result becomes true only if the delete
        // completes without throwing.
        this.database.delete("cv_classification_table", null, null);

        result = true;
      }
    } catch (IllegalStateException ise) {
      // ignored, the database is closed below
    } catch (SQLException se) {
      // ignored, the database is closed below
    } catch (Exception e) {
      // ignored, the database is closed below
    } finally {

      try {
        if (this.database.isOpen()) close();
      } catch (Exception e) {
        // ignored
      }
    }

    return result;
  }

  @Override
  public void close() {
    // Closes only the handle held in database, the one opened last.
    this.database.close();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // _id comes first to match columns[0]; acorn_code and last_used default to 0, and the other
    // text columns reject nulls.
    db.execSQL(
        "create table cv_classification_table(_id integer primary key autoincrement, classification_id text not null, postcode text not null, acorn_code integer default 0, ons_code text not null, experian_code text not null, tile_id text not null, nuts_1 text not null, nuts_2 text not null, nuts_3 text not null, lau_1 text not null, lau_2 text not null, last_used integer default 0);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version increase drops every stored row before recreating the empty table.
    db.execSQL("DROP TABLE IF EXISTS cv_classification_table");
    onCreate(db);
  }

  public void openReadable() {
    // The first open with this passphrase may run onCreate or onUpgrade on the file.
    this.database = getReadableDatabase(this.passphrase);
  }

  public void openWritable() {
    this.database = getWritableDatabase(this.passphrase);
  }
}
