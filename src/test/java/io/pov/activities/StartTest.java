/*
 * Checks the cold start with no session. MainActivity, only created, starts LoginActivity and
 * finishes. The LoginActivity built from that intent swaps its welcome and login panels on the
 * login and back buttons and on the back key.
 */
package io.pov.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import io.pov.R;
import io.pov.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/** Job 1: with no session the launcher opens login; its welcome and login panels switch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void noSessionOpensLoginWhosePanelsSwitch() throws Exception {
        // newProcess comes first, before the stub server and location service are started for this
        // test.
        TestSupport.newProcess();
        StubServer.start();
        TestSupport.serveLocationService();
        // Only create() is run, so the move to login happens during onCreate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, main.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        View welcome = login.findViewById(R.id.welcome_screen);
        View panel = login.findViewById(R.id.login_screen);
        assertEquals(View.VISIBLE, welcome.getVisibility());

        login.onLoginClicked(null);
        assertEquals(View.GONE, welcome.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        login.onLoginBackClicked(null);
        assertEquals(View.VISIBLE, welcome.getVisibility());

        login.onLoginClicked(null);
        // The first back press closes the login panel without finishing; only the second, from the
        // welcome panel, finishes the activity.
        login.onBackPressed();
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(false, login.isFinishing());
        login.onBackPressed();
        assertEquals(true, login.isFinishing());
    }
}
