/*
 * Sends a pov request to one or more contacts for the signed-in user, retrying while the reply is
 * null. It forwards the last reply to the callback. Both ping overloads pass their contacts
 * straight to the task, which collects the contact ids into an int array.
 */
package io.pov.api;

import io.pov.activities.DefaultActivity;
import io.pov.data.Contact;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONObject;

public class PingTask {
    DefaultActivity activity;
    private TaskCompleteCallback callback;

    private MultithreadedAsyncTask<Contact, Integer, JSONObject> task = new MultithreadedAsyncTask<Contact, Integer, JSONObject>() {

        protected void onPreExecute() {
        }

        protected JSONObject doInBackground(Contact... params) {
            int contactIds[] = new int[params.length];
            int i = 0;
            for (Contact c : params) {
                contactIds[i++] = c.id;
            }
            JSONObject data = null;
            // Makes up to 4 attempts, sleeping 2000*(tries+1) ms after each null reply, which
            // gives waits of 2 s, 4 s, 6 s and 8 s. The sleep also follows the fourth failure, so
            // an all-failing run waits 20 s in total and returns null.
            for (int tries = 0; tries < 4; tries++) {
                data = API.userMakePovRequest(activity, activity.getSessionManager().getUserId(), contactIds, activity.getSessionManager().getPovioAccessToken());
                if (data == null) {
                    try {
                        Thread.sleep(2000 * (tries + 1));
                    } catch (InterruptedException e) {
                    }
                } else {
                    break;
                }
            }
            return data;
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(JSONObject data) {
            if (callback != null) {
                callback.onComplete(data);
            }
        }
    };

    public PingTask(DefaultActivity activity) {
        this.activity = activity;
    }

    public void ping(Contact contact, TaskCompleteCallback callback) {
        this.callback = callback;
        task.executeParallel(contact);
    }

    public void ping(Contact[] contact, TaskCompleteCallback callback) {
        this.callback = callback;
        task.executeParallel(contact);
    }

}
