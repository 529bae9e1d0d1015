/*
 * Checks that a like made from the feed reaches the server and that an unlike removes it again.
 * Two users are signed in and made friends, and one of them posts a photo. The test starts the
 * main screen, waits for that photo's row, taps its like button and then polls the server until
 * the photo's like count is 1. The unlike is sent through LikePovTask directly. The row helper
 * maps on-screen list children to adapter items, and the likes helper reads the count from the
 * user's feed on the server.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.pov.activities.MainActivity;
import io.pov.api.API;
import io.pov.api.LikePovTask;
import io.pov.data.Pov;
import io.pov.data.SessionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: liking a friend's photo in the feed; the like is kept on the server. */
@RunWith(RobolectricTestRunner.class)
public class LikeTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void likeFromTheFeedIsKeptOnTheServerAndCanBeTakenBack() throws Exception {
        SessionManager bob = TestSupport.signedIn("bob.like." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        String bobToken = bob.getPovioAccessToken();
        SessionManager ann = TestSupport.signedIn("ann.like." + System.nanoTime() + "@example.com");
        TestSupport.befriend(ann.getUserId(), ann.getPovioAccessToken(), bobId, bobToken);
        int povId = TestSupport.postPhoto(bobToken);

        MainActivity main = TestSupport.startMain();
        // The pull-to-refresh widget wraps the real ListView, so rows have to be looked up on the
        // inner view it returns.
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
        // The feed loads asynchronously, so the test polls for the row instead of reading it at
        // once.
        waitFor("Bob's photo in the feed", () -> row(list, povId) != null);

        View like = row(list, povId).findViewById(R.id.feed_like_button);
        assertTrue(like.isEnabled());
        like.performClick();
        waitFor("the like on the server", () -> likes(ann, povId) == 1);
        // Once the like is on the server, the button must be disabled so that a second tap cannot
        // send another like.
        assertFalse(like.isEnabled());

        // A one-element array lets the callback lambda set the flag, because a captured local
        // variable must be effectively final.
        boolean[] done = {false};
        // The unlike goes straight through the task rather than the UI, and it counts as done only
        // when the callback receives a non-null result.
        new LikePovTask(main, ann, povId, false).execute(result -> done[0] = result != null);
        waitFor("the unlike", () -> done[0]);
        assertEquals(0, likes(ann, povId));
    }

    /** The feed row showing this pov, or null. */
    static View row(ListView list, int povId) {
        // Only attached children are checked. Child i is the item at the first visible position
        // plus i, so with the first visible position at 3, child 2 is item 5. A photo that is
        // scrolled off or not loaded yet gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            Object item = list.getItemAtPosition(position);
            if (item instanceof Pov && ((Pov) item).id == povId) return list.getChildAt(i);
        }
        return null;
    }

    /** The pov's like count on the server, as the user's feed gives it. */
    static int likes(SessionManager user, int povId) {
        try {
            // Only the povs returned by this one call are searched, so a photo missing from them
            // gives -1, which never equals a count the test waits for.
            JSONObject feed = API.userFeed(RuntimeEnvironment.getApplication(), user.getUserId(), 0, 10, user.getPovioAccessToken());
            for (int i = 0; i < feed.getJSONArray("povs").length(); i++) {
                JSONObject pov = feed.getJSONArray("povs").getJSONObject(i);
                if (pov.getInt("id") == povId) return pov.getInt("likes");
            }
        } catch (Exception e) {
            // Network and JSON failures are rethrown unchecked so that callers, including the
            // polling lambdas, need not handle checked exceptions.
            throw new IllegalStateException(e);
        }
        return -1;
    }
}
