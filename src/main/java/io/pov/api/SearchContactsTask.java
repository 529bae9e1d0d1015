/*
 * Runs a contact search against the server in the background. It turns the reply's "contacts"
 * array into a MatrixCursor with the provider's contact columns and passes that cursor to the
 * callback. load stores the query and callback before starting the task, and cancel asks the task
 * to stop.
 */
package io.pov.api;

import android.content.Context;
import android.database.MatrixCursor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.pov.data.Contact;
import io.pov.data.ContentProvider;
import io.pov.data.SessionManager;
import io.pov.util.MultithreadedAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchContactsTask {

    private static final String TAG = SearchContactsTask.class.getSimpleName();

    private Context context;
    private SessionManager sessionManager;
    private String query;
    private TaskCompleteCallback callback;

    private MultithreadedAsyncTask<Integer, Integer, JSONObject> task = new MultithreadedAsyncTask<Integer, Integer, JSONObject>() {

        protected void onPreExecute() {
        }

        protected JSONObject doInBackground(Integer... params) {
            return API.getSearchContacts(context, query, sessionManager.getPovioAccessToken());
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(JSONObject data) {
            // The cursor is created before parsing, so a callback still receives one, empty, when
            // the reply is null or malformed.
            MatrixCursor searchCursor = new MatrixCursor(ContentProvider.CONTACTS_COLUMNS);
            try {
                JSONArray results = data.getJSONArray("contacts");
                // Gson maps each array element onto a Contact's fields.
                ArrayList<Contact> contacts = new Gson().fromJson(results.toString(), new TypeToken<ArrayList<Contact>>() {
                }.getType());
                for (Contact c : contacts) {
                    // A result with info but no title shows info as its title.
                    if (c.info != null && c.title == null) {
                        c.title = c.info;
                    }
                    searchCursor.addRow(c.toCursorValues());
                }
            } catch (Exception e) {
                Log.w(TAG, "Error loading search results", e);
            }

            if (callback != null) {
                callback.onComplete(searchCursor);
            }
        }
    };

    public SearchContactsTask(Context context, SessionManager sessionManager) {
        this.context = context;
        this.sessionManager = sessionManager;
    }

    public void load(TaskCompleteCallback callback, String query) {
        this.callback = callback;
        this.query = query;
        task.executeParallel(0);
    }

    public void cancel() {
        task.cancel(true);
    }


}
