/*
 * Tracks the device's position in an Android bound service and turns it into a locality name
 * stored through SessionManager. onCreate registers listeners on the GPS, network and passive
 * providers. Every update, and every call to loadLocation, re-picks the most accurate last-known
 * fix under five minutes old and hands it to saveLocation. saveLocation schedules an
 * AddressLoaderTask on a Timer thread, which filters the fix through discardLocation and then
 * queries the Geocoder. newLocation, lastLocation, isFetchingLocation and hasGeocoderFailed are
 * shared between the main thread and those Timer threads.
 */
package io.pov.activities;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import io.pov.PovioApplication;
import io.pov.data.SessionManager;
import io.pov.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service {

    private static final String TAG = LocationService.class.getSimpleName();

    private SessionManager sessionManager;

    // Flag that indicates if a request is under progress
    private boolean isFetchingLocation;

    private LocationManager locationManager;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private boolean passiveEnabled = false;
    /**
     * When true, startListening asks GPS and network for updates every 20 minutes and 1000 m
     * instead of every 2 minutes and 50 m.
     */
    protected boolean isInPassiveMode;

    /**
     * Newest candidate fix waiting to be geocoded; the task reads it when it runs, not when it is
     * scheduled.
     */
    private Location newLocation;
    /**
     * Last fix that was geocoded successfully, used as discardLocation's baseline; resetting it to
     * null makes the next candidate count as a first load.
     */
    private Location lastLocation;

    private static final boolean useCountry = false;
    private static final float MIN_DISTANCE = 50; // meters (ignore position
                                                  // updates spaced less than
                                                  // this)
    private static final long TIMEFRAME = 5 * 60 * 1000; // 5 mins

    /**
     * Cleared when a geocoding attempt starts and set when all six tries return nothing.
     */
    public boolean hasGeocoderFailed;

    @Override
    public void onCreate() {
        Log.i(TAG, "Location service created");

        // Must be set before startListening, which dereferences it through getLastBestLocation.
        if (locationManager == null) locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        sessionManager = new SessionManager(this);
        startListening();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);

        // Don't need service to restart when it gets killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Location service destroyed");
        stopListening();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Required binder variable
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Re-registering the listeners also re-reads the provider flags and schedules a lookup for the
     * best cached fix at once, instead of waiting for the next update.
     */
    public void loadLocation() {
        Log.v(TAG, "Loading location on request");
        stopListening();
        startListening();
    }

    private void startListening() {
        // Uses a cached fix so an address lookup can start before any provider reports; if none is
        // recent, the stored location is cleared and nothing is scheduled.
        newLocation = getLastBestLocation();
        saveLocation(newLocation, null);

        // Each check has its own try, so a failing provider keeps its previous flag value,
        // initially false, without blocking the other checks.
        try {
            this.passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception e) {
        }
        try {
            this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        try {
            this.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (!passiveEnabled && !gpsEnabled && !networkEnabled) {
            sessionManager.setLocationServiceEnabled(false);
        } else {
            sessionManager.setLocationServiceEnabled(true);
            // Example: not in passive mode gives 2*60*1000 = 120000 ms and 50 m. The passive
            // provider is registered with 0 and 0 because it only relays fixes that other
            // requesters obtain.
            int refreshTime = (isInPassiveMode ? 20 : 2) * 60 * 1000; // millis
            int minDistance = (isInPassiveMode ? 1000 : 50); // meters

            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, refreshTime, minDistance, locationListenerGps);
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, refreshTime, minDistance, locationListenerNetwork);
            }
            if (passiveEnabled) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListenerPassive);
            }
        }
    }

    private void stopListening() {
        if (this.locationManager != null) {
            if (locationListenerGps != null) locationManager.removeUpdates(locationListenerGps);
            if (locationListenerNetwork != null) locationManager.removeUpdates(locationListenerNetwork);
            if (locationListenerPassive != null) locationManager.removeUpdates(locationListenerPassive);
        }
    }

    /**
     * Every listener ignores the delivered Location and re-runs getLastBestLocation, so the saved
     * fix is the most accurate recent one across all providers, not necessarily the one just
     * received.
     */
    private LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.v(TAG, "Location received (gps)");
            saveLocation(getLastBestLocation(), null);
        }

        public void onProviderDisabled(String provider) {
            // Whichever provider is switched off, the flag stays on while the LocationManager
            // reports any provider still enabled, and turns off once none is.
            sessionManager.setLocationServiceEnabled(locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }

        // Only this listener reacts to a provider being switched on; the network and passive
        // listeners ignore it.
        public void onProviderEnabled(String provider) {
            sessionManager.setLocationServiceEnabled(true);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.v(TAG, "Location received (network)");
            saveLocation(getLastBestLocation(), null);
        }

        public void onProviderDisabled(String provider) {
            // Delegates to the GPS listener so the enabled flag is recomputed from every provider.
            locationListenerGps.onProviderDisabled(provider);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationListener locationListenerPassive = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.v(TAG, "Location received (passive)");
            saveLocation(getLastBestLocation(), null);
        }

        public void onProviderDisabled(String provider) {
            locationListenerGps.onProviderDisabled(provider);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * A null fix leaves newLocation unchanged and schedules nothing; each call creates a new
     * Timer, so the blocking Geocoder calls and sleeps stay off the caller's thread.
     */
    private void saveLocation(Location loc, String address) {
        if (loc != null) {
            newLocation = loc;
            // one millisecond from now for the task
            new Timer().schedule(new AddressLoaderTask(this), 1);
        }
    }

    /**
     * Find the last best known location, based on accuracy and timestamp
     */
    private Location getLastBestLocation() {
        // Example: now = 1000000 ms gives minTime 700000. A fix at 800000 with accuracy 30 beats
        // one at 900000 with accuracy 40, and one at 650000 with accuracy 5 is rejected as too
        // old.
        long minTime = System.currentTimeMillis() - TIMEFRAME;
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;

        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {

            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                // The strict comparison lets the earlier provider in getAllProviders order win a
                // tie on accuracy.
                if (time > minTime && accuracy < bestAccuracy) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                }
            }
        }

        // Clearing lastLocation makes discardLocation treat the next fix as a first load.
        if (bestResult == null) {
            sessionManager.setLastLocation(null, null);
            lastLocation = null;
        } else {
            long age = (System.currentTimeMillis() - bestResult.getTime()) / 1000;
            Log.v(TAG, "Best location from " + bestResult.getProvider() + " is " + age + " seconds old");
        }
        return bestResult;
    }

    /**
     * Runs on a Timer thread. It returns early through discardLocation if another task has already
     * set isFetchingLocation.
     */
    public class AddressLoaderTask extends TimerTask {

        private Context context;

        public AddressLoaderTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        public void run() {
            Log.v(TAG, "Fetching address from Geocoder");

            if (discardLocation(lastLocation, newLocation)) {
                return;
            }

            // In the background the raw fix is stored with a null address and no Geocoder call is
            // made; lastLocation is reset so the next foreground fix is not filtered by distance.
            if (!PovioApplication.isActivityVisible()) {
                Log.v(TAG, "... skipped (in background)");
                sessionManager.setLastLocation(newLocation, null);
                lastLocation = null;
                return;
            }

            // Set before the retry loop and cleared after it whatever the outcome, since
            // exceptions are caught inside the loop.
            isFetchingLocation = true;
            hasGeocoderFailed = false;
            // Time to do some actual work

            List<Address> addresses = null;
            // Makes up to six attempts, pausing 500 ms only after an empty result, so six empty
            // results sleep 3000 ms in total; an exception retries at once.
            for (int i = 0; i < 6; i++) {
                try {
                    Geocoder geo = new Geocoder(this.context, Locale.US);
                    addresses = geo.getFromLocation(newLocation.getLatitude(), newLocation.getLongitude(), 1);

                    if (addresses == null || addresses.isEmpty()) {
                        Thread.sleep(500);
                        continue;
                    }
                    break;
                } catch (Exception e) {
                    Log.w(TAG, "Error obtaining location address. ", e);
                }
            }

            isFetchingLocation = false;
            // On failure neither the session nor lastLocation changes, so later fixes are still
            // compared with the last geocoded one.
            if (addresses == null || addresses.isEmpty()) {
                hasGeocoderFailed = true;
                return;
            }

            // address loaded successfully
            Address address = addresses.get(0);
            // Only the locality is collected, so addr is built from at most that one part.
            List<String> list = new ArrayList<String>();
            if (address.getLocality() != null) {
                list.add(address.getLocality());
            }

            String addr = CommonUtil.joinStringArray(list, ", ", 10);

            sessionManager.setLastLocation(newLocation, addr);
            Log.v(TAG, "Address: " + addr);
            // The fix becomes the comparison baseline only after its address has been stored.
            lastLocation = newLocation;
        }
    }

    /**
     * Lets bound clients check whether the latest lookup produced no address.
     */
    public boolean hasGeocoderFailed() {
        return hasGeocoderFailed;
    }
    
    /**
     * Checks run in order: busy, first load, null candidate, same timestamp, distance, then
     * accuracy with age. Example: last fix accuracy 20, two minutes old. A candidate 80 m away
     * with accuracy 25 is skipped, one with accuracy 15 is geocoded, and one only 30 m away is
     * skipped regardless of accuracy.
     */
    private boolean discardLocation(Location lastLocation, Location nextLocation) {
        if (isFetchingLocation) {
            // already fetching a location, skip
            Log.v(TAG, "... skipped (already fetching)");
            return true;
        } else if (lastLocation == null) {
            // first load, do it
        } else if (nextLocation == null) {
            // not dealing with null location, skip
            return true;
        } else if (lastLocation != null && nextLocation != null) {
            // An identical timestamp is taken as the same fix reported again.
            if (nextLocation.getTime() == lastLocation.getTime()) {
                // same location detected, skip
                Log.v(TAG, "... skipped (same location)");
                return true;
            } else {
                // last location detected, check if is the same
                float nMeters = lastLocation.distanceTo(nextLocation); // meters
                if (nMeters < MIN_DISTANCE) {
                    // skip, distance too low
                    Log.v(TAG, "... skipped (" + nMeters + "m from last)");
                    return true;
                } else if (nextLocation.hasAccuracy() && lastLocation.hasAccuracy() &&
                        nextLocation.getAccuracy() >= lastLocation.getAccuracy()) {
                    // This skip needs all three: the new fix is at least 50 m away, it is no more
                    // accurate than the last one, and the last one is under five minutes old.
                    if (lastLocation.getTime() > System.currentTimeMillis() - TIMEFRAME) {
                        // last location received recently, skip
                        Log.v(TAG, "... skipped (worse accuracy)");
                        return true;
                    }
                }
            }
        }
        // Reaching here means the task should geocode newLocation.
        return false;
    }

    /**
     * Ignores the passive flag and uses the flags from the last startListening, so it can report
     * disabled while setLocationServiceEnabled recorded true because only the passive provider was
     * on.
     */
    public boolean isDisabled() {
        return (!gpsEnabled && !networkEnabled);
    }
}
