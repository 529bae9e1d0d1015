package io.pov;

import static io.pov.TestSupport.signedIn;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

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
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.0511);
        fix.setLongitude(14.5051);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        TestSupport.startMain();
        waitFor("the address", () -> session.getLastLocationAddress() != null);

        assertEquals("Ljubljana", session.getLastLocationAddress());
        assertEquals(46.0511, session.getLastLocation().getLatitude(), 0.0001);
        assertEquals(14.5051, session.getLastLocation().getLongitude(), 0.0001);
        assertEquals(System.currentTimeMillis(), session.getLastLocation().getTime(), 60000);
    }

    /** The platform's geocoder backend: knows one place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (Math.abs(latitude - 46.05) > 0.1 || Math.abs(longitude - 14.5) > 0.1) return Collections.emptyList();
            Address address = new Address(Locale.US);
            address.setLocality("Ljubljana");
            address.setCountryName("Slovenia");
            return Collections.singletonList(address);
        }
    }
}
