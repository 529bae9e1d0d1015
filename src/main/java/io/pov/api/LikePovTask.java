/*
 * Likes or unlikes one pov in the background and forwards the JSON reply to the callback passed to
 * execute. The choice between the two calls comes from the flag given at construction. The pov id
 * and the flag are fixed per instance, so the opposite action needs a new instance.
 */
package io.pov.api;

import android.content.Context;

import io.pov.data.SessionManager;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

public class LikePovTask {

    private boolean like;
    private Context context;
    private SessionManager sessionManager;
    private TaskCompleteCallback callback;
    private int povId;

    private MultithreadedAsyncTask<Integer, Integer, JSONObject> task = new MultithreadedAsyncTask<Integer, Integer, JSONObject>() {

        protected void onPreExecute() { }

        protected JSONObject doInBackground(Integer... params) {
            // When like is true this calls likePov, otherwise unlikePov. Both calls send only the
            // session access token, not the user id.
            return like ? API.likePov(context, povId, sessionManager.getPovioAccessToken())
                        : API.unlikePov(context, povId, sessionManager.getPovioAccessToken());
        }

        protected void onProgressUpdate(Integer... values) { }

        protected void onPostExecute(JSONObject data) {
            if (callback != null) {
                callback.onComplete(data);
            }
        }
    };

    public LikePovTask(Context context, SessionManager sessionManager, int povId, boolean like) {
        this.context = context;
        this.sessionManager = sessionManager;
        this.povId = povId;
        this.like = like;
    }

    public void execute(TaskCompleteCallback callback) {
        this.callback = callback;
        task.executeParallel(0);
    }

}
