/*
 * Stores evaluated profiles in an encrypted SQLite table through SQLCipher, keeping one row per
 * profile name, and tracks which rows still need to be sent. Every public method opens the
 * database itself with the passphrase in key, works through the shared database field, and closes
 * it in its finally block, so callers never open or close it themselves. The insert methods delete
 * rows by name before inserting, and the find methods read by that name. getUnsentProfiles and
 * markPendingForSending form a two-step send cycle driven by the queued and sent flags. Every
 * exception is caught, and the method then returns its default value.
 */
package analytics.storage;

import static android.provider.BaseColumns._ID;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.servicelayer.serialisable.profiles.ProfileReceived;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.common.SdkDateUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * The SQLCipher helper's getReadableDatabase and getWritableDatabase take a passphrase, so every
 * open goes through openReadable or openWritable, which pass key.
 */
public class ProfileDatabase extends SQLiteOpenHelper
{
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade, which drops the table, so every stored
   * profile and its send flags are lost.
   */
  private static final int VERSION = 1;
  private static final String DATABASE_NAME = "norrilor_profile.db";
  private static final String TABLE_NAME = "norrilor_profile_table";

  private static final String PROFILE_ID_COLUMN = "profile_id";
  private static final String SERIALISED_COLUMN = "serialised";
  private static final String PROFILE_NAME_COLUMN = "profile_name";
  private static final String PROFILE_VERSION_COLUMN = "profile_version";
  private static final String CVCQL_VERSION_COLUMN = "cvcql_version";
  private static final String EXPIRY_COLUMN = "expiry";
  private static final String UPDATE_EVERY_COLUMN = "update_every";
  private static final String BELONGS_COLUMN = "belongs";
  private static final String TIMESTAMP_COLUMN = "timestamp";
  private static final String OFFSET_COLUMN = "offset";
  private static final String POI_DEPENDENCIES_COLUMN = "poi_dependencies";
  private static final String PROFILE_DEPENDENCIES_COLUMN = "profile_dependencies";
  private static final String SL_QUEUED_COLUMN = "sl_queued";
  private static final String SL_SENT_COLUMN = "sl_sent";

  /**
   * The cursor readers use fixed indices into this array: 1 is profile_id, 8 belongs, 9 timestamp,
   * 11 and 12 the two dependency lists. Reordering it breaks cursorToContainerProfile, findBelongs
   * and getUnsentProfiles.
   */
  public static final String[] columns = { _ID, PROFILE_ID_COLUMN, SERIALISED_COLUMN, PROFILE_NAME_COLUMN, PROFILE_VERSION_COLUMN, CVCQL_VERSION_COLUMN, EXPIRY_COLUMN, UPDATE_EVERY_COLUMN, BELONGS_COLUMN, TIMESTAMP_COLUMN, OFFSET_COLUMN, PROFILE_DEPENDENCIES_COLUMN, POI_DEPENDENCIES_COLUMN, SL_QUEUED_COLUMN, SL_SENT_COLUMN };

  /**
   * The two flag pairs form the send cycle: a new row is unqueued and unsent, getUnsentProfiles marks
   * it queued, and markPendingForSending clears queued and records whether it was sent.
   */
  private static final int UNQUEUED = 0;
  private static final int QUEUED = 1;

  private static final int UNSENT = 0;
  private static final int SENT = 1;

  /**
   * The first constructor in the process fills this static, and later instances reuse it without
   * calling AesCbcWithIntegrity again.
   */
  public static String sharedKey;
  /**
   * Holds only the handle from the most recent openReadable or openWritable call. The method that
   * opened it uses it and then closes it.
   */
  public SQLiteDatabase database;

  /**
   * The passphrase for every open. If it differs from the one the file was created with, opening
   * throws, and each public method returns its default.
   */
  public final String key;
  public final String logTag = "r";

  public ProfileDatabase(Context context){
    super(context, DATABASE_NAME, null, VERSION);

    // Only the first element of the returned pair is used, cast to String.
    if (sharedKey == null) {
      sharedKey = (String) AesCbcWithIntegrity.c(context).first;
    }
    key = sharedKey;

    context.getDatabasePath(DATABASE_NAME).getPath();
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // The two dependency columns hold JSON arrays of strings written by Gson. The belongs column
    // holds the number that ProfileTrilean.getProfileTrilean converts to and from.
    db.execSQL("create table " + TABLE_NAME + "(" +
        _ID + " integer primary key autoincrement, "+
        PROFILE_ID_COLUMN + " text not null, "+
        SERIALISED_COLUMN + " text not null, "+
        PROFILE_NAME_COLUMN + " text not null, "+
        PROFILE_VERSION_COLUMN + " integer default 0, "+
        CVCQL_VERSION_COLUMN + " text not null, "+
        EXPIRY_COLUMN + " integer default 0, "+
        UPDATE_EVERY_COLUMN + " integer default 0, "+
        BELONGS_COLUMN + " integer default 0, "+
        TIMESTAMP_COLUMN + " integer default 0, "+
        OFFSET_COLUMN + " integer default 0, "+
        PROFILE_DEPENDENCIES_COLUMN + " text not null, "+
        POI_DEPENDENCIES_COLUMN + " text not null, "+
        SL_QUEUED_COLUMN + " integer default 0, "+
        SL_SENT_COLUMN + " integer default 0);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // The table is dropped and rebuilt with no migration, so stored rows do not survive a version
    // change.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(db);
  }

  /**
   * Reads the row the cursor currently points at, using the fixed indices described on columns, so
   * the cursor must already be on a row. The belongs integer becomes a ProfileTrilean, and both
   * JSON columns are parsed back into List<String>.
   */
  private ContainerProfile cursorToContainerProfile(Cursor cursor, Gson gson, Type listType) {
    ContainerProfile profile = new ContainerProfile();
    profile.setTimestamp(cursor.getLong(9));
    profile.setBelongs(ProfileTrilean.getProfileTrilean(cursor.getInt(8)));
    profile.setCvcqlVersion(cursor.getString(5));
    profile.setExpiry(cursor.getLong(6));
    profile.setOffset(cursor.getLong(10));
    profile.setProfileId(cursor.getString(1));
    profile.setProfileName(cursor.getString(3));
    profile.setProfileVersion(cursor.getInt(4));
    profile.setUpdateEvery(cursor.getLong(7));
    profile.setSerialisedProfile(cursor.getString(2));

    // Gson writes a null list as the text null and reads that back as null, so a profile stored
    // with no dependency list comes back with null rather than an empty list.
    List<String> list = gson.fromJson(cursor.getString(11), listType);
    profile.setProfileDependencies(list);
    list = gson.fromJson(cursor.getString(12), listType);
    profile.setPoiDependencies(list);

    return profile;
  }

  //Inserts a single profile and returns the number of rows in the table
  public long insertProfile(ContainerProfile containerProfile){
    Gson gson = new Gson();
    Type listType = new TypeToken<List<String>>(){}.getType();
    long count = 0;
    // If opening or any statement fails, the exception is swallowed and the method returns 0.
    try {
      openWritable();
      if (database.isOpen()) {
        // The delete and the insert run in one transaction, so a failure rolls both back and the
        // previous row for that name stays.
        database.beginTransaction();
        // The profile's earlier result is replaced, so the lookups by name read the current one.
        database.delete(TABLE_NAME, PROFILE_NAME_COLUMN + " LIKE ?", new String[]{containerProfile.getProfileName()});
        SQLiteStatement statement = database.compileStatement("insert into "+TABLE_NAME+" ("+
            PROFILE_ID_COLUMN+", "+
            SERIALISED_COLUMN+", "+
            PROFILE_NAME_COLUMN+", "+
            PROFILE_VERSION_COLUMN+", "+
            CVCQL_VERSION_COLUMN+", "+
            EXPIRY_COLUMN+", "+
            UPDATE_EVERY_COLUMN+", "+
            BELONGS_COLUMN+", "+
            TIMESTAMP_COLUMN+", "+
            OFFSET_COLUMN+", "+
            PROFILE_DEPENDENCIES_COLUMN+", "+
            POI_DEPENDENCIES_COLUMN+", "+
            SL_QUEUED_COLUMN+", "+
            SL_SENT_COLUMN+")"+
            " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        statement.bindString(1, containerProfile.getProfileId());
        statement.bindString(2, containerProfile.getSerialisedProfile());
        statement.bindString(3, containerProfile.getProfileName());
        statement.bindLong(4, containerProfile.getProfileVersion());
        statement.bindString(5, containerProfile.getCvcqlVersion());
        statement.bindLong(6, containerProfile.getExpiry());
        statement.bindLong(7, containerProfile.getUpdateEvery());
        // The trilean is converted to its number here, and cursorToContainerProfile and
        // findBelongs convert it back with getProfileTrilean(int).
        statement.bindDouble(8, ProfileTrilean.getProfileTrilean(containerProfile.isBelongs()));
        statement.bindLong(9, containerProfile.getTimestamp());
        statement.bindLong(10, containerProfile.getOffset());
        statement.bindString(11, gson.toJson(containerProfile.getProfileDependencies(), listType));
        statement.bindString(12, gson.toJson(containerProfile.getPoiDependencies(), listType));
        // New rows start unqueued and unsent, which is exactly the filter getUnsentProfiles selects
        // on.
        statement.bindDouble(13, UNQUEUED);
        statement.bindDouble(14, UNSENT);
        statement.executeInsert();
        database.setTransactionSuccessful();
        // The count is taken inside the still-open transaction, so it includes the new row.
        // Example: 3 rows exist; a new name gives 4, while a name already stored gives 3, because
        // its old row was deleted first.
        count = DatabaseUtils.queryNumEntries(database, TABLE_NAME);
      }
    }
    catch (IllegalStateException ise) {
    }
    catch(SQLException sqle) {
    }
    catch (Exception other) {
    }
    finally {
      // endTransaction commits only when setTransactionSuccessful ran and rolls back otherwise. If
      // openWritable threw, database may be null, and the resulting exception is caught by the
      // inner catch.
      try{
        if (database.isOpen()) {
          database.endTransaction();
          close();
        }
      }
      catch (Exception other) {
      }
    }

    return count;
  }

  /**
   * The whole list goes into one transaction, so any failure rolls back every row and returns 0.
   * An empty list commits nothing and returns the current row count.
   */
  public long insertProfiles(List<ContainerProfile> containerProfiles){
    Gson gson = new Gson();
    Type listType = new TypeToken<List<String>>(){}.getType();
    long count = 0;
    try {
      openWritable();
      if (database.isOpen()) {
        database.beginTransaction();
        // The statement is compiled once and rebound for each profile in the loop.
        SQLiteStatement statement = database.compileStatement("insert into "+TABLE_NAME+" ("+
            PROFILE_ID_COLUMN+", "+
            SERIALISED_COLUMN+", "+
            PROFILE_NAME_COLUMN+", "+
            PROFILE_VERSION_COLUMN+", "+
            CVCQL_VERSION_COLUMN+", "+
            EXPIRY_COLUMN+", "+
            UPDATE_EVERY_COLUMN+", "+
            BELONGS_COLUMN+", "+
            TIMESTAMP_COLUMN+", "+
            OFFSET_COLUMN+", "+
            PROFILE_DEPENDENCIES_COLUMN+", "+
            POI_DEPENDENCIES_COLUMN+", "+
            SL_QUEUED_COLUMN+", "+
            SL_SENT_COLUMN+")"+
            " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for (ContainerProfile containerProfile : containerProfiles) {
          // Deleting inside the loop means a later entry with the same name replaces an earlier
          // one from the same batch. Example: for A version 1 followed by A version 2, only the
          // version 2 row remains.
          database.delete(TABLE_NAME, PROFILE_NAME_COLUMN + " LIKE ?", new String[]{containerProfile.getProfileName()});
          statement.bindString(1, containerProfile.getProfileId());
          statement.bindString(2, containerProfile.getSerialisedProfile());
          statement.bindString(3, containerProfile.getProfileName());
          statement.bindLong(4, containerProfile.getProfileVersion());
          statement.bindString(5, containerProfile.getCvcqlVersion());
          statement.bindLong(6, containerProfile.getExpiry());
          statement.bindLong(7, containerProfile.getUpdateEvery());
          statement.bindDouble(8, ProfileTrilean.getProfileTrilean(containerProfile.isBelongs()));
          statement.bindLong(9, containerProfile.getTimestamp());
          statement.bindLong(10, containerProfile.getOffset());
          statement.bindString(11, gson.toJson(containerProfile.getProfileDependencies(), listType));
          statement.bindString(12, gson.toJson(containerProfile.getPoiDependencies(), listType));
          statement.bindDouble(13, UNQUEUED);
          statement.bindDouble(14, UNSENT);
          statement.executeInsert();
          // Clears the parameters before the next profile rebinds all fourteen.
          statement.clearBindings();
        }
        database.setTransactionSuccessful();
        count = DatabaseUtils.queryNumEntries(database, TABLE_NAME);
      }
    }
    catch (IllegalStateException ise) {
    }
    catch(SQLException sqle) {
    }
    catch (Exception other) {
    }
    finally {
      try{
        if (database.isOpen()) {
          database.endTransaction();
          close();
        }
      }
      catch (Exception other) {
      }
    }

    return count;
  }

  //Closes anyway
  public ProfileTrilean findBelongs(String profileName){
    //Default is ProfileTrilean.INDETERMINATE
    ProfileTrilean profileTrilean = ProfileTrilean.INDETERMINATE;

    try {
      openReadable();
      if (database.isOpen()) {
        // The insert methods delete by this same LIKE match before inserting, so one row per name
        // is expected, and the limit of 1 reads at most one.
        Cursor cursor = database.query(TABLE_NAME, columns,PROFILE_NAME_COLUMN+" LIKE ?", new String[]{profileName},null, null, null, "1");

        if (cursor.moveToFirst()) {
          profileTrilean = ProfileTrilean.getProfileTrilean(cursor.getInt(8));
        }

        cursor.close();
      }
    }
    catch (IllegalStateException ise) {
    }
    catch(SQLException sqle) {
    }
    catch (Exception other) {
    }
    finally {
      try{
        if (database.isOpen()) {
          close();
        }
      }
      catch (Exception other) {
      }
    }

    return profileTrilean;
  }

  /**
   * Deletes every row without a transaction. It returns true once the delete call finishes, and
   * false if opening or deleting throws.
   */
  public boolean clearAll(){
    boolean didClear = false;
    try {
      openWritable();
      if (database.isOpen()) {
        //Returns number of rows but not required
        database.delete(TABLE_NAME, null, null);
        didClear = true;
      }
    }
    catch (IllegalStateException ise) {
    }
    catch(SQLException sqle) {
    }
    catch (Exception other) {
    }
    finally {
      try{
        if (database.isOpen()) {
          close();
        }
      }
      catch (Exception other) {
      }
    }
    return didClear;
  }

  //Closes anyway
  public Pair<ProfileTrilean, ContainerProfile> findProfile(String profileName){
    //Default is ProfileTrilean.INDETERMINATE, null
    ProfileTrilean profileTrilean = ProfileTrilean.INDETERMINATE;
    ContainerProfile profile = null;

    try {
      openReadable();
      if (database.isOpen()) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>(){}.getType();
        Cursor cursor = database.query(TABLE_NAME, columns,PROFILE_NAME_COLUMN+" LIKE ?", new String[]{profileName},null, null, null, "1");

        if (cursor.moveToFirst()) {
          profile = cursorToContainerProfile(cursor, gson, listType);
          // Here the trilean is taken from the profile that was just built, so both elements of
          // the pair come from the same row.
          profileTrilean = profile.isBelongs();
        }

        cursor.close();
      }
    }
    catch (IllegalStateException ise) {
    }
    catch(SQLException sqle) {
    }
    catch (Exception other) {
    }
    finally {
      try{
        if (database.isOpen()) {
          close();
        }
      }
      catch (Exception other) {
      }
    }

    return new Pair<>(profileTrilean, profile);
  }

  //Closes anyway
  public List<ContainerProfile> getAllProfiles(){
    ArrayList<ContainerProfile> profiles = new ArrayList<>();

    try {
      openReadable();
      if (database.isOpen()) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>(){}.getType();
        Cursor cursor = database.query(TABLE_NAME, columns,null,null, null, null, null);
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

          profiles.add(cursorToContainerProfile(cursor, gson, listType));

          cursor.moveToNext();
        }

        cursor.close();
      }
    }
    catch (IllegalStateException ise) {
    }
    catch(SQLException sqle) {
    }
    catch (Exception other) {
    }
    finally {
      try{
        if (database.isOpen()) {
          close();
        }
      }
      catch (Exception other) {
      }
    }
    return profiles;
  }

  //Reads the unqueued, unsent rows and marks them queued in the same transaction
  public final List<ProfileReceived> getUnsentProfiles(){
    ArrayList<ProfileReceived> profiles = new ArrayList<>();

    try {
      // A writable handle is needed even though this method reads, because it also updates the
      // flags in the same transaction.
      openWritable();
      if(database.isOpen()) {
        database.beginTransaction();
        // The read and the update below use the same condition inside one transaction, so the rows
        // marked queued are the ones just read. A second call returns none of them until
        // markPendingForSending clears their queued flag.
        Cursor cursor = database.query(TABLE_NAME, columns, SL_QUEUED_COLUMN + " = "+UNQUEUED+" AND " + SL_SENT_COLUMN + " = "+UNSENT, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

          // Each entry carries the formatted timestamp, the profile id, and the lower-cased
          // belongs name. The id is what markPendingForSending matches on later.
          profiles.add(new ProfileReceived(SdkDateUtils.formatMillis(cursor.getLong(9)), cursor.getString(1), ProfileTrilean.getProfileTrilean(cursor.getInt(8)).name().toLowerCase()));

          cursor.moveToNext();
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(SL_QUEUED_COLUMN, QUEUED);

        // The values holds only the queued column, so the sent flag of these rows stays UNSENT.
        database.update(TABLE_NAME, values, SL_QUEUED_COLUMN + " = "+UNQUEUED+" AND " + SL_SENT_COLUMN + " = "+UNSENT, null);
        database.setTransactionSuccessful();
      }
    }
    catch (IllegalStateException ise) {
    }
    catch(SQLException sqle) {
    }
    catch (Exception other) {
    }
    finally {
      try{
        if (database.isOpen()) {
          database.endTransaction();
          close();
        }
      }
      catch (Exception other) {
      }
    }
    return profiles;
  }

  /**
   * Updates every row whose profile_id appears in the list and returns the number of rows changed,
   * or 0 on failure. Several rows sharing one id are all updated.
   */
  public final int markPendingForSending(List<ProfileReceived> profiles, boolean sent){
    int returnedRows = 0;
    try {
      openWritable();
      if(database.isOpen()) {
        database.beginTransaction();
        int len = profiles.size();
        // Builds one placeholder per entry so the ids are bound rather than concatenated. Example:
        // three profiles give profile_id IN (?,?,?) with the three ids as arguments.
        String queryString = PROFILE_ID_COLUMN+" IN ("+TextUtils.join(",", Collections.nCopies(len, "?"))+")";
        String[] queryArgs = new String[len];
        for (int i=0;i<queryArgs.length;i++) queryArgs[i] = profiles.get(i).getProfile_id();

        ContentValues values = new ContentValues();
        // Queued is cleared on both outcomes. With sent false the rows become eligible for
        // getUnsentProfiles again.
        values.put(SL_QUEUED_COLUMN, UNQUEUED);
        // With sent true a row becomes queued 0 and sent 1, and it no longer matches the filter in
        // getUnsentProfiles.
        values.put(SL_SENT_COLUMN, sent ? SENT : UNSENT);
        returnedRows = database.update(TABLE_NAME, values, queryString, queryArgs);
        database.setTransactionSuccessful();
      }
    }
    catch (IllegalStateException ise) {
    }
    catch(SQLException sqle) {
    }
    catch (Exception other) {
    }
    finally {
      try{
        if (database.isOpen()) {
          database.endTransaction();
          close();
        }
      }
      catch (Exception other) {
      }
    }
    return returnedRows;

  }

  @Override
  public void close(){
    database.close();
  }

  /**
   * Replaces database with a handle opened with key. The caller's finally block later closes it
   * through close.
   */
  public void openReadable(){
    database = getReadableDatabase(key);
  }

  /**
   * Every write path and getUnsentProfiles go through here, because they need both the transaction
   * and the update on the same handle.
   */
  public void openWritable(){
    database = getWritableDatabase(key);
  }
}
