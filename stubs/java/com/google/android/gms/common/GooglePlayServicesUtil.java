// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (plain
// sign-in stand-in): the services are these stand-ins, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
