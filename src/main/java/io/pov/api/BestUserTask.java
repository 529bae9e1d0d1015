/*
 * Marks or unmarks one contact as best friend off the main thread. best and unbest store the
 * callback and a flag, then start the single task with the contact. doInBackground reads the flag
 * to pick API.userBest or API.userUnbest, passing the session's access token, and onPostExecute
 * hands the result to the callback.
 */
package io.pov.api;

import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

/**
 * Marks or unmarks one contact as a best friend. The result goes to the callback as a JSONObject,
 * which may be null.
 */
public class BestUserTask {

    /**
     * Written by best/unbest before the task starts and read in doInBackground.
     */
    private boolean mShouldBest;
    private DefaultActivity mActivity;
    private TaskCompleteCallback mCallback;

    private MultithreadedAsyncTask<Contact, Integer, JSONObject> task = new MultithreadedAsyncTask<Contact, Integer, JSONObject>() {

        protected void onPreExecute() {
        }

        // Only the first contact passed to executeParallel is used.
        protected JSONObject doInBackground(Contact... params) {
            Contact contact = params[0];
            return mShouldBest ?
                    API.userBest(mActivity, contact.id, mActivity.getSessionManager().getPovioAccessToken()) :
                    API.userUnbest(mActivity, contact.id, mActivity.getSessionManager().getPovioAccessToken());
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

    public BestUserTask(DefaultActivity activity) {
        mActivity = activity;
    }

    public void best(Contact contact, TaskCompleteCallback callback) {
        mCallback = callback;
        // Flag and callback are set before starting the task, so the background step sees them.
        mShouldBest = true;
        task.executeParallel(contact);
    }

    public void unbest(Contact contact, TaskCompleteCallback callback) {
        mCallback = callback;
        mShouldBest = false;
        task.executeParallel(contact);
    }

}
