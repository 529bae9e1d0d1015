/*
 * Checks Google login using accounts added to Robolectric's shadow AccountManager. The
 * loginWithGoogle helper builds a fresh login screen, taps the Google button, waits for the screen
 * to finish and returns the intent it started. The first test runs the helper twice for one
 * account, clearing the local session in between. It expects onboarding the first time and the
 * main screen, marked as not a first visit, the second time. The second test has no account and
 * expects an add-account settings request and no new login at the stub server.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import io.pov.activities.LoginActivity;
import io.pov.activities.MainActivity;
import io.pov.activities.OnboardingActivity;
import io.pov.data.SessionManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.PovApi;
import stub.server.StubServer;

/** Job 2: log in with the device's Google account. */
@RunWith(RobolectricTestRunner.class)
public class LoginGoogleTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.newProcess();
        TestSupport.serveLocationService();
    }

    @Test
    public void newUserGoesToOnboardingAndReturningUserToMain() {
        String email = "ann.google." + System.nanoTime() + "@example.com";
        // The account type com.google marks the account as a Google account.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));

        assertEquals(OnboardingActivity.class.getName(), loginWithGoogle().getComponent().getClassName());
        List<Map<String, Object>> logins = PovApi.logins();
        // Only the last login recorded by PovApi is examined, and the provider is compared as the
        // double 2.0.
        Map<String, Object> sent = logins.get(logins.size() - 1);
        assertEquals(email, sent.get("email"));
        assertEquals(2.0, sent.get("provider"));

        // The same person on a fresh install: the server knows them.
        new SessionManager(app).clear();
        // Only the local session is cleared. The device account and the server-side user remain,
        // so this second login is for a user the server already knows.
        Intent next = loginWithGoogle();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With true as the default, a missing extra would fail too, so the extra must be present
        // and set to false.
        assertEquals(false, next.getBooleanExtra(MainActivity.FIRST_TIME_KEY, true));
    }

    @Test
    public void withoutAccountConnectAsksToAddOneAndSendsNoLogin() {
        // The count is taken before the screen exists, so any login sent during this test would
        // show up as growth.
        int before = PovApi.logins().size();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login_google).performClick();
        // The resolution is started for a result, so the test polls by peeking at the for-result
        // queue and then takes the intent from it.
        waitFor("the add-account resolution", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent resolution = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.getAction());
        // The screen stays open, waiting for the account to be added.
        assertFalse(activity.isFinishing());
        assertEquals(before, PovApi.logins().size());
    }

    private Intent loginWithGoogle() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.onLoginClicked(null);
        activity.findViewById(R.id.login_google).performClick();
        // The activity finishing is the sign that login completed and the next screen has been
        // started.
        waitFor("the screen after login", () -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
