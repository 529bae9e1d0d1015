/*
 * Checks the activity page on the main screen. The first test builds a history on the server
 * between three users: a friendship, a photo request, two photos, a like, a comment and a follow.
 * It then opens the notifications page, waits for five expected row texts and acts on three rows.
 * The photo opens a popup card, the reply button sends a comment that the commenter receives, and
 * the friend request opens the friends screen. Finally it recreates the activity and counts
 * content observers. The second test stores a notification of an unhandled kind among twelve
 * comments, then scrolls the whole list and checks that comment rows stay visible.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.pov.activities.FriendsActivity;
import io.pov.activities.MainActivity;
import io.pov.api.API;
import io.pov.data.ContentProvider;
import io.pov.data.Notification;
import io.pov.data.NotificationsManager;
import io.pov.data.SessionManager;
import io.pov.fragments.NotificationsFragment;
import io.pov.ui.PovCard;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the activity page lists what friends did; a comment can be answered from it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void rowsByTypeReplyAndFriendRequest() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SessionManager cy = TestSupport.signedIn("cy.activity." + System.nanoTime() + "@example.com");
        int cyId = cy.getUserId();
        String cyToken = cy.getPovioAccessToken();
        SessionManager bob = TestSupport.signedIn("bob.activity." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        String bobToken = bob.getPovioAccessToken();
        SessionManager ann = TestSupport.signedIn("ann.activity." + System.nanoTime() + "@example.com");
        int annId = ann.getUserId();
        String annToken = ann.getPovioAccessToken();
        // The display names are read from the server so that the expected row texts can be built
        // from them.
        String bobName = API.userProfile(ctx, bobId, annToken).getString("name");
        String cyName = API.userProfile(ctx, cyId, annToken).getString("name");

        TestSupport.befriend(annId, annToken, bobId, bobToken);
        // Each API call below runs with one user's token and so acts as that user. The events are
        // aimed at the page owner, who is the user signed in last.
        API.userMakePovRequest(ctx, annId, bobId, annToken);
        TestSupport.postPhoto(bobToken);
        int annPov = TestSupport.postPhoto(annToken);
        // The like and the comment are made with the friend's token on the page owner's photo.
        API.likePov(ctx, annPov, bobToken);
        API.commentPov(ctx, annPov, 0, "Lovely light", bobToken);
        // This call uses the third user's token against the page owner's id, and the row expected
        // for it is a friend request.
        API.userFollowContact(ctx, annId, cyToken);

        MainActivity main = TestSupport.startMain();
        main.setCurrentPage(MainActivity.PAGE_POSITION_NOTIFICATIONS);
        // Six seconds of virtual main-looper time let the page's delayed work run before any row
        // is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.notifications_list)).getRefreshableView();
        String[] rows = {"friends with " + bobName, "from " + bobName, bobName + " says nice",
                bobName + " Lovely light", cyName + " sent you a friend request"};
        // Each expected text belongs to one event. For example, the comment row must show the
        // commenter's name together with the comment text.
        for (String text : rows) waitFor("the row " + text, () -> TestSupport.findText(list, text) != null);

        // Tapping the row's photo must open a PovCard in a popup, which is taken as the
        // application's latest popup window.
        row(list, bobName + " says nice").findViewById(R.id.notification_pov_picture).performClick();
        PopupWindow photo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(photo.isShowing() && photo.getContentView() instanceof PovCard);
        photo.dismiss();

        row(list, bobName + " Lovely light").findViewById(R.id.notification_reply).performClick();
        // The reply button opens a dialog. The text is typed into its comment field and sent with
        // the positive button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.comment_text)).setText("Thanks!");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast is the only sign in the app that the send has finished, so the test polls for
        // it.
        waitFor("the reply sent", () -> "Comment sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray bobNotes = API.userNotifications(ctx, bobId, 0, bobToken).getJSONArray("notifications");
        // The reply is taken to be the commenter's last notification. Action type 8 is also the
        // kind the second test treats as a comment row.
        JSONObject reply = bobNotes.getJSONObject(bobNotes.length() - 1);
        assertEquals(8, reply.getInt("action_type"));
        assertEquals("Thanks!", reply.getString("message"));
        assertEquals(annPov, reply.getJSONObject("pov").getInt("id"));

        View request = row(list, cyName + " sent you a friend request");
        // performItemClick goes through the list's item-click listener, as a real tap on the row
        // would.
        list.performItemClick(request, list.getPositionForView(request), 0);
        Intent friends = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());

        // Made anew (as on turning the phone), the page watches notifications once.
        TestSupport.recreate(main);
        // Exactly one registration is required. A count of 2 would mean the old page's observer is
        // still registered after the recreate.
        assertEquals(1, TestSupport.observers(NotificationsFragment.class, ContentProvider.NOTIFICATIONS_URI));
    }

    @Test
    public void rowsStayShownNextToAnUnknownKind() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SessionManager bob = TestSupport.signedIn("bob.kinds." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        String bobToken = bob.getPovioAccessToken();
        SessionManager ann = TestSupport.signedIn("ann.kinds." + System.nanoTime() + "@example.com");
        TestSupport.befriend(ann.getUserId(), ann.getPovioAccessToken(), bobId, bobToken);
        int annPov = TestSupport.postPhoto(ann.getPovioAccessToken());
        // Twelve comments, together with the stored entry, give the list more than 12 items to
        // wait for and scroll through.
        for (int i = 0; i < 12; i++) API.commentPov(ctx, annPov, 0, "Comment " + i, bobToken);
        // A kind of notification this version does not show, stored as the fetch stores one.
        Notification unknown = new Notification();
        unknown.action_type = 5;
        // The entry is added straight to the local store, without going through the server.
        new NotificationsManager(ctx).add(unknown);

        MainActivity main = TestSupport.startMain();
        main.setCurrentPage(MainActivity.PAGE_POSITION_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.notifications_list)).getRefreshableView();
        // More than 12 items means the comments from the server have arrived, not just the locally
        // stored entry.
        waitFor("the comments", () -> list.getCount() > 12);
        // Scrolled up through the list as a finger would: every comment row stays shown.
        list.setSelection(list.getCount() - 1);
        // The list is scrolled up 150 px twenty times, idling after each step so that reused rows
        // are bound again before they are checked.
        for (int step = 0; step < 20; step++) {
            list.scrollListBy(-150);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                // Items here are cursors. Each one is read back into a Notification to pick out
                // the comment rows (type 8) from rows of other kinds.
                if (item instanceof Cursor && new Notification((Cursor) item).action_type == 8) {
                    // A row reused from an entry of another kind must still be visible once it
                    // shows a comment.
                    assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
                }
            }
        }
    }

    /** The list row holding this text. */
    private static View row(ListView list, String text) {
        // Climbs from the view holding the text up to the list's direct child, which is the row
        // itself. The text must already be present, which is why callers wait for it first.
        View v = TestSupport.findText(list, text);
        while (v.getParent() != list) v = (View) v.getParent();
        return v;
    }
}
