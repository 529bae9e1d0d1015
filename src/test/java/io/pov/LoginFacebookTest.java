/*
 * Checks two ways into Facebook login on the login screen. In the first, a token is written into
 * the Facebook SDK's shared-preferences cache before the activity is built, so login happens
 * without a tap. The test waits for the activity to finish, then checks the screen it started and
 * the last login recorded by the stub server's PovApi. In the second, the buttons are tapped, and
 * the test only checks that control is handed to the SDK's own login activity, started for a
 * result.
 */
package io.pov;

import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import io.pov.activities.LoginActivity;
import io.pov.activities.OnboardingActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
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

/** Job 4: log in with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class LoginFacebookTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.newProcess();
        TestSupport.serveLocationService();
    }

    @Test
    public void cachedTokenLogsInOnStart() {
        String email = "bea.facebook." + System.nanoTime() + "@example.com";
        // The Facebook SDK's own token cache, as a login on this device left it.
        Bundle cached = new Bundle();
        // The token is a fixed prefix followed by the URL-safe, unpadded Base64 of a query string
        // that holds the email and the gender. The login sent to the server is later checked to
        // carry those same two values.
        TokenCachingStrategy.putToken(cached, "CAA" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("email=" + email + "&gender=female").getBytes(StandardCharsets.UTF_8)));
        // The expiry is an hour ahead (3600000 ms), so the cached token is still unexpired when
        // the screen starts.
        TokenCachingStrategy.putExpirationDate(cached, new Date(System.currentTimeMillis() + 3600000L));
        TokenCachingStrategy.putLastRefreshDate(cached, new Date());
        TokenCachingStrategy.putSource(cached, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putPermissions(cached, Arrays.asList("email"));
        // The token is saved through the SDK's own caching strategy, so it is stored where the
        // SDK's default cache keeps it.
        new SharedPreferencesTokenCachingStrategy(app).save(cached);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the screen after login", activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        List<Map<String, Object>> logins = PovApi.logins();
        // The stub records every login, and only the most recent entry is checked.
        Map<String, Object> sent = logins.get(logins.size() - 1);
        // The provider field is compared as the double 1.0, not as an int.
        assertEquals(1.0, sent.get("provider"));
        assertEquals(email, sent.get("email"));
        assertEquals("female", sent.get("gender"));
    }

    @Test
    public void buttonHandsOverToFacebookLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The general login click comes first and the Facebook one second. Both handlers are given
        // a null view.
        activity.onLoginClicked(null);
        activity.onFacebookLoginClicked(null);
        // Idling the main looper lets any work queued by the clicks run before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The SDK screen is started for a result, so it is taken from the for-result queue, not
        // from getNextStartedActivity.
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(com.facebook.LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
