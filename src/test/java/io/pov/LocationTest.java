/*
 * Checks how the app records the device location for photos. It drives Robolectric's shadow
 * LocationManager and replaces the platform geocoder with PlaceGeocoder, which turns coordinates
 * into an address only near one point. Each test signs a user in, enables providers on the shadow
 * and starts the main screen, then reads the result from the session: either the stored fix and
 * its address, or the location-enabled flag. A provider change made after the screen starts is
 * read only after the main looper has been idled. Fixes come from the fix helper, which pins the
 * longitude, so latitude alone tells them apart.
 */
package io.pov;

import static io.pov.TestSupport.signedIn;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import io.pov.data.SessionManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 21: the location for photos, from the device's fixes and the geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.PlaceGeocoder.class)
public class LocationTest {
    @Before
    public void setUp() throws Exception {
        stub.server.StubServer.start();
        TestSupport.newProcess();
    }

    @Test
    public void fixIsStoredWithItsLocality() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = signedIn("ida.location." + System.nanoTime() + "@example.com");
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix stamped now is already present before the screen starts. Latitude 46.0511,
        // with the pinned longitude 14.5051, lies within 0.1 of PlaceGeocoder's point in both
        // axes, so it resolves to an address.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 46.0511, 20, System.currentTimeMillis()));

        TestSupport.startMain();
        // The address is filled in asynchronously after the screen starts, so the test polls for
        // it.
        waitFor("the address", () -> session.getLastLocationAddress() != null);

        assertEquals("Ljubljana", session.getLastLocationAddress());
        assertEquals(46.0511, session.getLastLocation().getLatitude(), 0.0001);
        assertEquals(14.5051, session.getLastLocation().getLongitude(), 0.0001);
        // The stored fix must keep the time it was given, allowing one minute of slack against
        // now.
        assertEquals(System.currentTimeMillis(), session.getLastLocation().getTime(), 60000);
    }

    @Test
    public void gpsOffWhileNetworkOnKeepsLocationOn() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = signedIn("uma.location." + System.nanoTime() + "@example.com");
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TestSupport.startMain();
        assertTrue(session.getLocationServicesEnabled());

        // Only GPS is switched off. The network provider stays on, so location must still count as
        // enabled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Idling the main looper delivers the provider change to the app before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.getLocationServicesEnabled());
    }

    @Test
    public void everyProviderOffTurnsLocationOff() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = signedIn("noa.location." + System.nanoTime() + "@example.com");
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // All three provider constants are switched on at the start and off later, passive
        // included, so no provider is left on to keep location enabled.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) locations.setProviderEnabled(provider, true);
        TestSupport.startMain();
        assertTrue(session.getLocationServicesEnabled());

        for (String provider : providers) locations.setProviderEnabled(provider, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.getLocationServicesEnabled());
    }

    @Test
    public void freshFixReplacesOneOlderThanFiveMinutes() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = signedIn("eli.location." + System.nanoTime() + "@example.com");
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TestSupport.startMain();
        // A fix that turns five minutes old three seconds from now.
        long stale = System.currentTimeMillis() - 5 * 60 * 1000 + 3000;
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.0511, 20, stale));
        waitFor("the first address", () -> session.getLastLocationAddress() != null);
        // This waits until 100 ms past the five-minute mark. With stale set to now minus 300000
        // plus 3000 ms, the mark falls about 3.1 seconds of real time from the wait's start.
        waitFor("the first fix to age", () -> System.currentTimeMillis() > stale + 5 * 60 * 1000 + 100);

        // Four kilometres on, from the network with a wider radius.
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.0871, 100, System.currentTimeMillis()));
        // The new fix has a wider accuracy radius (100 against 20) but must still replace the old
        // one, because the old one is past five minutes. The test passes once the stored latitude
        // reaches 46.0871.
        waitFor("the new fix", () -> Math.abs(session.getLastLocation().getLatitude() - 46.0871) < 0.0001);
    }

    /**
     * Builds a fix at the given latitude with the longitude always set to 14.5051. Both latitudes
     * used here, 46.0511 and 46.0871, are within 0.1 of the geocoder's 46.05, so each fix
     * resolves.
     */
    private static Location fix(String provider, double latitude, float accuracy, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(14.5051);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        return fix;
    }

    /** The platform's geocoder backend: knows one place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates more than 0.1 away from 46.05, 14.5 in either axis get an empty list,
            // meaning no address. For example, 46.0871 is 0.0371 away and still resolves.
            if (Math.abs(latitude - 46.05) > 0.1 || Math.abs(longitude - 14.5) > 0.1) return Collections.emptyList();
            // Only the locality and the country are set. The session is expected to store the
            // locality as the address.
            Address address = new Address(Locale.US);
            address.setLocality("Ljubljana");
            address.setCountryName("Slovenia");
            return Collections.singletonList(address);
        }
    }
}
