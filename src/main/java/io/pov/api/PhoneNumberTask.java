/*
 * Submits a phone number, or a verification code, for the signed-in user in the background and
 * reports the JSON reply to a callback. submit and verify each set one input field and clear the
 * other before starting the shared task. doInBackground then picks the request by which field is
 * non-null.
 */
package io.pov.api;

import android.content.Context;
import android.util.Log;

import io.pov.data.SessionManager;
import io.pov.util.MultithreadedAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberTask {

    private String phoneNumber;
    private String verificationCode;
    private Context context;
    private SessionManager sessionManager;
    private TaskCompleteCallback callback;

    private MultithreadedAsyncTask<Integer, Integer, JSONObject> task = new MultithreadedAsyncTask<Integer, Integer, JSONObject>() {

        protected void onPreExecute() { }

        protected JSONObject doInBackground(Integer... params) {
            JSONObject data = null;
            try {
                // The phone number is checked first. If both fields are null, for example after
                // submit(null, cb), no request is made and null is returned.
                if (phoneNumber != null) {
                    data = API.phoneNumberSubmit(context, phoneNumber, sessionManager.getUserId(), sessionManager.getPovioAccessToken());
                } else if (verificationCode != null) {
                    data = API.phoneNumberVerification(context, verificationCode, sessionManager.getUserId(), sessionManager.getPovioAccessToken());
                }
            } catch (JSONException e) {
                Log.e("PhoneNumberTask", e.toString());
            }
            return data;
        }

        protected void onProgressUpdate(Integer... values) { }

        protected void onPostExecute(JSONObject data) {
            if (callback != null) {
                callback.onComplete(data);
            }
        }
    };

    public PhoneNumberTask(Context context, SessionManager sessionManager) {
        this.context = context;
        this.sessionManager = sessionManager;
    }

    public void submit(String phoneNumber, TaskCompleteCallback callback) {
        this.callback = callback;
        this.phoneNumber = phoneNumber;
        this.verificationCode = null;
        task.executeParallel(0);
    }

    public void verify(String verificationCode, TaskCompleteCallback callback) {
        this.callback = callback;
        this.verificationCode = verificationCode;
        // Clearing the number is required: doInBackground tests phoneNumber first, so a number
        // left over from submit would be resent instead of verifying.
        this.phoneNumber = null;
        task.executeParallel(0);
    }


}
