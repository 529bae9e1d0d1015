/*
 * Receives GCM callbacks for the app. Incoming messages are handed to the main thread, where
 * NotificationsManager shows them. When a registration id is added or dropped, and an OAuth token
 * is stored, the session logs in again with the saved provider and info. That login passes the new
 * id on registration and null on unregistration.
 */
package io.pov;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import io.pov.data.SessionManager;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();
    public GCMIntentService() {
        super("POViO for Android");
    }
    
    @Override
    protected String[] getSenderIds(Context context) {
        // The single sender id comes from the gcm_sender_id string resource.
        return new String[]{getString(R.string.gcm_sender_id)};
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(TAG, "GCM onError: " + errorId);
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        Log.d(TAG, "GCM onMessage");
        
        Looper looper = Looper.getMainLooper();
        // Posting to the main looper means NotificationsManager.showPushNotification always runs
        // on the UI thread rather than on the service's worker thread.
        Handler h = new Handler(looper);
        h.post(new Runnable() {

            @Override
            public void run() {
                // load the AsyncTask class before showing the notification
                try {
                    // Class.forName forces AsyncTask's class initialisation to run here, on the
                    // main thread.
                    Class.forName("android.os.AsyncTask");
                    NotificationsManager.showPushNotification(context, intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d(TAG, "GCM onRegistered " + regId);
        
        SessionManager session = new SessionManager(context);
        // Only sessions with a stored OAuth token re-login, so a logged-out user's new
        // registration id is not sent anywhere.
        if (session.getOauthToken() != null) {
            session.login(session.getOauthProvider(), session.getOauthInfo(), regId, true);
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(TAG, "GCM onUnregistered " + regId);
        
        SessionManager session = new SessionManager(context);
        if (session.getOauthToken() != null) {
            // Passes null instead of a registration id, so the re-login carries no device id.
            session.login(session.getOauthProvider(), session.getOauthInfo(), null, true);
        }
    }

}
