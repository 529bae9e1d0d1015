package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.pov.activities.MainActivity;
import io.pov.data.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: sharing one's own photo through another app, or handing it to Facebook. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void ownPhotoIsSharedAsJpegThroughTheChosenApp() throws Exception {
        SessionManager bob = TestSupport.signedIn("bob.share." + System.nanoTime() + "@example.com");
        int povId = TestSupport.postPhoto(bob.getPovioAccessToken());

        MainActivity main = TestSupport.startMain();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.feed_list)).getRefreshableView();
        waitFor("Bob's photo in his feed", () -> LikeTest.row(list, povId) != null);

        LikeTest.row(list, povId).findViewById(R.id.feed_share_button).performClick();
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
    }
}
