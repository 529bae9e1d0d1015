/*
 * Runs the asking flow against the server and the feed screen. Two new users become friends, one
 * asks the other for a photo, and the other posts one. The author's feed row must then name the
 * asker and let the author ask back, which must leave exactly one open request on the server. A
 * second test checks that PovManager keeps the asked-back mark and the like of a photo apart.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.pov.activities.MainActivity;
import io.pov.api.API;
import io.pov.data.Pov;
import io.pov.data.PovManager;
import io.pov.data.SessionManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the author sees who asked for the photo and asks them back. */
@RunWith(RobolectricTestRunner.class)
public class AskTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void authorSeesTheAskerAndAsksBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The nanoTime in each address gives every run new accounts, so friendships and requests
        // left on the server by earlier runs don't reach this test.
        SessionManager ann = TestSupport.signedIn("ann.ask." + System.nanoTime() + "@example.com");
        int annId = ann.getUserId();
        String annToken = ann.getPovioAccessToken();
        SessionManager bob = TestSupport.signedIn("bob.ask." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        String bobToken = bob.getPovioAccessToken();
        TestSupport.befriend(annId, annToken, bobId, bobToken);
        // The asker's id comes first: the asker asks the author before the author posts, so the
        // photo posted next is the one expected to carry the asker's name.
        API.userMakePovRequest(ctx, annId, bobId, annToken);
        int povId = TestSupport.postPhoto(bobToken);
        // The asker's name is read with the author's token, as the author's own screen would get
        // it.
        String annName = API.userProfile(ctx, annId, bobToken).getString("name");

        MainActivity main = TestSupport.startMain();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
        // The feed loads off the main thread, so the test polls until LikeTest.row finds the row
        // of povId.
        waitFor("Bob's photo in his feed", () -> LikeTest.row(list, povId) != null);
        View row = LikeTest.row(list, povId);
        assertEquals(annName, ((TextView) row.findViewById(R.id.feed_asked_by)).getText().toString());

        View askBack = row.findViewById(R.id.feed_ask_back_button);
        assertTrue(askBack.isShown());
        // Asking back opens the requesters list inside the same row; once the asker's name shows
        // there, the ask-back button must be hidden.
        askBack.performClick();
        View askers = row.findViewById(R.id.requesters_list);
        waitFor("the list of askers", () -> TestSupport.findText(askers, annName) != null);
        assertFalse(askBack.isShown());

        View ping = askers.findViewById(R.id.ping_button);
        ping.performClick();
        // The whole array's text is compared with "[" + annId + "]", e.g. "[42]", so a second or
        // duplicate open request keeps the poll waiting.
        waitFor("the ask back on the server", () -> openRequests(ctx, bobId, bobToken).toString().equals("[" + annId + "]"));
        assertFalse(ping.isEnabled());
    }

    /** The asked-back mark follows its argument and keeps the stored like. */
    @Test
    public void askedBackMarkKeepsTheStoredLike() {
        PovManager povs = new PovManager(RuntimeEnvironment.getApplication());
        Pov pov = new Pov();
        pov.id = 7;
        // Two different Pov objects share id 7, so the marks must be looked up by id: the like set
        // through one is read back through the other.
        povs.setLiked(pov, true);
        Pov shown = new Pov();
        shown.id = 7;
        // Clearing the asked-back mark must leave the stored like of the same id in place.
        povs.setHasPingedBack(shown, false);
        assertFalse(povs.hasPingedBack(7));
        assertTrue(povs.hasLiked(shown));
    }

    private static JSONArray openRequests(Context ctx, int userId, String token) {
        try {
            // Errors of the call or of reading users_ids are rethrown unchecked, so the helper
            // needs no throws clause where the polling lambda calls it.
            return API.userOpenRequest(ctx, userId, token).getJSONArray("users_ids");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
