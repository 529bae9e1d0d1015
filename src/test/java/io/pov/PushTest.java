/*
 * Checks push messaging end to end: registering the device must produce a login that carries the
 * push registration id, and incoming push broadcasts must post notifications whose tap intents
 * open the capture screen or the main screen's notifications page. Each push goes out as a
 * broadcast; the receiver then starts GCMIntentService, which Robolectric does not run by itself,
 * so deliverToReceiver polls for that start request, checks it and runs the service by hand. setUp
 * starts StubServer and clears static state before each test.
 */
package io.pov;

import static io.pov.TestSupport.signedIn;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import io.pov.activities.CaptureActivity;
import io.pov.activities.MainActivity;
import io.pov.data.SessionManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.server.PovApi;
import stub.server.StubServer;

/** Job 6: push registration and messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields between tests, so this clears the ids, feed and flags a
        // previous test left behind.
        TestSupport.newProcess();
    }

    @Test
    public void registrationSendsPushTokenWithLogin() {
        // The nanoTime suffix gives each run a new email, so signedIn makes a new user instead of
        // finding an earlier one.
        SessionManager session = signedIn("eve.push." + System.nanoTime() + "@example.com");
        List<Map<String, Object>> logins = PovApi.logins();
        // Index the next login will take; the wait below relies on reading this same list again as
        // logins arrive.
        int before = logins.size();

        session.registerDevice();
        // registerDevice only leads to the receiver starting the service; the registration id
        // reaches the app only once that service runs here.
        Intent registration = deliverToReceiver();
        waitFor("the login with the push token", () -> logins.size() > before);

        String registrationId = registration.getStringExtra("registration_id");
        // The first login after registration, at index before, must carry the id from the
        // service's intent.
        assertEquals(registrationId, logins.get(before).get("push_token"));
        assertEquals(registrationId, session.getNotificationsToken());
    }

    @Test
    public void pingOpensCaptureAndActivityMessageOpensInbox() {
        signedIn("fay.push." + System.nanoTime() + "@example.com");
        // Robolectric's shadow looks notifications up by id, and the type constants below are used
        // as those ids.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        push("1", "Gil", null);
        waitFor("the ping notification", () -> notifications.getNotification(NotificationsManager.TYPE_PING) != null);
        Notification ping = notifications.getNotification(NotificationsManager.TYPE_PING);
        assertEquals("Gil pinged you", shadowOf(ping).getContentTitle());
        assertEquals(CaptureActivity.class.getName(), shadowOf(ping.contentIntent).getSavedIntent().getComponent().getClassName());

        // Unlike the ping, this message has a text and a different open_view, so it goes to the
        // recent-activity notification instead.
        push("6", "Gil", "Gil likes your photo");
        waitFor("the activity notification", () -> notifications.getNotification(NotificationsManager.TYPE_RECENT_ACTIVITY) != null);
        Notification inbox = notifications.getNotification(NotificationsManager.TYPE_RECENT_ACTIVITY);
        // Only one activity message has arrived, so the count in the title is 1.
        assertEquals("1 new notifications", shadowOf(inbox).getContentTitle());
        Intent open = shadowOf(inbox.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes a missing page extra fail the check.
        assertEquals(MainActivity.PAGE_POSITION_NOTIFICATIONS, open.getIntExtra(MainActivity.PAGE_KEY, -1));
    }

    /** A push message as the push service broadcasts it. */
    private void push(String openView, String userName, String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra("open_view", openView)
                .putExtra("user_id", "4242")
                .putExtra("user_name", userName);
        // A ping leaves the message extra out entirely, rather than putting a null under that key.
        if (message != null) intent.putExtra("message", message);
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; the service the receiver starts still has to be run.
        deliverToReceiver();
    }

    /**
     * Lets the broadcast reach the manifest's GCMBroadcastReceiver, then runs the service it starts
     * as Android would. Returns the service's intent.
     */
    private Intent deliverToReceiver() {
        // Peeking leaves the request in the queue, so polling does not use it up before
        // getNextStartedService takes it.
        waitFor("the push receiver", () -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1 run onStartCommand once, as a single start would.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        return intent;
    }
}
