package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.pov.activities.MainActivity;
import io.pov.api.API;
import io.pov.data.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: sharing one's own photo through another app, or handing it to Facebook. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a phone's width (320dp), tall enough to show a whole photo
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
public class ShareTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void ownPhotoIsSharedAsJpegThroughTheChosenApp() throws Exception {
        // Bob's photo answers two friends who asked for it; one of them has a photo of her own.
        Context app = RuntimeEnvironment.getApplication();
        SessionManager user = TestSupport.signedIn("ann.share." + System.nanoTime() + "@example.com");
        int annId = user.getUserId();
        String annToken = user.getPovioAccessToken();
        user = TestSupport.signedIn("cy.share." + System.nanoTime() + "@example.com");
        int cyId = user.getUserId();
        String cyToken = user.getPovioAccessToken();
        SessionManager bob = TestSupport.signedIn("bob.share." + System.nanoTime() + "@example.com");
        TestSupport.befriend(annId, annToken, bob.getUserId(), bob.getPovioAccessToken());
        TestSupport.befriend(cyId, cyToken, bob.getUserId(), bob.getPovioAccessToken());
        API.userMakePovRequest(app, annId, bob.getUserId(), annToken);
        API.userMakePovRequest(app, cyId, bob.getUserId(), cyToken);
        int annsPovId = TestSupport.postPhoto(annToken);
        int povId = TestSupport.postPhoto(bob.getPovioAccessToken());

        MainActivity main = TestSupport.startMain();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
        waitFor("Bob's photo in his feed", () -> LikeTest.row(list, povId) != null);

        // On a phone-width screen the footer's controls stay on it, and a finger's tap shares.
        View own = LikeTest.row(list, povId);
        assertTrue(onScreen(own, R.id.feed_ask_back_button, R.id.feed_comment_button, R.id.feed_share_button));
        View button = own.findViewById(R.id.feed_share_button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f, 0));
        }
        waitFor("the sharing choices", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter choices = dialog.getListView().getAdapter();
        int other = choices.getCount() - 1;
        assertEquals("Other", choices.getItem(other).toString());
        shadowOf(dialog).clickOnItem(other);

        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith("pov.jpg"));
        assertTrue(main.getFileStreamPath("pov.jpg").length() > 0);

        // Facebook: the share hands over to the Facebook SDK's login for publishing.
        LikeTest.row(list, povId).findViewById(R.id.feed_share_button).performClick();
        waitFor("the sharing choices again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Facebook", again.getListView().getAdapter().getItem(0).toString());
        shadowOf(again).clickOnItem(0);
        assertEquals(com.facebook.LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A friend's photo offers Comment and Nice, both on the screen.
        list.setSelection(list.getHeaderViewsCount() + 1);
        waitFor("Ann's photo", () -> LikeTest.row(list, annsPovId) != null);
        assertTrue(onScreen(LikeTest.row(list, annsPovId), R.id.feed_comment_button, R.id.feed_like_button));
    }

    /** Whether each of these views of the row is shown and lies wholly within the screen's width. */
    private static boolean onScreen(View row, int... ids) {
        int width = row.getRootView().getWidth();
        for (int id : ids) {
            View v = row.findViewById(id);
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            if (!v.isShown() || at[0] < 0 || at[0] + v.getWidth() > width) return false;
        }
        return true;
    }
}
