/*
 * Checks a friend's profile opened from the feed. Three users are signed in. The second is friends
 * with the other two and posts a photo, and the third, signed in last, is the one who acts.
 * Tapping the photo's header opens ProfileActivity, which must show the photo, the name and the
 * poster's friends. From there the test pings the poster and opens the profile of one of the
 * poster's friends, who is a stranger to the acting user. On that profile it checks the add-friend
 * button and a cancelled block. Finally it sends a friend request while the server cannot be
 * reached and again once it can, checking the server through the API each time.
 */
package io.pov;

import static io.pov.TestSupport.befriend;
import static io.pov.TestSupport.findText;
import static io.pov.TestSupport.signedIn;
import static io.pov.TestSupport.tapRow;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.pov.activities.MainActivity;
import io.pov.activities.ProfileActivity;
import io.pov.api.API;
import io.pov.data.Contact;
import io.pov.data.SessionManager;
import io.pov.ui.ProgressButton;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;


/** Job 20: a friend's profile, opened from the friend's photo in the feed: last photo, friends, ping. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A suffix per test instance that keeps emails and names unique on the shared stub server.
     * Names are then matched as, for example, "Lou" plus this suffix.
     */
    private final String run = String.valueOf(System.nanoTime());

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void friendsProfileFromTheFeed() throws Exception {
        SessionManager session = signedIn("max" + run + "@example.com");
        int maxId = session.getUserId();
        String maxToken = session.getPovioAccessToken();
        // The same variable is reused for each sign-in, so each user's id and token are read out
        // before it is replaced.
        session = signedIn("lou" + run + "@example.com");
        int louId = session.getUserId();
        String louToken = session.getPovioAccessToken();
        befriend(maxId, maxToken, louId, louToken);
        session = signedIn("kim" + run + "@example.com");
        int kimId = session.getUserId();
        befriend(kimId, session.getPovioAccessToken(), louId, louToken);
        TestSupport.postPhoto(louToken);

        MainActivity main = TestSupport.startMain();
        View feed = main.findViewById(R.id.feed_list);
        waitFor("lou's photo", () -> findText(feed, "Lou" + run) != null);
        View row = findText(feed, "Lou" + run);
        while (row.findViewById(R.id.feed_pov_clickable_header) == null) row = (View) row.getParent();
        // Climbs from the name text until an ancestor holds the clickable header, then taps that
        // header.
        row.findViewById(R.id.feed_pov_clickable_header).performClick();

        // The profile is built from the intent that the header tap started.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = profile.getWindow().getDecorView();
        waitFor("lou's last photo", () -> screen.findViewById(R.id.profile_pov_view).isShown());
        assertEquals("Lou" + run, ((TextView) screen.findViewById(R.id.profile_name)).getText().toString());
        waitFor("lou's friends", () -> findText(screen, "Max" + run) != null);

        screen.findViewById(R.id.profile_ping_button).performClick();
        // The ping is confirmed on the server: the poster's feed lists who asked for a photo, and
        // it is polled until the acting user's id appears.
        waitFor("the ping on the server", () -> askers(louId, louToken).contains(kimId));

        tapRow(screen, "Max" + run);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The friend row opens another profile and passes that friend as a Contact extra.
        assertEquals(maxId, ((Contact) next.getParcelableExtra(ProfileActivity.CONTACT_KEY)).id);

        // A stranger's profile: the follow button says it adds a friend; a cancelled block changes nothing.
        ProfileActivity stranger = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        ProgressButton follow = (ProgressButton) stranger.findViewById(R.id.profile_follow_button);
        assertTrue(follow.isShown());
        assertEquals(app.getString(R.string.add_friend), follow.getText().toString());
        Menu menu = new RoboMenu(stranger);
        stranger.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        stranger.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.ab_block_user));
        // The neutral button cancels the block. Afterwards the block item must still be visible
        // and the unblock item hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(menu.findItem(R.id.ab_block_user).isVisible() && !menu.findItem(R.id.ab_unblock_user).isVisible());

        // Add friend tapped while offline fails; the button is usable again, and once online it sends the request.
        View strangerScreen = stranger.getWindow().getDecorView();
        waitFor("max's friends", () -> findText(strangerScreen, "Lou" + run) != null);
        String port = System.getProperty("pov.stub.port");
        // The stub's port is saved, and the port of a socket that is opened and closed at once is
        // set in its place, so nothing should be listening there. The finally block restores the
        // saved value even if the wait fails.
        try (ServerSocket nobody = new ServerSocket(0)) {
            System.setProperty("pov.stub.port", String.valueOf(nobody.getLocalPort()));
        }
        try {
            follow.performClick();
            // The button becoming enabled again is the sign that the failed request has returned.
            waitFor("the follow button again", () -> follow.isEnabled());
        } finally {
            System.setProperty("pov.stub.port", port);
        }
        follow.performClick();
        // The request is confirmed by searching the recipient's follow-request JSON text for the
        // sender's id.
        waitFor("the friend request to max", () -> API.userFollowRequests(app, maxId, maxToken).toString().contains("\"sender_id\":" + kimId));
    }

    /** Who asked this user for a photo, as the user's feed on the server says. */
    private java.util.List<Integer> askers(int userId, String token) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        try {
            // Only the pov_requests_by array of the reply is read, and each asker's id is
            // collected from it.
            JSONArray askers = API.userFeed(app, userId, 0, 1, token).getJSONArray("pov_requests_by");
            for (int i = 0; i < askers.length(); i++) ids.add(askers.getJSONObject(i).getInt("id"));
        } catch (Exception e) {
            // not yet
        }
        // If the read fails, for example because the field is not there yet, whatever was
        // collected so far is returned, and the caller's poll tries again.
        return ids;
    }
}
