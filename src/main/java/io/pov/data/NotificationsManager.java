/*
 * Stores notifications from the server in a content provider table, and keeps unread and
 * friend-requester state in the "session" shared preferences. fetchNotifications starts a
 * background task that requests notifications newer than the highest stored id. The task inserts
 * each one, updates contacts or schedules refreshes depending on its action type, and then calls
 * the loaded listener. The unread count is the number of stored rows whose id is above the
 * last-seen id kept in preferences, and getAllCursor widens its row limit by that count. The
 * requester list is saved as a JSON string with a separate count, and every count change is pushed
 * to the registered count listener.
 */
package io.pov.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.pov.api.API;
import io.pov.util.MultithreadedAsyncTask;
import io.pov.util.NetworkStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager {
    private static final String TAG = NotificationsManager.class.getSimpleName();

    private ContentResolver contentResolver;
    private SessionManager sessionManager;
    private ContactsManager contactsManager;
    private final FriendRequestsManager friendRequestsManager;
    private Context context;
    private OnNotificationsLoadedListener onNotificationsLoaded;

    private OnRequestsCountChangedListener onRequestsCountChangedListener;
    private SharedPreferences sharedPreferences;
    private static final String LAST_SEEN_NOTIFICATION_ID = "notifications_last_seen_id";
    private static final String REQUESTERS_COUNT = "notifications_requesters_count";
    private static final String REQUESTERS_LIST = "notifications_requesters";

    /**
     * getAllCursor drops rows whose action type is above this value.
     */
    public static final int ACTION_TYPE_MAX = 10;
    public static final int ACTION_TYPE_NEW_FOLLOWER = 1;
    public static final int ACTION_TYPE_POV_RECEIVED = 2;
    public static final int ACTION_TYPE_POV_LIKED = 4;
    public static final int ACTION_TYPE_FRIEND_ACCEPTED = 7;
    public static final int ACTION_TYPE_COMMENT = 8;
    public static final int ACTION_TYPE_FRIEND_REQUEST = 9;
    public static final int ACTION_TYPE_FRIEND_JOINED = 10;

    /**
     * The number of already-seen notifications returned by getAllCursor on top of the unread ones.
     */
    private static final int OLD_NOTIFICATIONS_LIMIT = 40;

    public interface OnNotificationsLoadedListener {
        public void onNotificationsLoaded();
    }

    /**
     * Builds its own session, contacts and friend-request managers. It reads and writes the
     * private preferences file named "session".
     */
    public NotificationsManager(Context context) {
        this.context = context;
        sessionManager = new SessionManager(context);
        contactsManager = new ContactsManager(context);
        friendRequestsManager = new FriendRequestsManager(context);
        contentResolver = context.getContentResolver();
        sharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public void setOnNotificationsLoadedListener(OnNotificationsLoadedListener onNotificationsLoaded) {
        this.onNotificationsLoaded = onNotificationsLoaded;
    }

    /**
     * Column names mirror the Notification fields one-to-one. pov_private is put as a Boolean,
     * which SQLite stores as 1 or 0, and Notification(Cursor) reads it back as 1 for private.
     */
    public void add(Notification notification) {
        ContentValues cv = new ContentValues();
        cv.put("_id", notification.id);
        cv.put("action_type", notification.action_type);
        cv.put("timestamp", notification.timestamp);
        cv.put("sender_id", notification.sender_id);
        cv.put("sender_name", notification.sender_name);
        cv.put("sender_avatar_url", notification.sender_avatar_url);
        cv.put("sender_avatar_large_url", notification.sender_avatar_large_url);
        cv.put("message", notification.message);
        cv.put("pov_id", notification.pov_id);
        cv.put("pov_private", notification.pov_is_private);
        cv.put("pov_timestamp", notification.pov_timestamp);
        cv.put("pov_picture_url", notification.pov_picture_url);
        cv.put("pov_picture_thumb_url", notification.pov_picture_thumb_url);
        cv.put("pov_location", notification.pov_location);
        cv.put("parent_pov_id", notification.parent_pov_id);
        cv.put("parent_pov_timestamp", notification.parent_pov_timestamp);
        cv.put("parent_pov_picture_url", notification.parent_pov_picture_url);
        cv.put("parent_pov_picture_thumb_url", notification.parent_pov_picture_thumb_url);
        cv.put("parent_pov_location", notification.parent_pov_location);
        contentResolver.insert(ContentProvider.NOTIFICATIONS_URI, cv);
    }

    /**
     * The LIMIT clause rides in the sort-order argument, so the query returns only the row with
     * the highest _id. The method returns null when the table is empty.
     */
    public Notification getLast() {
        Cursor cursor = contentResolver.query(ContentProvider.NOTIFICATIONS_URI,
                ContentProvider.NOTIFICATIONS_COLUMNS, null, null, "_id DESC LIMIT 1");
        Notification notification;
        if (cursor != null && cursor.moveToFirst()) {
            notification = new Notification(cursor);
            cursor.close();
        } else {
            cursor.close();
            return null;
        }
        return notification;
    }

    /**
     * Returns the newest rows of displayable action types. For example, with last-seen id 100 and
     * 5 stored rows above it, the limit is 40 + 5 = 45 rows. The caller owns the cursor and must
     * close it.
     */
    public Cursor getAllCursor(int lastSeenNotificationId) {
        long limit = OLD_NOTIFICATIONS_LIMIT + getNewEntriesCount(lastSeenNotificationId);
        return contentResolver.query(ContentProvider.NOTIFICATIONS_URI,
                ContentProvider.NOTIFICATIONS_COLUMNS, "action_type <= " + ACTION_TYPE_MAX,
                null, "_id DESC LIMIT " + limit);
    }

    /**
     * The last-seen id defaults to 0, so before anything is marked seen every stored row counts as
     * unread.
     */
    public int getUnreadCount() {
        int lastSeenNotificationId = getLastSeenNotificationId();
        return getNewEntriesCount(lastSeenNotificationId);
    }

    /**
     * Only counts matching rows. The id is passed as a bound selection argument, not concatenated
     * into the query.
     */
    private int getNewEntriesCount(int lastSeenNotificationId) {
        Cursor cursor = contentResolver.query(ContentProvider.NOTIFICATIONS_URI, new String[]{"_id"},
                "_id > ?", new String[]{Integer.toString(lastSeenNotificationId)}, null);
        int c = cursor.getCount();
        cursor.close();
        return c;
    }

    /**
     * Does nothing when offline or when the session is invalid. In that case the loaded listener
     * is not called.
     */
    public void fetchNotifications() {
        if (NetworkStatus.isOnline(context) && sessionManager.isValid())
            new RemoteNotificationsLoaderTask().executeParallel("");
    }

    /**
     * commit writes synchronously, so getUnreadCount sees the new value straight away.
     */
    public void setLastSeenNotificationId(int id) {
        sharedPreferences.edit().putInt(LAST_SEEN_NOTIFICATION_ID, id).commit();
    }

    public int getLastSeenNotificationId() {
        return sharedPreferences.getInt(LAST_SEEN_NOTIFICATION_ID, 0);
    }

    /**
     * The new count is saved before the listener is told, so a listener that calls
     * getRequestsCount reads the updated value.
     */
    public void setRequestersCount(int numRequests) {
        sharedPreferences.edit().putInt(REQUESTERS_COUNT, numRequests).commit();
        if (onRequestsCountChangedListener != null) {
            onRequestsCountChangedListener.onRequestsCountChanged(numRequests);
        }
    }
    
    public int getRequestsCount() {
        return sharedPreferences.getInt(REQUESTERS_COUNT, 0);
    }

    public interface OnRequestsCountChangedListener {
        public void onRequestsCountChanged(int newRequestsCount);
    }

    public void clearRequesters() {
        setRequesters(null);
    }

    /**
     * Passing null removes the stored list and sets the count to 0. Otherwise the count is set
     * from the list size before the JSON is built. Only id, name, avatar_url and follow are kept
     * for each contact. Passing null to putString removes the key.
     */
    public void setRequesters(List<Contact> requesters) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (requesters == null) {
            editor.remove(REQUESTERS_LIST);
            editor.commit();
            setRequestersCount(0);
            return;
        }
        setRequestersCount(requesters.size());
        try {
            JSONArray requestersJson = new JSONArray();
            for (Contact requester : requesters) {
                JSONObject requesterJson = new JSONObject();
                requesterJson.put("id", requester.id);
                requesterJson.put("name", requester.name);
                requesterJson.put("avatar_url", requester.avatar_url);
                requesterJson.put("follow", requester.follow);
                requestersJson.put(requesterJson);
            }
            editor.putString(REQUESTERS_LIST, requestersJson.toString());
        } catch (JSONException e) {
            editor.putString(REQUESTERS_LIST, null);
            e.printStackTrace();
        }
        editor.commit();
    }

    /**
     * Returns null when no list is stored. Otherwise Gson rebuilds Contact objects from the JSON
     * written by setRequesters, so only those four fields come back.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Contact> getRequesters() {
        ArrayList<Contact> list = null;

        String jsonRequesters = sharedPreferences.getString(REQUESTERS_LIST, null);
        if (jsonRequesters != null) {
            Gson gson = new Gson();
            list = gson.fromJson(jsonRequesters, new TypeToken<ArrayList<Contact>>() {
            }.getType());
        }
        return list;
    }

    /**
     * Removes provided contacts from requesters list and sets new requesters list
     */
    @SuppressLint("UseSparseArrays")
    public void removeRequesters(List<Contact> requesters) {
        if (requesters == null || requesters.size() == 0) {
            return;
        }
        List<Contact> existingRequesters = getRequesters();
        if (existingRequesters == null || existingRequesters.size() == 0) {
            return;
        }
        HashMap<Integer, Contact> requestersById = new HashMap<Integer, Contact>();
        for (Contact existingRequester : existingRequesters) {
            requestersById.put(existingRequester.id, existingRequester);
        }
        for (Contact requester : requesters) {
            requestersById.remove(requester.id);
        }
        ArrayList<Contact> newRequesters = new ArrayList<Contact>(requestersById.values());
        setRequesters(newRequesters);
    }

    /**
     * Re-sends the stored count without changing it.
     */
    public void onRequestsCountChanged() {
        if (onRequestsCountChangedListener != null) {
            onRequestsCountChangedListener.onRequestsCountChanged(getRequestsCount());
        }
    }

    public void fetchRequestsCount() {
        PovManager povManager = new PovManager(context);
        povManager.loadFromServer(0);
    }

    /**
     * Runs the server fetch off the calling thread through executeParallel.
     */
    public class RemoteNotificationsLoaderTask extends MultithreadedAsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success;
            try {
                Log.v(TAG, "Loading notifications from server");
                boolean refreshFriendRequests = false;
                boolean refreshContacts = false;

                // The highest stored id is sent with the request, or 0 when the table is empty.
                Notification last = getLast();
                int lastId = last == null ? 0 : last.id;
                JSONObject json = API.userNotifications(context, sessionManager.getUserId(), lastId, sessionManager.getPovioAccessToken());
                JSONArray notifications = json.getJSONArray("notifications");
                for (int i = 0; i < notifications.length(); i++) {
                    Notification n = new Notification(notifications.getJSONObject(i));
                    
                    // Each notification is inserted before its action type is handled. If a later
                    // step throws, the rows already inserted stay stored.
                    add(n);

                    switch (n.action_type) {
                        case ACTION_TYPE_FRIEND_REQUEST:
                            // A flag is set here instead of fetching at once, so fetchRequests
                            // runs once after the loop however many friend requests arrive.
                            refreshFriendRequests = true;
                            break;
                        case ACTION_TYPE_FRIEND_ACCEPTED:
                            refreshContacts = true;
                            // The sender is marked as followed. An existing contact is updated in
                            // place; otherwise a new contact is built from the notification's
                            // sender fields and added.
                            Contact updatedContact = contactsManager.get(n.sender_id);
                            if (updatedContact != null) {
                                updatedContact.follow = true;
                                contactsManager.update(updatedContact);
                            } else {
                                Contact contact = n.getSender();
                                contact.follow = true;
                                contactsManager.add(contact);
                            }
                            break;
                        case ACTION_TYPE_POV_RECEIVED:
                            // Clears the pinged state only for a sender who is already a stored
                            // contact. An unknown sender is skipped.
                            Contact contact = contactsManager.get(n.sender_id);
                            if (contact != null) {
                                contactsManager.clearPinged(contact);
                            }
                            break;
                    }
                }
                // Each refresh runs at most once per fetch, after all notifications have been
                // processed.
                if (refreshContacts) {
                    contactsManager.fetchContacts();
                }
                if (refreshFriendRequests) {
                    friendRequestsManager.fetchRequests();
                }
                success = true;
            } catch (Exception e) {
                Log.e(TAG, "Error loading notifications", e);
                success = false;
            }

            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The listener is called whether or not the fetch succeeded, because the success value
            // is not checked.
            if (NotificationsManager.this.onNotificationsLoaded != null) {
                NotificationsManager.this.onNotificationsLoaded.onNotificationsLoaded();
            }
        }
    }

    public void setOnRequestsCountChangedListener(OnRequestsCountChangedListener requestsCountChangedListener) {
        onRequestsCountChangedListener = requestsCountChangedListener;
    }
}
