/*
 * Keeps the local friend-request table in step with the server and answers count and listing
 * questions about it. fetchRequests starts a background task that calls the follow-requests API,
 * replaces the whole table through the content provider, hands each sender to the contacts
 * manager, and then calls the single registered listener. The read methods query the same provider
 * URI. The unread count compares stored ids against a last-seen id kept in the "session"
 * preferences file.
 */
package io.pov.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;

import io.pov.api.API;
import io.pov.util.MultithreadedAsyncTask;
import io.pov.util.NetworkStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendRequestsManager {

    private static final String TAG = FriendRequestsManager.class.getSimpleName();

    /**
     * Preference key for the highest request id treated as seen; a missing value reads as 0.
     */
    private static final String LAST_SEEN_FRIEND_REQUEST_ID = "friend_requests_last_seen_id";

    private SessionManager sessionManager;

    private ContactsManager contactsManager;

    private ContentResolver contentResolver;

    private Context context;

    private SharedPreferences sharedPreferences;


    public FriendRequestsManager (Context context) {

        this.context = context;

        sessionManager = new SessionManager(context);

        contactsManager = new ContactsManager(context);

        contentResolver = this.context.getContentResolver();

        sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }


    public interface OnRequestsLoadedListener {

        public void onRequestsLoaded();
    }


    /**
     * Only one listener is kept: setting another replaces it, and null turns the callback off.
     */
    private OnRequestsLoadedListener onRequestsLoaded;


    public void setRequestsLoadedListener (OnRequestsLoadedListener listener) {

        onRequestsLoaded = listener;
    }


    public class RemoteRequestsLoaderTask extends MultithreadedAsyncTask<String, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground (String... params) {

            Boolean result = true;

            try
            {
                long start = System.currentTimeMillis();

                JSONObject json = API.userFollowRequests(context, sessionManager.getUserId(), sessionManager.getPovioAccessToken());

                Log.v(TAG, "duration: " + (System.currentTimeMillis() - start));

                JSONArray requestsJson = json.getJSONArray("follow_requests");

                // Gson maps JSON keys onto FriendRequest fields by name; the stored sender id is
                // taken from the nested sender object below, not from a sender_id key.
                FriendRequest[] friendRequests = new Gson().fromJson(requestsJson.toString(), FriendRequest[].class);

                Log.v(TAG, String.format("%d friend requests", friendRequests.length));

                // start fresh
                contentResolver.delete(ContentProvider.FRIEND_REQUESTS_URI, null, null);

                // The table was emptied just before this loop, so requests the server no longer
                // returns disappear; if an exception stops the loop midway, the rows inserted so
                // far stay and the rest are missing until the next fetch.
                for (FriendRequest request : friendRequests)
                {
                    ContentValues values = new ContentValues();

                    values.put(ContentProvider.FRIEND_REQUESTS_KEY_ID, request.id);
                    values.put(ContentProvider.FRIEND_REQUESTS_KEY_TIMESTAMP, request.timestamp);
                    // A request without a sender object throws a NullPointerException here, which
                    // the catch turns into a false result.
                    values.put(ContentProvider.FRIEND_REQUESTS_KEY_SENDER_ID, request.sender.id);

                    // The sender is stored through the contacts manager before its request row is
                    // inserted.
                    contactsManager.add(request.sender);

                    contentResolver.insert(ContentProvider.FRIEND_REQUESTS_URI, values);
                }
            }
            catch (Exception exception)
            {
                Log.e(TAG, "Error loading follow requests", exception);

                result = false;
            }

            return result;
        }


        @Override
        protected void onProgressUpdate (Integer... progress) {
            // stub
        }


        @Override
        protected void onPreExecute () {
            // stub
        }


        @Override
        protected void onPostExecute (Boolean result) {

            // The listener runs whether loading succeeded or failed, and the Boolean result is not
            // passed on, so the listener must re-read the table to see the outcome.
            if (onRequestsLoaded != null)
                onRequestsLoaded.onRequestsLoaded();
        }
    }


    /**
     * Loads the follow requests from the server in the background and stores them locally.
     */
    public void fetchRequests () {

        // Does nothing when offline or without a valid session, and in that case the listener is
        // never called.
        if (NetworkStatus.isOnline(context) && sessionManager.isValid()) {

            Log.v(TAG, "fetchRequest");

            new RemoteRequestsLoaderTask().executeParallel(new String[] { "" });
        }
    }


    public int getLastSeenFriendRequestId () {

        return sharedPreferences.getInt(LAST_SEEN_FRIEND_REQUEST_ID, 0);
    }


    public int getUnreadCount ()
    {
        // Example: with last-seen id 120 and stored ids 118, 121 and 125, the count is 2; with no
        // stored last-seen id, every positive id counts.
        return getNewEntriesCount(getLastSeenFriendRequestId());
    }


    private int getNewEntriesCount (int since)
    {
        // The id is bound as text, but the column's INTEGER affinity makes SQLite compare it
        // numerically, so 121 > '120' holds.
        Cursor cursor = contentResolver.query(
            ContentProvider.FRIEND_REQUESTS_URI, new String[] { ContentProvider.FRIEND_REQUESTS_KEY_ID }, ContentProvider.FRIEND_REQUESTS_KEY_ID + " > ?",
            new String[] { Integer.toString(since) }, null
        );

        int count = cursor.getCount();

        cursor.close();

        return count;
    }


    public boolean isEmpty ()
    {
        Cursor cursor = contentResolver.query(ContentProvider.FRIEND_REQUESTS_URI, new String[] { ContentProvider.FRIEND_REQUESTS_KEY_ID }, null, null, null);

        int count = cursor.getCount();

        cursor.close();

        return count == 0;
    }


    public Cursor getAllCursor () {

        // Columns come back as id, timestamp, sender_id, which is the order FriendRequest(Cursor)
        // reads by index, with the highest id first; the caller must close the cursor.
        return contentResolver.query(ContentProvider.FRIEND_REQUESTS_URI,
            new String[] { ContentProvider.FRIEND_REQUESTS_KEY_ID, ContentProvider.FRIEND_REQUESTS_KEY_TIMESTAMP, ContentProvider.FRIEND_REQUESTS_KEY_SENDER_ID },
            null, null, ContentProvider.FRIEND_REQUESTS_KEY_ID + " " + "DESC ");
    }


    public void deleteRequest (int id) {

        // The provider notifies FRIEND_REQUESTS_URI only when a row with this id existed.
        contentResolver.delete(ContentProvider.FRIEND_REQUESTS_URI, ContentProvider.FRIEND_REQUESTS_KEY_ID + "=?", new String[] { Integer.toString(id) });
    }
}
