// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.CampaignTrackingReceiver
// (plain analytics stand-in): the install referrer's campaign goes to the log.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "CampaignTrackingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            Log.v(TAG, "campaign " + intent.getStringExtra("referrer"));
        }
    }
}
