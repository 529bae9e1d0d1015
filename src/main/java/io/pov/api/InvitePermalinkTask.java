/*
 * Fetches the signed-in user's invite permalink in the background, using the session's user id and
 * access token. It then passes the JSON reply to the callback stored by load.
 */
package io.pov.api;

import android.content.Context;

import io.pov.data.SessionManager;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

public class InvitePermalinkTask {

    private Context context;
    private SessionManager sessionManager;
    private TaskCompleteCallback callback;

    private MultithreadedAsyncTask<Integer, Integer, JSONObject> task = new MultithreadedAsyncTask<Integer, Integer, JSONObject>() {

        protected void onPreExecute() { }

        protected JSONObject doInBackground(Integer... params) {
            return API.getInvitePermalink(context, sessionManager.getUserId(), sessionManager.getPovioAccessToken());
        }

        protected void onProgressUpdate(Integer... values) { }

        protected void onPostExecute(JSONObject data) {
            // Without a callback, the reply is dropped.
            if (callback != null) {
                callback.onComplete(data);
            }
        }
    };

    public InvitePermalinkTask(Context context, SessionManager sessionManager) {
        this.context = context;
        this.sessionManager = sessionManager;
    }

    /**
     * The callback is stored before the task starts because onPostExecute reads it. doInBackground
     * ignores the 0 argument.
     */
    public void load(TaskCompleteCallback callback) {
        this.callback = callback;
        task.executeParallel(0);
    }

}
