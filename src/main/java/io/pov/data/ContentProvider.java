/*
 * Exposes three local SQLite tables (notifications, friend requests and contacts) to the rest of
 * the app through content URIs under one authority. A static UriMatcher turns each incoming URI
 * into an integer code. Each of the four public operations switches on that code and calls a
 * private per-table helper, which opens the database through the nested SQLiteOpenHelper and runs
 * one SQLiteDatabase call. Inserts and deletes that change rows notify observers through the
 * ContentResolver. The public column-name constants are what callers use to build ContentValues,
 * selections and projections, and the schema is rebuilt from scratch when an upgrade to
 * DATABASE_VERSION runs.
 */
package io.pov.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class ContentProvider extends android.content.ContentProvider
{

    /**
     * Log tag, also used by the nested helper when it logs an upgrade.
     */
    public static final String TAG = ContentProvider.class.getSimpleName();

    /**
     * File name of the SQLite database that the helper opens in the app's private database
     * directory.
     */
    public static final String DATABASE_NAME = "povio.db";

    /**
     * Raising this number makes onUpgrade drop and recreate all three tables on the next database
     * open, discarding every stored row.
     */
    public static final int DATABASE_VERSION = 18;


    // content provider authority
    private static final String PROVIDER_NAME = "io.pov.contentprovider";


    // notifications

    public static final Uri NOTIFICATIONS_URI = Uri.parse("content://" + PROVIDER_NAME + "/notifications");


    // endpoint
    private static final String NOTIFICATIONS_NAME = "notifications";

    // table
    private static final String NOTIFICATIONS_TABLE_NAME = NOTIFICATIONS_NAME;


    // columns

    public static final String NOTIFICATIONS_KEY_ID = "_id"; // Integer

    public static final String NOTIFICATIONS_KEY_ACTION_TYPE = "action_type"; // Integer

    public static final String NOTIFICATIONS_KEY_TIMESTAMP = "timestamp"; // Integer

    public static final String NOTIFICATIONS_KEY_SENDER_ID = "sender_id"; // Integer

    public static final String NOTIFICATIONS_KEY_SENDER_NAME = "sender_name"; // Text

    public static final String NOTIFICATIONS_KEY_SENDER_AVATAR_URL = "sender_avatar_url"; // Text

    public static final String NOTIFICATIONS_KEY_SENDER_AVATAR_LARGE_URL = "sender_avatar_large_url"; // Text

    public static final String NOTIFICATIONS_KEY_MESSAGE = "message"; // Text


    /**
     * From here on the notification columns have no NOT NULL constraint in the table, so a
     * notification can be stored with any of them absent.
     */
    public static final String NOTIFICATIONS_KEY_POV_ID = "pov_id"; // Integer

    public static final String NOTIFICATIONS_KEY_POV_PRIVATE = "pov_private"; // Integer

    public static final String NOTIFICATIONS_KEY_POV_TIMESTAMP = "pov_timestamp"; // Integer

    public static final String NOTIFICATIONS_KEY_POV_PICTURE_URL = "pov_picture_url"; // Text

    public static final String NOTIFICATIONS_KEY_POV_PICTURE_THUMB_URL = "pov_picture_thumb_url"; // Text

    public static final String NOTIFICATIONS_KEY_POV_LOCATION = "pov_location"; // Text


    public static final String NOTIFICATIONS_KEY_PARENT_POV_ID = "parent_pov_id"; // Integer

    public static final String NOTIFICATIONS_KEY_PARENT_POV_TIMESTAMP = "parent_pov_timestamp"; // Integer

    public static final String NOTIFICATIONS_KEY_PARENT_POV_PICTURE_URL = "parent_pov_picture_url"; // Text

    public static final String NOTIFICATIONS_KEY_PARENT_POV_PICTURE_THUMB_URL = "parent_pov_picture_thumb_url"; // Text

    public static final String NOTIFICATIONS_KEY_PARENT_POV_LOCATION = "parent_pov_location"; // Text


    /**
     * Lists every notifications column in the same order as the CREATE statement, so a cursor
     * using this as its projection has the table's column indices.
     */
    public static final String[] NOTIFICATIONS_COLUMNS = {
        NOTIFICATIONS_KEY_ID,
        NOTIFICATIONS_KEY_ACTION_TYPE,
        NOTIFICATIONS_KEY_TIMESTAMP,
        NOTIFICATIONS_KEY_SENDER_ID,
        NOTIFICATIONS_KEY_SENDER_NAME,
        NOTIFICATIONS_KEY_SENDER_AVATAR_URL,
        NOTIFICATIONS_KEY_SENDER_AVATAR_LARGE_URL,
        NOTIFICATIONS_KEY_MESSAGE,
        NOTIFICATIONS_KEY_POV_ID,
        NOTIFICATIONS_KEY_POV_PRIVATE,
        NOTIFICATIONS_KEY_POV_TIMESTAMP,
        NOTIFICATIONS_KEY_POV_PICTURE_URL,
        NOTIFICATIONS_KEY_POV_PICTURE_THUMB_URL,
        NOTIFICATIONS_KEY_POV_LOCATION,
        NOTIFICATIONS_KEY_PARENT_POV_ID,
        NOTIFICATIONS_KEY_PARENT_POV_TIMESTAMP,
        NOTIFICATIONS_KEY_PARENT_POV_PICTURE_URL,
        NOTIFICATIONS_KEY_PARENT_POV_PICTURE_THUMB_URL,
        NOTIFICATIONS_KEY_PARENT_POV_LOCATION,
    };


    // friend requests

    public static final Uri FRIEND_REQUESTS_URI = Uri.parse("content://" + PROVIDER_NAME + "/friend_requests");


    // endpoint
    private static final String FRIEND_REQUESTS_NAME = "friend_requests";

    // table
    private static final String FRIEND_REQUESTS_TABLE_NAME = FRIEND_REQUESTS_NAME;


    // columns

    public static final String FRIEND_REQUESTS_KEY_ID = "_id"; // Integer

    /**
     * All three friend-request columns are NOT NULL, so an insert that leaves any of them out
     * fails and insert returns a null Uri.
     */
    public static final String FRIEND_REQUESTS_KEY_TIMESTAMP = "timestamp"; // Integer

    public static final String FRIEND_REQUESTS_KEY_SENDER_ID = "sender_id"; // Integer


    // contacts

    public static final Uri CONTACTS_URI = Uri.parse("content://" + PROVIDER_NAME + "/contacts");


    // endpoint
    private static final String CONTACTS_NAME = "contacts";

    // table
    private static final String CONTACTS_TABLE_NAME = CONTACTS_NAME;


    // columns

    public static final String CONTACTS_KEY_ID = "_id"; // Integer

    public static final String CONTACTS_KEY_NAME = "name"; // Text

    public static final String CONTACTS_KEY_AVATAR_URL = "avatar_url"; // Text

    public static final String CONTACTS_KEY_AVATAR_LARGE_URL = "avatar_large_url"; // Text

    public static final String CONTACTS_KEY_FOLLOW = "follow"; // Integer

    public static final String CONTACTS_KEY_IS_PRIVATE = "is_private"; // Integer

    public static final String CONTACTS_KEY_FOLLOW_REQUEST_SENT = "follow_request_sent"; // Integer

    public static final String CONTACTS_KEY_FEATURED = "featured"; // Integer

    public static final String CONTACTS_KEY_COMMON = "common"; // Integer

    public static final String CONTACTS_KEY_STUNT = "stunt"; // Integer

    public static final String CONTACTS_KEY_POV_REQUEST_SENT = "pov_request_sent"; // Text

    /**
     * An insert that leaves this column out stores -1 rather than NULL, because of the table's
     * DEFAULT; the same holds for following_count.
     */
    public static final String CONTACTS_KEY_FOLLOWERS_COUNT = "followers_count"; // Integer, default -1

    public static final String CONTACTS_KEY_FOLLOWING_COUNT = "following_count"; // Integer, default -1

    public static final String CONTACTS_KEY_TITLE = "title"; // Text

    public static final String CONTACTS_KEY_BEST = "best"; // Integer

    public static final String CONTACTS_KEY_POPULAR = "popular"; // Integer

    public static final String CONTACTS_KEY_RECENTLY_ADDED = "recently_added"; // Integer

    /**
     * Holds the same seventeen columns as the contacts table, but not in declaration order, so
     * index-based reads through this projection must follow this array's order.
     */
    public static final String[] CONTACTS_COLUMNS = {
        CONTACTS_KEY_ID,
        CONTACTS_KEY_NAME,
        CONTACTS_KEY_AVATAR_URL,
        CONTACTS_KEY_AVATAR_LARGE_URL,
        CONTACTS_KEY_FOLLOW,
        CONTACTS_KEY_IS_PRIVATE,
        CONTACTS_KEY_FOLLOW_REQUEST_SENT,
        CONTACTS_KEY_FEATURED,
        CONTACTS_KEY_STUNT,
        CONTACTS_KEY_BEST,
        CONTACTS_KEY_POV_REQUEST_SENT,
        CONTACTS_KEY_COMMON,
        CONTACTS_KEY_FOLLOWERS_COUNT,
        CONTACTS_KEY_FOLLOWING_COUNT,
        CONTACTS_KEY_TITLE,
        CONTACTS_KEY_POPULAR,
        CONTACTS_KEY_RECENTLY_ADDED,
    };


    /**
     * Match codes returned by uriMatcher: odd codes stand for a whole table, even codes for a
     * single row addressed by a numeric id segment.
     */
    private static final int NOTIFICATIONS = 1;

    private static final int NOTIFICATIONS_ID = 2;

    private static final int FRIEND_REQUESTS = 3;

    private static final int FRIEND_REQUESTS_ID = 4;

    private static final int CONTACTS = 5;

    private static final int CONTACTS_ID = 6;


    private static final UriMatcher uriMatcher;

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, NOTIFICATIONS_NAME, NOTIFICATIONS);
        uriMatcher.addURI(PROVIDER_NAME, NOTIFICATIONS_NAME + "/#", NOTIFICATIONS_ID);

        uriMatcher.addURI(PROVIDER_NAME, FRIEND_REQUESTS_NAME, FRIEND_REQUESTS);
        uriMatcher.addURI(PROVIDER_NAME, FRIEND_REQUESTS_NAME + "/#", FRIEND_REQUESTS_ID);

        uriMatcher.addURI(PROVIDER_NAME, CONTACTS_NAME, CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, CONTACTS_NAME + "/#", CONTACTS_ID);
    }


    /**
     * Only the three table URIs have a type, and the returned string is the bare table name; row
     * URIs such as .../contacts/7 fall to default and throw IllegalArgumentException.
     */
    @Override
    public String getType (Uri uri)
    {
        String type;

        switch (uriMatcher.match(uri))
        {
            case NOTIFICATIONS:
                type = NOTIFICATIONS_NAME;
                break;

            case FRIEND_REQUESTS:
                type = FRIEND_REQUESTS_NAME;
                break;

            case CONTACTS:
                type = CONTACTS_NAME;
                break;

            default:
                throw new IllegalArgumentException();
        }

        return type;
    }


    @Override
    public boolean onCreate ()
    {
        // Constructing the helper opens nothing; the database file is created or upgraded on the
        // first getReadableDatabase or getWritableDatabase call in a helper method below.
        databaseHelper = new DatabaseHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);

        return databaseHelper != null;
    }


    @Override
    public Uri insert (Uri uri, ContentValues values)
    {
        Uri result;

        // Only the three table URIs are accepted; a row URI or an unknown one throws SQLException,
        // so callers insert into the collection URI.
        switch (uriMatcher.match(uri))
        {
            case NOTIFICATIONS:
                result = insertNotifications (values);
                break;

            case FRIEND_REQUESTS:
                result = insertFriendRequests (values);
                break;

            case CONTACTS:
                result = insertContacts (values);
                break;

            default:
                throw new SQLException("Failed to insert row into " + uri);
        }

        return result;
    }


    @Override
    public int delete (Uri uri, String where, String[] args)
    {
        int deletedRows;

        // A null where clause passes straight through to SQLiteDatabase.delete, which then removes
        // every row of the matched table.
        switch (uriMatcher.match(uri))
        {
            case NOTIFICATIONS:
                deletedRows = deleteNotifications (where, args);
                break;

            case FRIEND_REQUESTS:
                deletedRows = deleteFriendRequests (where, args);
                break;

            case CONTACTS:
                deletedRows = deleteContacts (where, args);
                break;

            default:
                throw new SQLException("Failed to insert delete row from " + uri);
        }

        return deletedRows;
    }


    @Override
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor;

        // Projection, selection, arguments and sort order reach SQLiteDatabase.query unchanged,
        // with no grouping or having; a row URI is rejected rather than turned into an _id filter.
        switch (uriMatcher.match(uri))
        {
            case NOTIFICATIONS:
                cursor = queryNotifications (projection, selection, selectionArgs, sortOrder);
                break;

            case FRIEND_REQUESTS:
                cursor = queryFriendRequests (projection, selection, selectionArgs, sortOrder);
                break;

            case CONTACTS:
                cursor = queryContacts (projection, selection, selectionArgs, sortOrder);
                break;

            default:
                throw new SQLException("Failed to query " + uri);
        }

        return cursor;
    }


    @Override
    public int update (Uri uri, ContentValues values, String whereClause, String[] whereArgs)
    {
        int updatedRows;

        // None of the update helpers calls notifyChange, unlike insert and delete, so observers of
        // these URIs hear nothing about updated rows.
        switch (uriMatcher.match(uri))
        {
            case NOTIFICATIONS:
                updatedRows = updateNotifications (values, whereClause, whereArgs);
                break;

            case FRIEND_REQUESTS:
                updatedRows = updateFriendRequests (values, whereClause, whereArgs);
                break;

            case CONTACTS:
                updatedRows = updateContacts (values, whereClause, whereArgs);
                break;

            default:
                throw new SQLException("Failed to query " + uri);
        }

        return updatedRows;
    }


    /**
     * Set in onCreate and shared by every helper method; SQLiteOpenHelper caches the open
     * database, so repeated get...Database calls reuse one connection.
     */
    protected DatabaseHelper databaseHelper;


    private Cursor queryNotifications (String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The readable database is normally the same writable connection; it is opened read-only
        // only when the disk cannot be written.
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        return database.query(NOTIFICATIONS_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }


    private int updateNotifications (ContentValues values, String whereClause, String[] whereArgs)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        return database.update(NOTIFICATIONS_TABLE_NAME, values, whereClause, whereArgs);
    }


    private int deleteNotifications (String where, String[] args)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        int rows = database.delete(NOTIFICATIONS_TABLE_NAME, where, args);
        // The notification goes to the table URI, and only when at least one row was removed, so
        // deleting a missing id wakes no observer.
        if (rows > 0)
            getContext().getContentResolver().notifyChange(NOTIFICATIONS_URI, null);

        return rows;
    }


    private Uri insertNotifications (ContentValues values)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        // The table's UNIQUE(_id) ON CONFLICT REPLACE turns an insert with an existing _id into a
        // replacement of the old row; other failures, such as a NOT NULL violation, make insert
        // return -1.
        long id = database.insert(NOTIFICATIONS_TABLE_NAME, "", values);

        Uri insertedUri = null;

        if (id > 0)
        {
            // The appended number is the rowid that insert returns; _id is not declared as the
            // primary key, so this rowid need not equal the _id stored in the row.
            insertedUri = ContentUris.withAppendedId(NOTIFICATIONS_URI, id);
            getContext().getContentResolver().notifyChange(insertedUri, null); // notify observers
        }

        return insertedUri;
    }


    private Cursor queryFriendRequests (String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        return database.query(FRIEND_REQUESTS_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }


    private int updateFriendRequests (ContentValues values, String whereClause, String[] whereArgs)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        return database.update(FRIEND_REQUESTS_TABLE_NAME, values, whereClause, whereArgs);
    }


    private int deleteFriendRequests (String where, String[] args)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        int rows = database.delete(FRIEND_REQUESTS_TABLE_NAME, where, args);
        if (rows > 0)
            getContext().getContentResolver().notifyChange(FRIEND_REQUESTS_URI, null);

        return rows;
    }


    private Uri insertFriendRequests (ContentValues values)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        // A repeated request _id replaces the stored row; a missing timestamp or sender_id
        // violates NOT NULL and yields a null Uri.
        long id = database.insert(FRIEND_REQUESTS_TABLE_NAME, "", values);

        Uri insertedUri = null;

        if (id > 0)
        {
            insertedUri = ContentUris.withAppendedId(FRIEND_REQUESTS_URI, id);
            getContext().getContentResolver().notifyChange(insertedUri, null); // notify observers
        }

        return insertedUri;
    }


    private Cursor queryContacts (String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        return database.query(CONTACTS_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }


    private int updateContacts (ContentValues values, String whereClause, String[] whereArgs)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        return database.update(CONTACTS_TABLE_NAME, values, whereClause, whereArgs);
    }


    private int deleteContacts (String where, String[] args)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        int rows = database.delete(CONTACTS_TABLE_NAME, where, args);
        if (rows > 0)
            getContext().getContentResolver().notifyChange(CONTACTS_URI, null);

        return rows;
    }


    private Uri insertContacts (ContentValues values)
    {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        // Replacement deletes the old contact row first, so any column left out of values becomes
        // NULL, or -1 for the two count columns, instead of keeping its old value.
        long id = database.insert(CONTACTS_TABLE_NAME, "", values);

        Uri insertedUri = null;

        if (id > 0)
        {
            insertedUri = ContentUris.withAppendedId(CONTACTS_URI, id);
            getContext().getContentResolver().notifyChange(insertedUri, null); // notify observers
        }

        return insertedUri;
    }


    /**
     * Owns schema creation and versioning: SQLiteOpenHelper calls onCreate on a fresh file and
     * onUpgrade when the file's stored version is lower than the version given to the constructor.
     */
    static class DatabaseHelper extends SQLiteOpenHelper
    {

        public DatabaseHelper (Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }


        @Override
        public void onCreate (SQLiteDatabase db)
        {
            // Creates the three tables in one pass; SQLiteOpenHelper runs this inside a
            // transaction, so a failing CREATE leaves no partial schema.
            createNotifications (db);
            createFriendRequests (db);
            createContacts (db);
        }


        @Override
        public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);

            // do not bother fixing stuff incrementally, just DROP and CREATE if versions don't match
            if (oldVersion != newVersion)
            {
                // Example: a device at version 17 opening with 18 drops the three tables and
                // recreates them empty, and their rows must be stored again by callers.
                db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + FRIEND_REQUESTS_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME);

                // onCreate runs after the drops, so a table added to onCreate must also be added
                // to this drop list, or its CREATE TABLE fails on upgrade because the table still
                // exists.
                onCreate(db);
            }
        }


        private void createNotifications (SQLiteDatabase db)
        {
            // _id is NOT NULL and UNIQUE rather than a primary key; the ON CONFLICT REPLACE clause
            // is what makes every insert an insert-or-replace keyed by _id.
            String createQuery = "CREATE TABLE " + NOTIFICATIONS_TABLE_NAME + "(" +
                NOTIFICATIONS_KEY_ID + " INTEGER NOT NULL, " +
                NOTIFICATIONS_KEY_ACTION_TYPE + " INTEGER NOT NULL, " +
                NOTIFICATIONS_KEY_TIMESTAMP + " INTEGER NOT NULL, " +
                NOTIFICATIONS_KEY_SENDER_ID + " INTEGER NOT NULL, " +
                NOTIFICATIONS_KEY_SENDER_NAME + " TEXT," +
                NOTIFICATIONS_KEY_SENDER_AVATAR_URL + " TEXT, " +
                NOTIFICATIONS_KEY_SENDER_AVATAR_LARGE_URL + " TEXT, " +
                NOTIFICATIONS_KEY_MESSAGE + " TEXT," +
                NOTIFICATIONS_KEY_POV_ID + " INTEGER, " +
                NOTIFICATIONS_KEY_POV_PRIVATE + " INTEGER, " +
                NOTIFICATIONS_KEY_POV_TIMESTAMP + " INTEGER, " +
                NOTIFICATIONS_KEY_POV_PICTURE_URL + " TEXT, " +
                NOTIFICATIONS_KEY_POV_PICTURE_THUMB_URL + " TEXT, " +
                NOTIFICATIONS_KEY_POV_LOCATION + " TEXT, " +
                NOTIFICATIONS_KEY_PARENT_POV_ID + " INTEGER, " +
                NOTIFICATIONS_KEY_PARENT_POV_TIMESTAMP + " INTEGER, " +
                NOTIFICATIONS_KEY_PARENT_POV_PICTURE_URL + " TEXT, " +
                NOTIFICATIONS_KEY_PARENT_POV_PICTURE_THUMB_URL + " TEXT, " +
                NOTIFICATIONS_KEY_PARENT_POV_LOCATION + " TEXT, " +
                "UNIQUE (" + NOTIFICATIONS_KEY_ID + ") ON CONFLICT REPLACE)";

            db.execSQL(createQuery);
        }


        private void createFriendRequests (SQLiteDatabase db)
        {
            String createQuery = "CREATE TABLE " + FRIEND_REQUESTS_TABLE_NAME + "(" +
                FRIEND_REQUESTS_KEY_ID + " INTEGER NOT NULL, " +
                FRIEND_REQUESTS_KEY_TIMESTAMP + " INTEGER NOT NULL, " +
                FRIEND_REQUESTS_KEY_SENDER_ID + " INTEGER NOT NULL, " +
                "UNIQUE (" + FRIEND_REQUESTS_KEY_ID + ") ON CONFLICT REPLACE)";

            db.execSQL(createQuery);
        }


        private void createContacts (SQLiteDatabase db)
        {
            String createQuery = "CREATE TABLE " + CONTACTS_TABLE_NAME + "(" +
                CONTACTS_KEY_ID + " INTEGER NOT NULL, " +
                CONTACTS_KEY_NAME + " TEXT, " +
                CONTACTS_KEY_AVATAR_URL + " TEXT, " +
                CONTACTS_KEY_AVATAR_LARGE_URL + " TEXT, " +
                CONTACTS_KEY_POV_REQUEST_SENT + " TEXT, " +
                CONTACTS_KEY_FOLLOW + " INTEGER, " +
                CONTACTS_KEY_IS_PRIVATE + " INTEGER, " +
                CONTACTS_KEY_FOLLOW_REQUEST_SENT + " INTEGER, " +
                CONTACTS_KEY_FEATURED + " INTEGER, " +
                CONTACTS_KEY_STUNT + " INTEGER, " +
                CONTACTS_KEY_FOLLOWERS_COUNT + " INTEGER DEFAULT -1, " +
                CONTACTS_KEY_FOLLOWING_COUNT + " INTEGER DEFAULT -1, " +
                CONTACTS_KEY_TITLE + " TEXT, " +
                CONTACTS_KEY_BEST + " INTEGER, " +
                CONTACTS_KEY_POPULAR + " INTEGER, " +
                CONTACTS_KEY_RECENTLY_ADDED + " INTEGER, " +
                CONTACTS_KEY_COMMON + " INTEGER, " +
                "UNIQUE (" + CONTACTS_KEY_ID + ") ON CONFLICT REPLACE)";

            db.execSQL(createQuery);
            // CREATE INDEX has no IF NOT EXISTS, so it can only run on a freshly created table;
            // onCreate and the drops in onUpgrade (which also remove the index) ensure that.
            db.execSQL("CREATE INDEX " + CONTACTS_TABLE_NAME + "_id_idx ON " + CONTACTS_TABLE_NAME + "(" + CONTACTS_KEY_ID + ");");
        }

    }

}
