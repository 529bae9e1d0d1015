/*
 * Has Cy and Dan each send Ann a follow request through the API. The app, running as Ann, opens
 * the requests list from the contacts page's add-friends button. Accepting Cy must show the "now
 * friends" toast, and dismissing Dan must show none. The server must then report only Cy as Ann's
 * friend, with both requests gone. The Friends activity is finally recreated and its observers
 * counted; requests() counts what remains pending.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import io.pov.activities.FriendsActivity;
import io.pov.activities.MainActivity;
import io.pov.api.API;
import io.pov.data.ContentProvider;
import io.pov.data.SessionManager;
import io.pov.fragments.FriendRequestsFragment;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 17: friend requests are accepted or dismissed on the Requests tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void acceptMakesFriendsAndDismissDropsTheRequest() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SessionManager cy = TestSupport.signedIn("cy.requests." + System.nanoTime() + "@example.com");
        int cyId = cy.getUserId();
        String cyToken = cy.getPovioAccessToken();
        SessionManager dan = TestSupport.signedIn("dan.requests." + System.nanoTime() + "@example.com");
        int danId = dan.getUserId();
        String danToken = dan.getPovioAccessToken();
        SessionManager ann = TestSupport.signedIn("ann.requests." + System.nanoTime() + "@example.com");
        int annId = ann.getUserId();
        String annToken = ann.getPovioAccessToken();
        // Cy and Dan each follow Ann with their own token, creating two requests addressed to Ann.
        API.userFollowContact(ctx, annId, cyToken);
        API.userFollowContact(ctx, annId, danToken);
        String cyName = API.userProfile(ctx, cyId, annToken).getString("name");
        String danName = API.userProfile(ctx, danId, annToken).getString("name");

        MainActivity main = TestSupport.startMain();
        // Runs main-looper work that is delayed by up to six seconds before the test switches
        // pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        main.setCurrentPage(MainActivity.PAGE_POSITION_CONTACTS);
        main.findViewById(R.id.contacts_add_friends).performClick();
        // Robolectric records the started intent without launching the activity, so the test
        // builds FriendsActivity from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, open).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.friend_requests_list);
        waitFor("both requests", () -> TestSupport.findText(list, cyName) != null && TestSupport.findText(list, danName) != null);

        ContactsTest.row(list, cyName).findViewById(R.id.friend_request_accept).performClick();
        waitFor("the acceptance", () -> "You are now friends!".equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so the acceptance's toast cannot hide whether the dismiss shows one.
        ShadowToast.reset();
        ContactsTest.row(list, danName).findViewById(R.id.friend_request_dismiss).performClick();
        // Both the adapter and the server have to be empty of requests before the check goes on.
        waitFor("both rows gone and answered", () -> list.getAdapter().getCount() == 0 && requests(ctx, annId, annToken) == 0);
        // Half a second of real time lets a late reply to the dismiss post a toast before the
        // check that none appeared.
        long settled = System.currentTimeMillis() + 500;
        waitFor("the dismiss's answer on the main thread", () -> System.currentTimeMillis() > settled);
        assertEquals(null, ShadowToast.getTextOfLatestToast()); // only an acceptance says "now friends"

        JSONArray following = API.userContacts(ctx, annId, annToken, false).getJSONArray("following");
        assertEquals(1, following.length());
        assertEquals(cyId, following.getJSONObject(0).getInt("id"));
        // Ann's profile read with Cy's token reports a follow; read with Dan's it must not.
        assertEquals(true, API.userProfile(ctx, annId, cyToken).getBoolean("follow"));
        assertEquals(false, API.userProfile(ctx, annId, danToken).getBoolean("follow"));

        // Made anew (as on turning the phone), the tab watches friend requests once.
        TestSupport.recreate(friends);
        assertEquals(1, TestSupport.observers(FriendRequestsFragment.class, ContentProvider.FRIEND_REQUESTS_URI));
    }

    /**
     * Counts the requests still pending for this user, turning JSON or network errors into
     * IllegalStateException.
     */
    private static int requests(Context ctx, int userId, String token) {
        try {
            return API.userFollowRequests(ctx, userId, token).getJSONArray("follow_requests").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
