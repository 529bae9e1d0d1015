/*
 * Blocks or unblocks one contact off the main thread. block and unblock store the callback and a
 * flag, then start the single task with the contact. doInBackground reads the flag to choose
 * API.userBlock or API.userUnblock with the session's access token, and onPostExecute passes the
 * result to the callback.
 */
package io.pov.api;

import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

/**
 * Blocks or unblocks one contact. The result goes to the callback as a JSONObject,
 * which may be null.
 */
public class BlockUserTask {

    /**
     * Written by block/unblock before the task starts, read in doInBackground.
     */
    private boolean mShouldBlock;
    private DefaultActivity mActivity;
    private TaskCompleteCallback mCallback;

    private MultithreadedAsyncTask<Contact, Integer, JSONObject> task = new MultithreadedAsyncTask<Contact, Integer, JSONObject>() {

        protected void onPreExecute() {
        }

        // Only the first contact passed in is used.
        protected JSONObject doInBackground(Contact... params) {
            Contact contact = params[0];
            return mShouldBlock ?
                    API.userBlock(mActivity, contact.id, mActivity.getSessionManager().getPovioAccessToken()) :
                    API.userUnblock(mActivity, contact.id, mActivity.getSessionManager().getPovioAccessToken());
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(JSONObject data) {
            // With no callback the result is dropped.
            if (mCallback != null) {
                mCallback.onComplete(data);
            }
        }
    };

    public BlockUserTask(DefaultActivity activity) {
        mActivity = activity;
    }

    public void block(Contact contact, TaskCompleteCallback callback) {
        mCallback = callback;
        // Set before starting the task so the background step reads the chosen action.
        mShouldBlock = true;
        task.executeParallel(contact);
    }

    public void unblock(Contact contact, TaskCompleteCallback callback) {
        mCallback = callback;
        mShouldBlock = false;
        task.executeParallel(contact);
    }

}
