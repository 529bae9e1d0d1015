/*
 * Revalidates the current session on a background thread through the activity's session manager.
 * It passes the resulting login response to the callback given to validate.
 */
package io.pov.api;

import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.data.SessionManager;
import io.pov.util.MultithreadedAsyncTask;

public class SessionValidationTask {

    DefaultActivity activity;
    private TaskCompleteCallback callback;

    private MultithreadedAsyncTask<Contact, Integer, SessionManager.LoginResponse> task = new MultithreadedAsyncTask<Contact, Integer, SessionManager.LoginResponse>() {

        protected void onPreExecute() {
        }

        protected SessionManager.LoginResponse doInBackground(Contact... params) {
            return activity.getSessionManager().validate();
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(SessionManager.LoginResponse data) {
            // Without a callback, the response is dropped.
            if (callback != null) {
                callback.onComplete(data);
            }
        }
    };

    public SessionValidationTask(DefaultActivity activity) {
        this.activity = activity;
    }

    public void validate(TaskCompleteCallback callback) {
        this.callback = callback;
        // No arguments are passed, since doInBackground ignores its parameters.
        task.executeParallel();
    }

}
