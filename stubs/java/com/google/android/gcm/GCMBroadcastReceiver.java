// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (plain push
// stand-in): the receiver the manifest names for c2dm RECEIVE / REGISTRATION; it hands each intent
// to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
