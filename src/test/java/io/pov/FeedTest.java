/*
 * Takes Ann's feed from empty to paged. It first shows the no-followers message, then Bob's photos
 * appear through the empty view's retry. A twelfth photo then arrives through a simulated
 * pull-to-refresh, and scrolling to the end loads the older page. The ids posted through
 * TestSupport are kept in an array and compared with the adapter's Pov items. Those items are read
 * by newest and povs, which skip header and footer rows. The feed is then recreated and its
 * content observers are counted.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.pov.activities.MainActivity;
import io.pov.fragments.FeedFragment;
import io.pov.data.ContentProvider;
import io.pov.data.Pov;
import io.pov.data.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the feed of followed people's photos. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void emptyFeedThenPullToRefreshThenOlderPhotos() throws Exception {
        SessionManager bob = TestSupport.signedIn("bob.feed." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        String bobToken = bob.getPovioAccessToken();
        SessionManager ann = TestSupport.signedIn("ann.feed." + System.nanoTime() + "@example.com");

        MainActivity main = TestSupport.startMain();
        PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.feed_list);
        View empty = main.findViewById(R.id.feed_error);
        waitFor("the empty feed's message", () -> empty.isShown());
        assertEquals(main.getString(R.string.feed_error_no_followers),
                ((TextView) main.findViewById(R.id.feed_error_description)).getText().toString());

        TestSupport.befriend(ann.getUserId(), ann.getPovioAccessToken(), bobId, bobToken);
        // Twelve slots but only eleven posts now; the twelfth is posted after the first page
        // shows, so it can only arrive by pull-to-refresh.
        int[] photos = new int[12];
        for (int i = 0; i < 11; i++) photos[i] = TestSupport.postPhoto(bobToken);

        // The empty view offers a retry; then the list takes its place.
        empty.performClick();
        ListView list = feed.getRefreshableView();
        // The first page must start with the newest of the eleven photos and the list must be
        // visible in place of the empty view.
        waitFor("the first page", () -> newest(list) == photos[10] && feed.isShown());

        photos[11] = TestSupport.postPhoto(bobToken);
        list.setSelection(0);
        // A pull only starts at the very top, so the wait needs the first row within the headers
        // with its top at 0.
        waitFor("the top of the feed", () -> list.getFirstVisiblePosition() <= list.getHeaderViewsCount() && list.getChildAt(0).getTop() == 0);
        pullDown(feed);
        waitFor("the pull to refresh", () -> newest(list) == photos[11]);

        // Pages hold ten photos; reaching the end of the list loads the older ones.
        waitFor("the older photos", () -> {
            // Selected anew on every poll because loading the older page lengthens the list. With
            // 1 header, 10 photos and 1 footer the count is 12, and 12 - 1 - 1 = 10 is the last
            // photo.
            list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
            return povs(list) == 12;
        });
        // After the headers, offset 11 is the twelfth and oldest photo, the first one posted.
        assertEquals(photos[0], ((Pov) list.getItemAtPosition(list.getHeaderViewsCount() + 11)).id);

        // Made anew (as on turning the phone), the feed watches notifications and requests once.
        TestSupport.recreate(main);
        assertEquals(1, TestSupport.observers(FeedFragment.class, ContentProvider.NOTIFICATIONS_URI));
        assertEquals(1, TestSupport.observers(FeedFragment.class, ContentProvider.FRIEND_REQUESTS_URI));
    }

    /** The user's pull: a finger down at the top of the feed, dragged down, released. */
    private static void pullDown(View view) {
        // Touches start at y = 10 in the middle of the width. The first move goes past the touch
        // slop so the gesture counts as a drag, then it goes 2000 pixels further; a slop of 8
        // gives 10, 23, 33 and 2018. Moves are 10 ms apart, and the release comes at the last y.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        float[] ys = {10, 10 + slop + 5, 10 + slop + 15, 10 + slop + 2000};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, ys[3], 0));
    }

    private static int newest(ListView list) {
        // Returns 0 when the first item after the headers is not a Pov, for example while the feed
        // is still empty.
        Object first = list.getItemAtPosition(list.getHeaderViewsCount());
        return first instanceof Pov ? ((Pov) first).id : 0;
    }

    private static int povs(ListView list) {
        // Counts only Pov items, so headers, footers and any loading rows are left out.
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) instanceof Pov) n++;
        return n;
    }
}
