/*
 * Follows or unfollows contacts for the signed-in user in the background, then passes the JSON
 * reply to a callback. Each public method stores the callback and the follow flag in shared fields
 * before it starts the single inner task. doInBackground reads those fields, so they must be
 * written before executeParallel is called. A bulk follow takes a contact-id array; a single
 * follow or unfollow takes one Contact.
 */
package io.pov.api;

import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

public class FollowTask {

    private boolean mShouldFollow;
    /**
     * When non-null, this takes priority over both the follow flag and any passed contact, and a
     * bulk follow is sent.
     */
    private Integer[] mContactIds;
    private DefaultActivity mActivity;
    private TaskCompleteCallback mCallback;

    private MultithreadedAsyncTask<Contact, Integer, JSONObject> task = new MultithreadedAsyncTask<Contact, Integer, JSONObject>() {

        protected void onPreExecute() {
        }

        protected JSONObject doInBackground(Contact... params) {
            if (mContactIds != null) {
                return API.userFollowContacts(mActivity, mActivity.getSessionManager().getUserId(), mContactIds, mActivity.getSessionManager().getPovioAccessToken());
            } else {
                // Single-contact path, where params[0] is the Contact handed to executeParallel.
                Contact contact = params[0];
                return mShouldFollow ?
                        API.userFollowContact(mActivity, contact.id, mActivity.getSessionManager().getPovioAccessToken()) :
                        API.userUnfollowContact(mActivity, mActivity.getSessionManager().getUserId(), contact.id, mActivity.getSessionManager().getPovioAccessToken());
            }
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(JSONObject data) {
            if (mCallback != null) {
                mCallback.onComplete(data);
            }
        }
    };

    public FollowTask(DefaultActivity activity) {
        mActivity = activity;
    }

    public void follow(Contact contact, TaskCompleteCallback callback) {
        mCallback = callback;
        mShouldFollow = true;
        task.executeParallel(contact);
    }

    public void follow(Integer[] contactIds, TaskCompleteCallback callback) {
        mCallback = callback;
        mShouldFollow = true;
        // A null or empty array starts nothing, so the callback is not called in that case.
        if (contactIds != null && contactIds.length != 0) {
            mContactIds = contactIds;
            task.executeParallel(null);
        }
    }

    public void unfollow(Contact contact, TaskCompleteCallback callback) {
        mCallback = callback;
        mShouldFollow = false;
        task.executeParallel(contact);
    }

}
