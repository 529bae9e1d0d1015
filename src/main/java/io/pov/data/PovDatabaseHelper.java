/*
 * Keeps a local SQLite table of povs keyed by id, with an insert and a lookup by id. Each call
 * opens the database and closes it before returning. A version change drops and recreates the
 * table, so stored rows are lost.
 */
package io.pov.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PovDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "povio_povs.db";
    /**
     * Changing this number runs onUpgrade, which drops every stored pov.
     */
    public static final int DATABASE_VERSION = 11;
    private static final String TABLE_NAME = "povs";

    private static final String KEY_ID = "id";
    private static final String KEY_AUTHOR_NAME = "author_name";
    private static final String KEY_AUTHOR_ID = "author_id";
    private static final String KEY_POV_URL = "pov_url";
    private static final String KEY_POV_LOCATION = "pov_location";
    private static final String KEY_POV_TIMESTAMP = "pov_timestamp";
    private static final String KEY_ASKED_BACK = "asked_back";
    private static final String KEY_LIKED = "liked";

    public PovDatabaseHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is stored as TEXT with UNIQUE ON CONFLICT REPLACE, so adding a pov whose id is
        // already stored replaces the old row instead of failing.
        String povsTableQuery = "CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " TEXT NOT NULL, "
                + KEY_AUTHOR_NAME + " TEXT, " + KEY_AUTHOR_ID + " INTEGER, "
                + KEY_POV_URL + " TEXT, " + KEY_POV_LOCATION + " TEXT, "
                + KEY_POV_TIMESTAMP + " INTEGER, " + KEY_ASKED_BACK + " INTEGER, "
                + KEY_LIKED + " INTEGER, UNIQUE (" + KEY_ID + ") ON CONFLICT REPLACE)";

        db.execSQL(povsTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        if (oldVersion != newVersion) {
            // The table is recreated from scratch; no rows are carried over.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            // Create tables again
            onCreate(db);
        }

    }

    public void add(Pov pov) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, pov.id);
        values.put(KEY_AUTHOR_ID, pov.author_id);
        values.put(KEY_AUTHOR_NAME, pov.author_name);
        values.put(KEY_POV_URL, pov.pov_url);
        values.put(KEY_POV_LOCATION, pov.pov_location);
        values.put(KEY_POV_TIMESTAMP, pov.pov_timestamp);
        // Booleans are stored as 1 or 0, and get compares them with 1 when reading them back.
        values.put(KEY_ASKED_BACK, pov.asked_back);
        values.put(KEY_LIKED, pov.liked);

        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection

    }

    public Pov get(int id) {
        Pov pov;
        SQLiteDatabase db = this.getReadableDatabase();

        // The id is matched as a string against the TEXT column. Author id and pov id are read as
        // strings and parsed back to int.
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_AUTHOR_ID, KEY_POV_URL, KEY_POV_LOCATION,
                        KEY_POV_TIMESTAMP, KEY_ASKED_BACK, KEY_LIKED},
                KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            pov = new Pov(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)),
                    cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5) == 1,
                    cursor.getInt(6) == 1);
            cursor.close();
            db.close();

        } else {
            // With no matching row the database is still closed, and the method returns null.
            cursor.close();
            db.close();
            return null;
        }
        return pov;
    }

    
}
