/*
 * Loads a user's profile in the background and builds a Contact from the JSON reply. When the
 * profile includes one, it also builds the user's latest Pov. It saves the contact to the local
 * contacts store and returns an Object[] of {contact, lastPov} to the callback. The result is null
 * when the request fails, throws or is cancelled, or when a required field is missing. The pinged,
 * featured, common and best values are carried over from the stored contact when one exists.
 */
package io.pov.api;

import android.util.Log;

import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.data.Pov;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

public class ProfileLoaderTask {

    private static final String TAG = ProfileLoaderTask.class.getSimpleName();
    private Pov lastPov;
    private DefaultActivity activity;
    private TaskCompleteCallback callback;
    private Contact contact;

    private MultithreadedAsyncTask<Contact, Integer, Object> task = new MultithreadedAsyncTask<Contact, Integer, Object>() {

        protected void onPreExecute() {
        }

        protected Object doInBackground(Contact... params) {
            Object result = null;
            JSONObject data = null;
            try {
                // Request errors are logged rather than rethrown, which leaves data null so no
                // result is built.
                data = API.userProfile(activity, params[0].id, activity.getSessionManager().getPovioAccessToken());
            } catch (Exception e) {
                Log.e(TAG, "Error loading profile ", e);
            }

            // A cancelled task skips both parsing and the store write.
            if (data != null && !isCancelled()) {
                try {
                    int id = data.getInt("id");
                    String name = data.getString("name");
                    String avatarUrl = data.getString("avatar_url");
                    String avatarLargeUrl = data.getString("avatar_large_url");
                    boolean followsYou = data.getBoolean("follow");
                    // private and follow_request_sent are optional and default to false. id, name,
                    // both avatar URLs and follow are required; a missing one throws into the
                    // catch below, so result stays null.
                    boolean isPrivate = data.has("private") && data.getBoolean("private");
                    boolean followRequestSent = data.has("follow_request_sent") && data.getBoolean("follow_request_sent");
                    // The presence of last_pov_url decides whether a Pov is built. Once it is
                    // present, every other last_pov_ field read here is required.
                    if (data.has("last_pov_url")) {
                        int lastPovId = data.getInt("last_pov_id");
                        lastPov = new Pov(
                                lastPovId,
                                id,
                                data.getString("last_pov_url"),
                                data.getString("last_pov_location"),
                                data.getInt("last_pov_timestamp"),
                                activity.getPovManager().hasPingedBack(lastPovId),
                                data.getBoolean("last_pov_liked")
                        );
                        lastPov.author_name = name;
                        lastPov.pov_thumb_url = data.getString("last_pov_thumb_url");
                        lastPov.author_avatar_url = avatarUrl;
                    }
                    int followersCount = data.getInt("followers_count");
                    int followingCount = data.getInt("following_count");

                    Contact dbContact = activity.getContactsManager().get(id);
                    if (dbContact == null) {
                        // A profile not yet stored starts with pinged, featured and common set to
                        // false.
                        contact = new Contact(id, name, avatarUrl, avatarLargeUrl, false, followsYou, false, false, isPrivate, followRequestSent);
                    } else {
                        contact = new Contact(id, name, avatarUrl, avatarLargeUrl, dbContact.pinged, followsYou, dbContact.featured, dbContact.common, isPrivate, followRequestSent);
                        contact.best = dbContact.best;
                    }
                    contact.followers_count = followersCount;
                    contact.following_count = followingCount;
                    contact.follow_request_sent = followRequestSent;
                    // The earlier lookup decides whether the row is updated or inserted.
                    if (dbContact != null) {
                        activity.getContactsManager().update(contact);
                    } else {
                        activity.getContactsManager().add(contact);
                    }

                    result = new Object[]{contact, lastPov};
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing profile", e);
                }
            }

            return result;
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(Object data) {
            if (callback != null) {
                callback.onComplete(data);
            }
        }
    };

    public ProfileLoaderTask(DefaultActivity activity) {
        this.activity = activity;
    }

    public void load(Contact contact, TaskCompleteCallback callback) {
        this.callback = callback;
        task.executeParallel(contact);
    }

}
