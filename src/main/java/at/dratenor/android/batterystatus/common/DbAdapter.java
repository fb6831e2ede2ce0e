/*
 * Stores battery readings as rows of id, time and value in one SQLite table of the database
 * "data". Callers must call open() before any query, insert or clear, and close() afterwards; open
 * builds a helper and keeps its writable handle in mDb. Clearing reuses the helper's upgrade
 * routine, which drops and recreates the table, and that same routine runs when an older schema
 * version is found, so old readings are discarded rather than migrated.
 */
package at.dratenor.android.batterystatus.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_TIME = "time";
    public static final String KEY_VALUE = "value";
    private static final String DATABASE_TABLE_VALUES = "battery_values";
    private static final String DATABASE_NAME = "data";
    private static final String CREATE_TABLE_VALUES =
            "create table "+DATABASE_TABLE_VALUES+" (_id integer primary key autoincrement, time integer not null, value integer not null);";
    private final Context mContext;
    private static final int DATABASE_VERSION = 2;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DbAdapter(Context ctx)
    {
        this.mContext = ctx;
    }

    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        mDbHelper.close();
    }

    // drops and recreates the values table
    public void clear()
    {
        // The version numbers are ignored by onUpgrade, so passing 1 and 1 just triggers the drop
        // and recreate.
        mDbHelper.onUpgrade(mDb, 1, 1);
    }

    public Cursor getValues()
    {
        // Rows come back newest first.
        return mDb.query(DATABASE_TABLE_VALUES, new String[] {KEY_ROWID, KEY_TIME, KEY_VALUE}, null, null, null, null, KEY_TIME + " DESC");
    }

    public Cursor getValues(String order, int count)
    {
        // The order and count are spliced into the ORDER BY text; for example "ASC" and 10 give
        // "time ASC LIMIT 10", the ten oldest readings.
        return mDb.query(DATABASE_TABLE_VALUES, new String[] {KEY_ROWID, KEY_TIME, KEY_VALUE}, null, null, null, null, KEY_TIME + " " + order + " LIMIT " + count);
    }

    public long createValue(Long time, int value)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_TIME, time);
        values.put(KEY_VALUE, value);

        // Returns the new row id, or -1 if the insert fails.
        return mDb.insert(DATABASE_TABLE_VALUES, null, values);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(CREATE_TABLE_VALUES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_VALUES);
            onCreate(db);
        }

    }

}
