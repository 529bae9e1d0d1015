/*
 * Walks a new user through the onboarding tips to the contacts page. Two users are signed in; the
 * first exists only to appear among the second's contacts. The onboarding screen is built, and the
 * test waits until its contacts manager holds that user. It then taps through the tips, using
 * after to advance the main looper's clock so that each tip's timed animation ends and the next
 * button is enabled. The last tap starts the main screen, which is built from that intent and must
 * open on the contacts page listing the user. The second test leaves the screen in the middle of
 * the tips and then lets their timers fire.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import io.pov.activities.MainActivity;
import io.pov.activities.OnboardingActivity;
import io.pov.data.SessionManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 8: a new user's onboarding ends on the contacts page, with the contacts fetched. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void tipsFakePhotoThenContacts() throws Exception {
        SessionManager bob = TestSupport.signedIn("bob.onboarding." + System.nanoTime() + "@example.com");
        int bobId = bob.getUserId();
        TestSupport.signedIn("ann.onboarding." + System.nanoTime() + "@example.com");

        TestSupport.serveLocationService();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        View contacts = onboarding.findViewById(R.id.onboarding_contacts_button);
        View home = onboarding.findViewById(R.id.onboarding_home_left_button);
        // The contacts are fetched before any tap, because the last step expects this user in the
        // contacts list.
        waitFor("the contacts fetched", () -> onboarding.getContactsManager().get(bobId) != null);

        onboarding.findViewById(R.id.onboarding_next_button).performClick();
        after(2);
        // After two seconds the first tip has ended, so the contacts button must be enabled.
        assertTrue(contacts.isEnabled());
        contacts.performClick();
        onboarding.findViewById(R.id.onboarding_ping_button).performClick();
        after(5);
        // Five seconds after the ping tap, the home button must be enabled.
        assertTrue(home.isEnabled());
        home.performClick();
        after(4);
        View fake = onboarding.findViewById(R.id.onboarding_fake_pov);
        assertTrue(fake.isShown());
        // The sample photo and the avatar load asynchronously, so both drawables are polled for.
        waitFor("the sample photo and avatar", () -> ((ImageView) fake.findViewById(R.id.feed_pov_image)).getDrawable() != null
                && ((ImageView) onboarding.findViewById(R.id.onboarding_avatar_image)).getDrawable() != null);
        onboarding.findViewById(R.id.onboarding_igetit_button).performClick();
        // Once the tip is dismissed, the contacts button is usable at once, without waiting.
        assertTrue(contacts.isEnabled());
        contacts.performClick();

        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
        // The main screen is built from the exact intent that onboarding started, so its extras
        // decide the page it opens on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(MainActivity.PAGE_POSITION_CONTACTS, main.getViewPager().getCurrentItem());
        ListView list = (ListView) main.findViewById(R.id.contacts_wrapper).findViewById(R.id.contacts_list);
        // ContactsTest's row helper is reused to find the user's row in the contacts list.
        waitFor("Bob among the contacts", () -> ContactsTest.row(list, bobId) != null);
    }

    @Test
    public void leftDuringTheTipsTheirEndsDoNothing() throws Exception {
        TestSupport.signedIn("ann.onboarding." + System.nanoTime() + "@example.com");
        TestSupport.serveLocationService();
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class).setup();
        controller.get().findViewById(R.id.onboarding_next_button).performClick();
        controller.get().findViewById(R.id.onboarding_ping_button).performClick();
        // Left before the tips that these taps start have ended: their ends must not crash the app.
        controller.pause().stop().destroy();
        // There is no assertion: the test fails only if a delayed tip end throws once the screen
        // is gone.
        after(5);
    }

    /** Lets the tips' timed animations run. */
    private static void after(int seconds) {
        // Advances the main looper's virtual clock, running every task that falls due in that time
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
