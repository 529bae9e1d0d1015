/*
 * Sends an invite to one or more device contacts for the signed-in user on a background thread.
 * The recipients fixed at construction are serialized into a JSON body under "recipients", and the
 * reply goes to the callback given to execute. The recipient references are added to this object's
 * own list at construction and never changed afterward, so every execute sends the same set.
 */
package io.pov.api;

import android.content.Context;
import android.util.Log;

import io.pov.data.SessionManager;
import io.pov.util.ContactsReader;
import io.pov.util.MultithreadedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteTask {

    private Context context;
    private SessionManager sessionManager;
    private TaskCompleteCallback callback;
    private List<ContactsReader.Contact> recipients = new ArrayList<ContactsReader.Contact>();

    private MultithreadedAsyncTask<Integer, Integer, JSONObject> task = new MultithreadedAsyncTask<Integer, Integer, JSONObject>() {

        protected void onPreExecute() { }

        protected JSONObject doInBackground(Integer... params) {
            JSONObject body  = new JSONObject();
            JSONObject data = null;
            try {
                JSONArray recipientsJson = new JSONArray();
                for (ContactsReader.Contact c : recipients) {
                    recipientsJson.put(c.toJson());
                }
                body.put("recipients", recipientsJson);
                data = API.sendInvite(context, sessionManager.getUserId(), body, sessionManager.getPovioAccessToken());
            } catch (JSONException e) {
                Log.e("InviteTask", e.toString());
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

    /**
     * A null single recipient is rejected at once rather than failing later during serialization.
     */
    public InviteTask(Context context, SessionManager sessionManager, ContactsReader.Contact recipient) {
        this.context = context;
        this.sessionManager = sessionManager;
        if (recipient == null) {
            throw new IllegalArgumentException("Recipient must not be null");
        } else {
            recipients.add(recipient);
        }
    }

    public InviteTask(Context context, SessionManager sessionManager, List<ContactsReader.Contact> recipients) {
        this.context = context;
        this.sessionManager = sessionManager;
        // Only the list itself is checked; null elements inside it are added as they are.
        if (recipients == null) {
            throw new IllegalArgumentException("Recipient must not be null");
        } else {
            this.recipients.addAll(recipients);
        }
    }

    public void execute(TaskCompleteCallback callback) {
        this.callback = callback;
        // The 0 argument is unused by doInBackground.
        task.executeParallel(0);
    }

}
