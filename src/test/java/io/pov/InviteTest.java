/*
 * Invites friends from the phone's contacts both ways and checks the invite manager's answers.
 * PhoneBook is registered under the contacts authority, so FriendsActivity lists its two people.
 * The session's invite mode, changed between the two sends while the activity stays open, decides
 * the route. In SMS mode the app starts an SMS intent to the number, with a link carrying the
 * user's id. In server mode it shows an "Invites sent" toast. InvitesManager is then called
 * directly: an already invited number gets a single immediate answer, and a new number is sent.
 */
package io.pov;

import static io.pov.TestSupport.findText;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import io.pov.activities.FriendsActivity;
import io.pov.data.InvitesManager;
import io.pov.data.SessionManager;
import io.pov.fragments.FriendInviteFragment;
import io.pov.util.ContactsReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Job 18: friends from the phone's contacts invited by SMS or through the server, as the invite mode says. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** The phone's contacts, one row per phone number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "display_name", "data1", "photo_uri"});
            rows.addRow(new Object[]{1, "Hal", "555-0101", null});
            rows.addRow(new Object[]{2, "Ida", "555-0102", null});
            return rows;
        }

        /**
         * The other operations do nothing, so the contact list can only be read.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void invitesGoBySmsOrThroughTheServer() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        SessionManager session = TestSupport.signedIn("joe" + System.nanoTime() + "@example.com");
        TestSupport.serveLocationService();

        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        View screen = friends.getWindow().getDecorView();
        waitFor("the phone's contacts", () -> findText(screen, "Hal") != null);

        session.setInviteMode(FriendInviteFragment.INVITE_MODE_SMS);
        // tapAdd marks Hal, whose number is the SMS target checked below.
        tapAdd(screen, "Hal");
        findText(screen, "Send invites").performClick();
        waitFor("the SMS app", () -> shadowOf(friends).peekNextStartedActivity() != null);
        Intent sms = shadowOf(friends).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number comes from Hal's row in PhoneBook.
        assertEquals("smsto:555-0101", sms.getDataString());
        // The body must carry an invite link ending in the signed-in user's id.
        assertTrue(sms.getStringExtra("sms_body").contains("/invite/" + session.getUserId()));

        session.setInviteMode(FriendInviteFragment.INVITE_MODE_SERVER);
        tapAdd(screen, "Ida");
        findText(screen, "Send invites").performClick();
        waitFor("Invites sent", () -> "Invites sent".equals(ShadowToast.getTextOfLatestToast()));

        // Ida, invited already, is answered once, at once, and not sent again; a new number is sent.
        List<Object> ida = new ArrayList<>(), fresh = new ArrayList<>();
        InvitesManager invites = new InvitesManager(friends);
        invites.sendInvite(new ContactsReader.Contact(null, null, "555-0102", null), ida::add);
        invites.sendInvite(new ContactsReader.Contact(null, null, "555-0103", null), fresh::add);
        // Only the new number goes to the server, so the test waits for its answer.
        waitFor("the new number's invite", () -> !fresh.isEmpty());
        // Gives a possible second callback for Ida time to arrive and be run on the main thread,
        // so a repeated answer would show in the list.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Ida got exactly one answer, TRUE.
        assertEquals(Collections.singletonList(Boolean.TRUE), ida);
    }

    /** The add button in this contact's row. */
    private static void tapAdd(View screen, String name) {
        // Climbs from the name's view to the first ancestor that holds an add button, which is the
        // contact's row; the name must be on screen.
        View row = findText(screen, name);
        while (row.findViewById(R.id.contact_button) == null) row = (View) row.getParent();
        row.findViewById(R.id.contact_button).performClick();
    }
}
