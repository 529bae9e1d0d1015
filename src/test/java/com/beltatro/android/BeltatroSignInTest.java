package com.beltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.beltatro.android.client.exception.BeltatroAuthorizationCodeException;
import com.beltatro.android.client.exception.BeltatroTokenException;
import com.beltatro.android.client.models.User;

import io.pov.R;
import io.pov.TestSupport;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/** The SDK alone against the sign-in stand-in: sign-in URL, redirect, token exchange, profile. */
@RunWith(RobolectricTestRunner.class)
public class BeltatroSignInTest {
    private Activity activity;
    private BeltatroAPI beltatro;
    private boolean done;
    private Exception failure;

    private final AuthenticationCallback callback = new AuthenticationCallback() {
        @Override
        public void onAuthenticationSuccess() {
            done = true;
        }

        @Override
        public void onAuthenticationFailure(Exception e) {
            failure = e;
            done = true;
        }
    };

    @Before
    public void setUp() {
        StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        beltatro = new BeltatroAPI(activity, activity.getString(R.string.beltatro_id),
                activity.getString(R.string.beltatro_secret));
    }

    @Test
    public void signInStoresTokenAndReadsProfile() throws Exception {
        Intent redirect = signIn();
        assertTrue(beltatro.handleSignInCallback(redirect, callback));
        TestSupport.waitFor("token exchange", () -> done);
        assertNull(failure);

        User user = beltatro.getCurrentProfile();
        assertFalse(user.getId().isEmpty());
        assertFalse(user.getName().isEmpty());
        assertTrue(user.getEmail().contains("@"));
        // The redirect is consumed: delivered again, it is no callback.
        assertFalse(beltatro.handleSignInCallback(redirect, callback));
    }

    @Test
    public void badRedirectsGetNoToken() throws Exception {
        Uri redirect = signIn().getData();
        Uri wrongState = Uri.parse(redirect.toString().replaceFirst("state=[^&]*", "state=other"));
        Uri error = redirect.buildUpon().clearQuery().appendQueryParameter("error", "access_denied")
                .appendQueryParameter("state", redirect.getQueryParameter("state")).build();
        assertRefused(wrongState, "invalid_state");
        assertRefused(error, "access_denied");
        assertNull(beltatro.getBeltatroToken());

        // A code is exchanged once: the second exchange's HTTP error reaches the callback.
        assertTrue(beltatro.handleSignInCallback(new Intent(Intent.ACTION_VIEW, redirect), callback));
        TestSupport.waitFor("token exchange", () -> done);
        assertNull(failure);
        done = false;
        assertTrue(beltatro.handleSignInCallback(new Intent(Intent.ACTION_VIEW, redirect), callback));
        TestSupport.waitFor("second exchange", () -> done);
        assertTrue(failure instanceof BeltatroTokenException);
        assertEquals("invalid_grant", failure.getMessage());
    }

    private void assertRefused(Uri uri, String error) {
        try {
            beltatro.handleSignInCallback(new Intent(Intent.ACTION_VIEW, uri), callback);
            fail("accepted " + uri);
        } catch (BeltatroAuthorizationCodeException e) {
            assertEquals(error, e.getMessage());
        }
    }

    /** Starts the sign-in and plays the browser: opens the URL and returns the redirect intent. */
    private Intent signIn() throws Exception {
        beltatro.initiateBeltatroSignIn(activity, "profile.basic.r profile.email.r");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(view.getDataString().replace(" ", "%20")).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    }
}
