/*
 * Checks that an install referrer, delivered as the store's broadcast before any session exists,
 * is sent as the ref field of the next login and is missing from the login after that.
 */
package io.pov;

import static io.pov.TestSupport.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.pov.activities.MainActivity;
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

/** Job 7: the install referrer goes with the next login, once. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        TestSupport.newProcess();
    }

    @Test
    public void referrerGoesWithTheNextLoginOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // The store's broadcast after install.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=invite&utm_campaign=hal"));
        // Runs the broadcast's receiver before the activity starts, so the referrer is stored by
        // the time the first start happens.
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity binds LocationService, which Robolectric would otherwise answer with a null
        // binder.
        TestSupport.serveLocationService();
        Robolectric.buildActivity(MainActivity.class).create(); // the first start: no session, so login

        List<Map<String, Object>> logins = PovApi.logins();
        int before = logins.size();
        // signedIn makes the first login and validate makes the second, which is why exactly two
        // logins are expected.
        SessionManager session = signedIn("hal.ref." + System.nanoTime() + "@example.com");
        session.validate();

        assertEquals(before + 2, logins.size());
        // The referrer string must reach the server unchanged.
        assertEquals("utm_source=invite&utm_campaign=hal", logins.get(before).get("ref"));
        // The later login must lack the key entirely, not just send an empty value.
        assertFalse(logins.get(before + 1).containsKey("ref"));
    }
}
