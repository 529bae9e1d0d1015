/*
 * Drives a comment on a friend's photo through the feed's comment dialog, then checks the photo
 * author's notifications on the server. TestSupport signs in the users, befriends them and posts
 * the photo through the API. LikeTest.row finds the photo's row in the feed. waitFor polls for
 * each result that arrives asynchronously, and each step starts only after the one before it has
 * been seen.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.pov.activities.MainActivity;
import io.pov.api.API;
import io.pov.data.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: a private comment on a friend's photo reaches its author. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state TestSupport.newProcess sets
        // up.
        TestSupport.newProcess();
    }

    @Test
    public void commentFromTheFeedIsSentAndNotifiesTheAuthor() throws Exception {
        // The nanoTime suffix makes each run sign up new addresses, so accounts from earlier runs
        // are never reused.
        SessionManager bob = TestSupport.signedIn("bob.comment." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        String bobToken = bob.getPovioAccessToken();
        // Ann signs in last and is the user the app then acts as; that is why the sender checked
        // at the end is Ann.
        SessionManager ann = TestSupport.signedIn("ann.comment." + System.nanoTime() + "@example.com");
        TestSupport.befriend(ann.getUserId(), ann.getPovioAccessToken(), bobId, bobToken);
        int povId = TestSupport.postPhoto(bobToken);

        MainActivity main = TestSupport.startMain();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
        // The feed loads asynchronously, so the test polls until the row for this photo exists.
        waitFor("Bob's photo in the feed", () -> LikeTest.row(list, povId) != null);

        LikeTest.row(list, povId).findViewById(R.id.feed_comment_button).performClick();
        // The comment button opens an AlertDialog, and the latest shown dialog is that one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_text)).setText("Where is this?");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is the only sign in the UI that the send finished; reading notifications
        // before it would race the request.
        waitFor("the comment sent", () -> "Comment sent".equals(ShadowToast.getTextOfLatestToast()));

        Context ctx = RuntimeEnvironment.getApplication();
        JSONArray notes = API.userNotifications(ctx, bobId, 0, bobToken).getJSONArray("notifications");
        // The last entry of the array is taken as the comment just sent.
        JSONObject comment = notes.getJSONObject(notes.length() - 1);
        // The notification's type code, message, sender and photo all have to match.
        assertEquals(8, comment.getInt("action_type"));
        assertEquals("Where is this?", comment.getString("message"));
        assertEquals(ann.getUserId(), comment.getJSONObject("sender").getInt("id"));
        assertEquals(povId, comment.getJSONObject("pov").getInt("id"));
    }
}
