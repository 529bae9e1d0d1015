/*
 * Posts one comment on a pov off the main thread. The constructor fixes the context, session, pov
 * id, text and recipient; execute stores the callback and starts the task. doInBackground calls
 * API.commentPov with the token read at that moment, and onPostExecute passes the result to the
 * callback. A JSONException from API.commentPov is logged and reported to the callback as null.
 */
package io.pov.api;

import android.content.Context;
import android.util.Log;

import io.pov.data.SessionManager;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one private comment on a pov; a positive recipient id addresses it to that user. The pov,
 * text and recipient are fixed when the task is built.
 */
public class CommentPovTask {

    private static final String TAG = CommentPovTask.class.getSimpleName();

    private Context context;
    private SessionManager sessionManager;
    private TaskCompleteCallback callback;
    private int povId;
    private String content;
    /**
     * Passed unchanged to API.commentPov.
     */
    private int recipientId;

    private MultithreadedAsyncTask<Integer, Integer, JSONObject> task = new MultithreadedAsyncTask<Integer, Integer, JSONObject>() {

        protected void onPreExecute() { }

        // The task's argument is ignored; every input comes from the fields set in the
        // constructor.
        protected JSONObject doInBackground(Integer... params) {
            try {
                // The access token is read from the session when the task runs, not when it is
                // built.
                return API.commentPov(context, povId, recipientId, content, sessionManager.getPovioAccessToken());
            } catch (JSONException e) {
                Log.e(TAG, "Comment error", e);
                return null;
            }
        }

        protected void onProgressUpdate(Integer... values) { }

        protected void onPostExecute(JSONObject data) {
            // With no callback the result is dropped.
            if (callback != null) {
                callback.onComplete(data);
            }
        }
    };

    public CommentPovTask(Context context, SessionManager sessionManager, int povId, String content, int recipientId) {
        this.context = context;
        this.sessionManager = sessionManager;
        this.povId = povId;
        this.content = content;
        this.recipientId = recipientId;
    }

    public void execute(TaskCompleteCallback callback) {
        // Stored before the task starts so onPostExecute finds it.
        this.callback = callback;
        // The 0 is only a placeholder argument.
        task.executeParallel(0);
    }

}
