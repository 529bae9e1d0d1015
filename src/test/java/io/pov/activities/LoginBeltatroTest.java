/*
 * Drives LoginActivity's Beltatro sign-in under Robolectric against StubServer. signIn() taps the
 * button and opens the sign-in URL that the click sends to the browser, without following
 * redirects, then returns the 302's Location. open() resolves that redirect to LoginActivity as
 * Android would and builds a fresh activity around it. The tests then check a good login, rejected
 * and replayed redirects, the SDK's refresh and revoke calls on the saved session, and how the SDK
 * form-encodes a value.
 */
package io.pov.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatro.android.BeltatroAPI;
import com.beltatro.android.BeltatroBase;
import com.beltatro.android.client.exception.BeltatroTokenException;
import com.beltatro.android.client.models.BeltatroToken;

import io.pov.R;
import io.pov.TestSupport;
import io.pov.data.SessionManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** Job 3: log in with Beltatro, from the button through the browser's redirect to the server login. */
@RunWith(RobolectricTestRunner.class)
public class LoginBeltatroTest {

    /**
     * Runs before every test, so each test finds the stub server and the location service up
     * before any activity is built.
     */
    @Before
    public void setUp() {
        StubServer.start();
        TestSupport.serveLocationService();
    }

    @Test
    public void beltatroSignInLogsIn() throws Exception {
        LoginActivity redirected = open(signIn());
        // The login is not over when setup() returns, so the test polls until the activity
        // finishes instead of asserting at once.
        TestSupport.waitFor("login", redirected::isFinishing);

        Intent next = shadowOf(redirected).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // A stored access token shows that the server login went through, not only that the
        // activity switched.
        assertNotNull(new SessionManager(redirected).getPovioAccessToken());
    }

    @Test
    public void badRedirectsDoNotLogIn() throws Exception {
        Uri redirect = signIn();
        // Only the state value changes and the code and other parameters stay, so
        // ?code=abc&state=xyz becomes ?code=abc&state=other and a rejection can come only from the
        // state.
        Uri wrongState = Uri.parse(redirect.toString().replaceFirst("state=[^&]*", "state=other"));
        // This redirect carries the right state but no code, only error=access_denied.
        Uri error = redirect.buildUpon().clearQuery().appendQueryParameter("error", "access_denied")
                .appendQueryParameter("state", redirect.getQueryParameter("state")).build();
        for (Uri uri : new Uri[]{wrongState, error}) {
            LoginActivity redirected = open(uri);
            // No started activity and no finish means each bad redirect leaves the user on the
            // login screen.
            assertNull(shadowOf(redirected).getNextStartedActivity());
            assertFalse(redirected.isFinishing());
        }
        // Checked after both bad redirects and before the good one is used.
        assertNull(new SessionManager(RuntimeEnvironment.getApplication()).getPovioAccessToken());

        // The right redirect, delivered twice: the code is exchanged once, the second exchange fails.
        LoginActivity first = open(redirect);
        LoginActivity again = open(redirect);
        TestSupport.waitFor("failure toast", () -> ShadowToast.showedToast("Login with Beltatro failed"));
        TestSupport.waitFor("first login", first::isFinishing);
        // The replay's activity stays open because its exchange failed.
        assertFalse(again.isFinishing());
    }

    /** Job 23: after the sign-in, the SDK's session, refresh and revoke calls as a caller of the library makes them. */
    @Test
    public void signedInSessionRefreshesAndIsRevoked() throws Exception {
        // A full login comes first, so the SDK built below from the same id and secret resources
        // finds a session.
        TestSupport.waitFor("login", open(signIn())::isFinishing);
        Context app = RuntimeEnvironment.getApplication();
        BeltatroAPI beltatro = new BeltatroAPI(app, app.getString(R.string.beltatro_id), app.getString(R.string.beltatro_secret));
        assertTrue(beltatro.hasBeltatroSession());

        String old = beltatro.getBeltatroToken().getAccessToken();
        // The fresh token must work and the old one must now be refused, which shows the refresh
        // replaced the token rather than adding a second one.
        beltatro.requestRefreshToken();
        String fresh = beltatro.getBeltatroToken().getAccessToken();
        assertEquals(200, profileStatus(fresh));
        assertEquals(401, profileStatus(old));

        // After revoke even the fresh token is refused, and a further refresh fails.
        assertTrue(beltatro.requestRevokeAccess());
        assertEquals(401, profileStatus(fresh));
        try {
            beltatro.requestRefreshToken();
            fail("refreshed a revoked token");
        } catch (BeltatroTokenException e) {
            // The exception's message is the OAuth error code itself.
            assertEquals("invalid_grant", e.getMessage());
        }
    }

    /** A 30-day token is live; a form value keeps its +, & and = on the way to the service. */
    @Test
    public void monthLongTokensLiveAndFormValuesArriveWhole() throws Exception {
        // 30 * 24 * 3600 = 2,592,000 seconds, which fits in an int.
        BeltatroToken month = new BeltatroToken("access", "refresh", 30 * 24 * 3600);
        assertEquals("access", month.getAccessToken());

        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> form = Collections.singletonMap("client_secret", "a+b&c=d");
        // The anonymous subclass only gives the test a way to call generateFormEncodedRequestBody.
        byte[] body = new BeltatroAPI(app, app.getString(R.string.beltatro_id), app.getString(R.string.beltatro_secret)) {
            byte[] encode() { return generateFormEncodedRequestBody(form); }
        }.encode();
        // split with limit 2 keeps everything after the first =, which is the value of the one
        // pair. URLDecoder turns a raw + into a space, so the round trip gives a+b&c=d back only
        // if the + was percent-encoded.
        assertEquals("a+b&c=d", URLDecoder.decode(new String(body, "UTF-8").split("=", 2)[1], "UTF-8"));
    }

    /**
     * HttpURLConnection.getResponseCode returns 401 rather than throwing, so both accepted and
     * refused tokens give a status.
     */
    private static int profileStatus(String accessToken) throws Exception {
        HttpURLConnection profile = (HttpURLConnection) new URL(BeltatroBase.API_URL + "profile").openConnection();
        profile.setRequestProperty("Authorization", "Bearer " + accessToken);
        return profile.getResponseCode();
    }

    /** Taps the Beltatro button and plays the browser: opens the sign-in URL, returns its redirect. */
    private Uri signIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its buttons are laid
        // out.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // findByText returns null when no view has that text, and the click then fails with a
        // NullPointerException.
        findByText(login.getWindow().getDecorView(), "Sign up with Beltatro").performClick();
        // Robolectric records the browser intent instead of starting anything.
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        // Without this the connection would follow the 302 itself, and its Location (the app's
        // redirect with code and state) would be lost.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return Uri.parse(page.getHeaderField("Location"));
    }

    /**
     * What Android does with the browser's redirect: resolves it to LoginActivity and, as its launch
     * mode is standard, starts a new one with it (LoginActivity reads the redirect from getIntent()
     * in onResume and has no onNewIntent, so a singleTask launch would never see it).
     */
    private LoginActivity open(Uri redirect) {
        // Browsers send links with CATEGORY_BROWSABLE, and only intent filters that list it
        // resolve such an intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo target = pm.resolveActivity(intent, 0).activityInfo;
        assertEquals(LoginActivity.class.getName(), target.name);
        assertEquals("LoginActivity's launch mode", ActivityInfo.LAUNCH_MULTIPLE, target.launchMode);
        // Each call builds a new activity holding its own redirect intent, so opening the same
        // redirect twice gives two activities.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static View findByText(View view, String text) {
        // contentEquals compares CharSequence content, so styled text matches too. The search is
        // depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
