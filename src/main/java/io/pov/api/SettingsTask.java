/*
 * Loads and saves the signed-in user's settings through two independent background tasks. Each
 * task has its own callback field, so a load and a save report separately. save sends the settings
 * held by the session manager, serialized to JSON, as a profile update. load fetches the server's
 * settings and hands back the raw JSON without applying it.
 */
package io.pov.api;

import io.pov.activities.DefaultActivity;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

public class SettingsTask {

    private TaskCompleteCallback callback;
    private TaskCompleteCallback loadCallback;
    private DefaultActivity activity;

    private MultithreadedAsyncTask<Void, Integer, JSONObject> loadTask = new MultithreadedAsyncTask<Void, Integer, JSONObject>() {

        protected void onPreExecute() { }

        protected JSONObject doInBackground(Void... params) {
            return API.userSettings(activity, activity.getSessionManager().getUserId(), activity.getSessionManager().getPovioAccessToken());
        }

        protected void onProgressUpdate(Integer... values) { }

        protected void onPostExecute(JSONObject data) {
            if (loadCallback != null) {
                loadCallback.onComplete(data);
            }
        }
    };

    private MultithreadedAsyncTask<Void, Integer, JSONObject> task = new MultithreadedAsyncTask<Void, Integer, JSONObject>() {

        protected void onPreExecute() {
        }

        protected JSONObject doInBackground(Void... params) {
            // The settings are read when the task runs on the background thread, so changes made
            // before that point are included.
            return API.updateProfile(activity, activity.getSessionManager().getUserId(), activity.getSessionManager().getSettings().toJson(), activity.getSessionManager().getPovioAccessToken());
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(JSONObject data) {
            if (callback != null) {
                callback.onComplete(data);
            }
        }
    };

    public SettingsTask(DefaultActivity activity) {
        this.activity = activity;
    }

    public void save(TaskCompleteCallback callback) {
        this.callback = callback;
        // The cast passes a null varargs array explicitly, and doInBackground never reads it.
        task.executeParallel((Void[]) null);
    }

    public void load(TaskCompleteCallback callback) {
        this.loadCallback = callback;
        loadTask.executeParallel((Void[]) null);
    }

}
