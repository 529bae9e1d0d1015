/*
 * Accepts or dismisses one follow request off the main thread. accept and dismiss store the
 * callback and a flag, then start the single task with the request id. doInBackground reads the
 * flag to call API.userFollowRequestAccept or API.userFollowRequestDismiss with the session's user
 * id and access token, and onPostExecute hands the result to the callback.
 */
package io.pov.api;

import io.pov.activities.DefaultActivity;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

/**
 * Accepts or dismisses one follow request received by the session user. The result goes to the
 * callback as a JSONObject, which may be null.
 */
public class FollowRequestTask {

    /**
     * Written by accept/dismiss before the task starts, read in doInBackground.
     */
    private boolean mShouldAccept;
    private DefaultActivity mActivity;
    private TaskCompleteCallback mCallback;

    private MultithreadedAsyncTask<Integer, Integer, JSONObject> task = new MultithreadedAsyncTask<Integer, Integer, JSONObject>() {

        protected void onPreExecute() {
        }

        protected JSONObject doInBackground(Integer... params) {
            // The request id arrives as the task's first argument; the session user id is read
            // from the session.
            int requestId = params[0];
            return mShouldAccept ?
                    API.userFollowRequestAccept(mActivity, mActivity.getSessionManager().getUserId(), requestId, mActivity.getSessionManager().getPovioAccessToken()) :
                    API.userFollowRequestDismiss(mActivity, mActivity.getSessionManager().getUserId(), requestId, mActivity.getSessionManager().getPovioAccessToken());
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

    public FollowRequestTask(DefaultActivity activity) {
        mActivity = activity;
    }

    public void accept(int requestId, TaskCompleteCallback callback) {
        mCallback = callback;
        // Set before starting the task so the background step takes the chosen action.
        mShouldAccept = true;
        task.executeParallel(requestId);
    }

    public void dismiss(int requestId, TaskCompleteCallback callback) {
        mCallback = callback;
        mShouldAccept = false;
        task.executeParallel(requestId);
    }

}
