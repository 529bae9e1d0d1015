/*
 * Works through SettingsActivity against the server: a notification preference set on the server
 * beforehand must show on the screen, a checkbox click must change the server's value, a phone
 * number is verified with the code the server issued, and log out must lead to LoginActivity.
 * After log out, in the same process, a push message must post nothing and starting MainActivity
 * must redirect to login. signedIn starts StubServer, so setUp only clears static state.
 */
package io.pov;

import static io.pov.TestSupport.findHint;
import static io.pov.TestSupport.findText;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import io.pov.activities.LoginActivity;
import io.pov.activities.MainActivity;
import io.pov.activities.SettingsActivity;
import io.pov.api.API;
import io.pov.data.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.PovApi;

/** Job 19: notification settings kept on the server, the phone number verified, log out to Login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void settingsAreKeptOnTheServerAndLogOutLeadsToLogin() throws Exception {
        SessionManager session = TestSupport.signedIn("dee" + System.nanoTime() + "@example.com");
        int id = session.getUserId();
        String token = session.getPovioAccessToken();
        // Sets the comment preference on the server before the screen opens, so the boxes must
        // come from the server and not from defaults.
        API.updateProfile(app, id, new JSONObject("{\"user\":{\"notif_comment\":1}}"), token);
        TestSupport.serveLocationService();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        // With the preference at 1 the email box must be unchecked and the push box checked;
        // waiting on the email box covers the load from the server.
        waitFor("the server's settings", () -> !box(screen, "Comments", 2).isChecked());
        assertTrue(box(screen, "Comments", 1).isChecked());
        box(screen, "Pings", 1).performClick();
        // Clicking the push box for Pings must change notif_ping on the server to 2.
        waitFor("the change on the server", () -> preferences(id, token).optInt("notif_ping") == 2);

        findHint(screen, "Phone number").setText("+1 555 0100");
        findText(screen, "Submit").performClick();
        waitFor("the code field", () -> findHint(screen, "Verification code") != null);
        // Reads from PovApi the code for this exact number, so the number must match the one
        // submitted above.
        findHint(screen, "Verification code").setText(PovApi.phoneCode("+1 555 0100"));
        findText(screen, "Verify").performClick();
        waitFor("the verified number", () -> "Phone number verified".equals(ShadowToast.getTextOfLatestToast()));

        findText(screen, "Log out").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(session.isValid());
        // Same process: a push message shows nothing, and the launcher opens login again.
        NotificationsManager.showPushNotification(app, new Intent().putExtra("open_view", "1").putExtra("user_id", "7"));
        // No notifications of any kind were posted.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // Only create() runs, so the redirect to login must already be started by then.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(launched).getNextStartedActivity().getComponent().getClassName());
    }

    /** The checkbox in the row of this notification type: 1 push, 2 email. */
    private static CheckBox box(View screen, String type, int which) {
        // Relies on the label and its two checkboxes being children of one row, with the push box
        // at index 1 and the email box at index 2.
        return (CheckBox) ((ViewGroup) findText(screen, type).getParent()).getChildAt(which);
    }

    private JSONObject preferences(int id, String token) {
        try {
            // Any failure gives an empty object, whose optInt returns 0, so the waiting check
            // keeps polling instead of throwing.
            return API.userSettings(app, id, token).getJSONObject("preferences");
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
