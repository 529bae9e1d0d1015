// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (plain push stand-in).
// It also plays the push service: register() answers at once with a registration id, broadcast as
// the service would (c2dm REGISTRATION with registration_id) to the app's GCMBroadcastReceiver.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Push needs API level 8 or later. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /** The manifest must declare <package>.permission.C2D_MESSAGE. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + String.join(",", senderIds));
        // The real registrar sends a REGISTER request to the GCM service and waits for its reply.
        // This stub instead makes up an id or reuses the stored one and answers at once.
        String registrationId = getRegistrationId(context);
        if (registrationId.isEmpty()) {
            registrationId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
        }
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
