/*
 * Base class for the app's activities. Each instance creates its own data managers in onCreate and
 * receives friend-request and request-count changes through empty hooks that subclasses override.
 * Between onStart and onStop it binds to the location service. Between onResume and onPause it
 * registers two broadcast receivers and reports its visibility to the application. The upload
 * receiver turns a completed upload's response into requesters to remove, shows a toast, then
 * calls onPovUploadStatusChanged, and the push receiver parses the target view and calls
 * onNotificationReceived.
 */
package io.pov.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.pov.PovioApplication;
import io.pov.R;
import io.pov.api.InviteModeTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Contact;
import io.pov.data.ContactsManager;
import io.pov.data.FriendRequestsManager;
import io.pov.data.NotificationsManager;
import io.pov.data.PovManager;
import io.pov.data.SessionManager;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DefaultActivity extends SherlockFragmentActivity
                    implements FriendRequestsManager.OnRequestsLoadedListener,
                               NotificationsManager.OnRequestsCountChangedListener {

    private static final String TAG = DefaultActivity.class.getSimpleName();

    protected ContactsManager contactsManager;
    protected PovManager povManager;
    protected NotificationsManager notificationsManager;
    protected FriendRequestsManager friendRequestsManager;
    protected SessionManager sessionManager;

    protected PovUploaderBroadcastReceiver uploaderBroadcastReceiver;
    protected PushNotificationBroadcastReceiver pushNotificationBroadcastReceiver;

    // Null until the service connection reports in, and null again after a disconnect, so callers
    // of getLocationService must allow for null.
    protected LocationService locationService;
    protected boolean isLocationServiceBound = false;

    // Static, so it is shared by every activity: once any instance loads the invite mode, later
    // calls to loadInviteMode skip the request.
    private static boolean inviteModeLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        // The managers are constructed with this activity, so each screen gets new instances of
        // them.
        this.povManager = new PovManager(this);
        this.contactsManager = new ContactsManager(this);
        sessionManager = new SessionManager(this);

        friendRequestsManager = new FriendRequestsManager(this);
        friendRequestsManager.setRequestsLoadedListener(this);

        notificationsManager = new NotificationsManager(this);
        notificationsManager.setOnRequestsCountChangedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        EasyTracker.getInstance().activityStart(this);
        bindLocationService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
        unbindLocationService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with activityResumed in onResume. onNetworkError reads the resulting visibility
        // to decide whether to show its toast.
        PovioApplication.activityPaused();

        // New receivers are created and registered in each onResume, so they must be unregistered
        // here to keep each register matched by one unregister.
        unregisterReceiver(uploaderBroadcastReceiver);
        unregisterReceiver(pushNotificationBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PovioApplication.activityResumed();

        registerUploadBroadcastReceiver();
        registerPushNotificationsReceiver();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.v(TAG, "onResumeFragments in " + getClass().getSimpleName());
    }

    protected void onPovUploadStatusChanged(PovManager.UploadStatus status, String response) { }

    // A subclass that overrides this keeps the request-count refresh only if it calls super. For a
    // POV_REQUEST notification, the current count is pushed through onRequestsCountChanged.
    protected void onNotificationReceived(Intent intent, int openView) {
        if (openView == io.pov.NotificationsManager.POV_REQUEST) {
            onRequestsCountChanged(getNotificationsManager().getRequestsCount());
        }
    }

    public void onNetworkError() {
        if (PovioApplication.isActivityVisible()) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestsCountChanged(int requestsCount) { }

    @Override
    public void onRequestsLoaded() {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up (home) closes this screen and starts the main screen first when nothing else is in
        // the task. Other items go to the superclass.
        boolean result = false;

        switch(item.getItemId()) {
            case android.R.id.home:
                if (isTaskRoot()) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public PovManager getPovManager() {
        return this.povManager;
    }

    public NotificationsManager getNotificationsManager() {
        return this.notificationsManager;
    }

    public FriendRequestsManager getFriendRequestsManager() {
        return this.friendRequestsManager;
    }

    public ContactsManager getContactsManager() {
        return this.contactsManager;
    }

    public SessionManager getSessionManager() {
        return this.sessionManager;
    }

    public LocationService getLocationService() {
        return this.locationService;
    }

    protected void loadInviteMode() {
        // Runs only when the mode is not yet loaded and the user id is nonzero. A null result
        // leaves the flag false, and so does a response without an integer "mode", so a later call
        // tries again.
        if (!inviteModeLoaded && sessionManager.getUserId() != 0) {
            TaskCompleteCallback callback = new TaskCompleteCallback() {

                @Override
                public void onComplete(Object result) {
                    if (result != null) {
                        try {
                            int inviteMode = ((JSONObject) result).getInt("mode");
                            getSessionManager().setInviteMode(inviteMode);
                            inviteModeLoaded = true;
                        } catch (Exception e) {
                            inviteModeLoaded = false;
                        }
                    }
                }
            };
            new InviteModeTask(this, getSessionManager()).load(callback);
        }
    }

    private void bindLocationService() {
        // bindService returns whether binding started. That result, not the connection callback,
        // decides whether onStop unbinds.
        isLocationServiceBound = bindService(new Intent(this, LocationService.class),
                locationServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindLocationService() {
        if (isLocationServiceBound) {
            unbindService(locationServiceConnection);
            // Cleared after unbinding so that a second onStop does not unbind again.
            isLocationServiceBound = false;
        }
    }

    private ServiceConnection locationServiceConnection= new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            locationService = ((LocationService.LocalBinder) service).getService();
            isLocationServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped. The bound flag stays set, so onStop still
            // unbinds the connection.
            locationService = null;
        }
    };

    private void registerUploadBroadcastReceiver() {
        // A new receiver instance is created on each onResume, and onPause unregisters whichever
        // instance this field holds at that time.
        uploaderBroadcastReceiver = new PovUploaderBroadcastReceiver();

        IntentFilter filter = new IntentFilter("io.pov.POV_UPLOADER_BROADCAST_ACTION");
        filter.addCategory("io.pov.POV_UPLOADER_BROADCAST_CATEGORY");
        registerReceiver(uploaderBroadcastReceiver, filter);
    }

    private void registerPushNotificationsReceiver() {
        pushNotificationBroadcastReceiver = new PushNotificationBroadcastReceiver();

        IntentFilter filter = new IntentFilter("io.pov.PUSH_NOTIFICATION_ACTION");
        filter.addCategory("io.pov.PUSH_NOTIFICATION_CATEGORY");
        registerReceiver(pushNotificationBroadcastReceiver, filter);
    }

    public class PovUploaderBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null ) {
                // The status is read as an enum extra stored under "status"; the response text
                // travels separately under "response".
                PovManager.UploadStatus status =
                        (PovManager.UploadStatus) intent.getExtras().get("status");

                String response = intent.getStringExtra("response");

                if (status == PovManager.UploadStatus.Completed) {
                    // For a Completed upload the response is read as an object whose "pov" holds
                    // an "asked_by" array. Gson maps that array to Contact objects, and those
                    // requesters are removed from the notifications manager.
                    try {
                        JSONObject pov = new JSONObject(response);
                        pov = pov.getJSONObject("pov");
                        String reqObject = pov.getJSONArray("asked_by").toString();
                        Gson gson = new Gson();
                        Type contactListType = new TypeToken<List<Contact>>(){}.getType();
                        List<Contact> contacts = gson.fromJson(reqObject, contactListType);
                        getNotificationsManager().removeRequesters(contacts);
                    } catch (Exception e) {
                        // Unusable response: drop all pending requesters
                        getNotificationsManager().clearRequesters();
                    }
                    Toast.makeText(DefaultActivity.this, "Upload complete", Toast.LENGTH_SHORT).show();
                }
                else if (status == PovManager.UploadStatus.Failed) {
                    Toast.makeText(DefaultActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                }

                // Called for every status, including statuses that show no toast, and only after
                // the requester list has been updated.
                onPovUploadStatusChanged(status, response);
            }
        }
    }

    public class PushNotificationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("PushNotificationBroadcastReceiver", "onReceive");
            // Integer.parseInt throws when "open_view" is missing or not numeric, so every push
            // broadcast must carry it as a numeric string.
            int openView = Integer.parseInt(intent.getStringExtra("open_view"));
            onNotificationReceived(intent, openView);
        }
    }
}
