/*
 * Checks the session check MainActivity runs when it starts with a stored session. When the silent
 * login succeeds, the access token is replaced and the screen stays open with no toast. When the
 * server answers with OAuthException, the stored session is cleared, a session-expired toast is
 * shown and LoginActivity is started.
 */
package io.pov;

import static io.pov.TestSupport.signedIn;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.pov.activities.LoginActivity;
import io.pov.activities.MainActivity;
import io.pov.data.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** Job 5: the session check on each start. */
@RunWith(RobolectricTestRunner.class)
public class SessionCheckTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.newProcess();
        TestSupport.serveLocationService();
    }

    @Test
    public void storedSessionIsRenewedAndStaysOnMain() {
        SessionManager session = signedIn("cid.check." + System.nanoTime() + "@example.com");
        // Token from the sign-in; the silent login on start replaces it, and that change is what
        // the wait watches for.
        String token = session.getPovioAccessToken();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the silent login", () -> !token.equals(session.getPovioAccessToken()));
        // After the new token arrives, waits a further 300 ms while the main looper keeps running,
        // so a late reply that could still finish the screen or show a toast gets the chance to
        // arrive before the checks.
        long settled = System.currentTimeMillis() + 300;
        waitFor("its answer", () -> System.currentTimeMillis() > settled);

        assertFalse(main.isFinishing());
        // No toast at all, not just no error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oauthExceptionSendsBackToLoginWithToast() {
        SessionManager session = signedIn("dan.check." + System.nanoTime() + "@example.com");
        // Without the provider's token the server answers the silent login with OAuthException.
        session.setOauthToken(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The failure path ends by finishing MainActivity, so this waits until the failure has
        // been handled.
        waitFor("the session check", main::isFinishing);

        assertEquals(app.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A fresh SessionManager reads the stored session, so a user id of 0 shows the session was
        // cleared.
        assertEquals(0, new SessionManager(app).getUserId());
    }
}
