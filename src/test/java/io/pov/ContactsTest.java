/*
 * Exercises the contacts page of MainActivity with three users: Ann, signed in last and so the
 * app's user, is friends with Bob, and Cy is a stranger. The first test goes through the group
 * headers, pinging a friend and a stranger, Bob's expanded profile and photo popup, making him a
 * best friend, unfriending him and searching. Each step is confirmed through the API rather than
 * the UI. The second test checks that a search result which takes a friend's place opens no
 * profile. The static helpers scroll the list step by step and idle the main looper, because only
 * rows in view exist as children; FriendRequestsTest reuses them.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.actionbarsherlock.widget.SearchView;

import io.pov.activities.MainActivity;
import io.pov.api.API;
import io.pov.data.Contact;
import io.pov.data.ContentProvider;
import io.pov.data.SessionManager;
import io.pov.fragments.ContactsFragment;
import io.pov.ui.PovCard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 16: the contacts page, its groups and what a row offers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Shared by both tests for API calls; the Robolectric application is enough as a Context for
     * them.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void groupsPingRequestProfileBestUnfriendAndSearch() throws Exception {
        SessionManager cy = TestSupport.signedIn("cy.contacts." + System.nanoTime() + "@example.com");
        int cyId = cy.getUserId();
        String cyToken = cy.getPovioAccessToken();
        SessionManager bob = TestSupport.signedIn("bob.contacts." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        String bobToken = bob.getPovioAccessToken();
        SessionManager ann = TestSupport.signedIn("ann.contacts." + System.nanoTime() + "@example.com");
        int annId = ann.getUserId();
        String annToken = ann.getPovioAccessToken();
        TestSupport.befriend(annId, annToken, bobId, bobToken);
        TestSupport.postPhoto(bobToken);
        // Cy's display name is read from the server because it is the search query later on.
        String cyName = API.userProfile(ctx, cyId, annToken).getString("name");

        MainActivity main = TestSupport.startMain();
        main.setCurrentPage(MainActivity.PAGE_POSITION_CONTACTS);
        ListView list = (ListView) main.findViewById(R.id.contacts_wrapper).findViewById(R.id.contacts_list);
        String[] groups = {main.getString(R.string.contacts_friends), main.getString(R.string.contacts_featured)};
        // Each header may sit below the visible rows, so scrollTo moves through the list while the
        // wait polls.
        for (String text : groups) waitFor(text + " in the contacts", () -> scrollTo(list, text) != null);
        waitFor("Bob and Cy in the contacts", () -> row(list, bobId) != null && row(list, cyId) != null);

        // Ping on a friend's row asks for a photo; the open request then has to list exactly Bob.
        row(list, bobId).findViewById(R.id.ping_button).performClick();
        waitFor("Bob asked for a photo", () -> ids(API.userOpenRequest(ctx, annId, annToken), "users_ids").equals("[" + bobId + "]"));

        // The same button on a stranger's row sends a friend request instead, seen as Ann's id
        // among Cy's incoming requests.
        row(list, cyId).findViewById(R.id.ping_button).performClick();
        waitFor("the friend request to Cy", () -> API.userFollowRequests(ctx, cyId, cyToken).toString().contains("\"sender_id\":" + annId));

        // Tapping a friend's row expands his profile inside the list, which is why the profile
        // views are found through the list.
        row(list, bobId).findViewById(R.id.contacts_row).performClick();
        waitFor("Bob's last photo", () -> list.findViewById(R.id.profile_pov_thumb) != null && list.findViewById(R.id.profile_pov_thumb).isShown());

        list.findViewById(R.id.profile_pov_thumb).performClick();
        // The thumbnail opens a PopupWindow holding a PovCard; the application's shadow records
        // the latest popup.
        PopupWindow photo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(photo.isShowing() && photo.getContentView() instanceof PovCard);
        // Dismissed so the popup does not cover the profile buttons used next.
        photo.dismiss();

        list.findViewById(R.id.profile_best_button).performClick();
        waitFor("Bob a best friend", () -> ids(API.userContacts(ctx, annId, annToken, false), "best").equals("[" + bobId + "]"));

        list.findViewById(R.id.profile_unfriend_button).performClick();
        // Unfriending asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty "following" array means Bob is no longer Ann's friend.
        waitFor("Bob unfriended", () -> ids(API.userContacts(ctx, annId, annToken, false), "following").equals("[]"));

        SearchView search = (SearchView) main.findViewById(R.id.contacts_search);
        search.setQuery(cyName, false);
        // Search results are recognised by the search hint text shown as their header together
        // with Cy's row.
        waitFor("Cy found", () -> TestSupport.findText(list, main.getString(R.string.contacts_search_hint)) != null
                && row(list, cyId) != null);
        // By now Ann has already sent Cy a friend request, and his ping button in the result must
        // be disabled.
        assertFalse(row(list, cyId).findViewById(R.id.ping_button).isEnabled());
        // Search left and entered again: its header and Cy show once.
        search.setQuery("", false);
        search.setQuery(cyName, false);
        waitFor("Cy found again", () -> row(list, cyId) != null);
        // Two items are the search header and Cy's row; a repeated header or row on re-entering
        // the search would raise the count.
        assertEquals(2, list.getCount());

        // Made anew (as on turning the phone), the page watches friend requests once.
        TestSupport.recreate(main);
        // A registration left by the first instance would make this 2.
        assertEquals(1, TestSupport.observers(ContactsFragment.class, ContentProvider.FRIEND_REQUESTS_URI));
    }

    @Test
    public void strangerFoundAfterAFriendOpensNoProfile() throws Exception {
        // Bob is Ann's friend and Cy is not. Searching Bob and then Cy puts Cy's row where Bob's
        // stood, and tapping it must not open Bob's profile.
        SessionManager cy = TestSupport.signedIn("cy.found." + System.nanoTime() + "@example.com");
        int cyId = cy.getUserId();
        SessionManager bob = TestSupport.signedIn("bob.found." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        String bobToken = bob.getPovioAccessToken();
        SessionManager ann = TestSupport.signedIn("ann.found." + System.nanoTime() + "@example.com");
        String annToken = ann.getPovioAccessToken();
        TestSupport.befriend(ann.getUserId(), annToken, bobId, bobToken);
        String bobName = API.userProfile(ctx, bobId, annToken).getString("name");
        String cyName = API.userProfile(ctx, cyId, annToken).getString("name");

        MainActivity main = TestSupport.startMain();
        main.setCurrentPage(MainActivity.PAGE_POSITION_CONTACTS);
        ListView list = (ListView) main.findViewById(R.id.contacts_wrapper).findViewById(R.id.contacts_list);
        SearchView search = (SearchView) main.findViewById(R.id.contacts_search);
        search.setQuery(bobName, false);
        waitFor("Bob found", () -> row(list, bobId) != null);
        search.setQuery(cyName, false);
        waitFor("Cy found in Bob's place", () -> row(list, cyId) != null);
        row(list, cyId).findViewById(R.id.contacts_row).performClick();
        // Lets any work posted by the click run before the profile's absence is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, list.findViewById(R.id.profile_best_button));
    }

    /** Scrolls the list until a row shows this text; that text's view, or null. */
    static View scrollTo(ListView list, String text) {
        // Looks before each scroll, so text already on screen is returned without moving the list.
        // For a count of 3 it checks, selects 0, checks, selects 1, checks, selects 2, and the
        // final check covers the last position.
        for (int position = 0; position < list.getCount(); position++) {
            View found = TestSupport.findText(list, text);
            if (found != null) return found;
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return TestSupport.findText(list, text);
    }

    /** The row of the contact with this id, scrolled into view, or null. */
    static View row(ListView list, int contactId) {
        // Looping up to and including the count gives one more search after the last setSelection,
        // so rows scrolled in by it are still examined.
        for (int position = 0; position <= list.getCount(); position++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Contact rows carry their Contact as the avatar's tag; headers and other rows
                // have no such avatar and are skipped.
                View avatar = list.getChildAt(i).findViewById(R.id.avatar_image);
                if (avatar != null && avatar.getTag() instanceof Contact && ((Contact) avatar.getTag()).id == contactId) {
                    return list.getChildAt(i);
                }
            }
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /** The list row holding this text, scrolled into view. */
    static View row(ListView list, String text) {
        // The text must be found: a null from scrollTo fails here with a NullPointerException. The
        // walk up stops at the list's direct child, which is the row.
        View v = scrollTo(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }

    /** The ids of the users in one array of the answer, e.g. "[4, 9]" as "[4,9]". */
    private static String ids(JSONObject answer, String key) {
        // Items may be objects with an "id" or bare values, and both are written without spaces.
        // For example [{"id":4},{"id":9}] becomes "[4,9]" and an empty array becomes "[]". JSON
        // errors are rethrown as IllegalStateException, failing the wait.
        try {
            JSONArray array = answer.getJSONArray(key);
            StringBuilder ids = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                ids.append(i == 0 ? "" : ",").append(item instanceof JSONObject ? ((JSONObject) item).getInt("id") : item);
            }
            return ids.append("]").toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
