/*
 * Handles the install referrer broadcast. It saves the referrer string in SessionManager, logs it,
 * then forwards the same intent to Google Analytics' CampaignTrackingReceiver so campaign tracking
 * still receives it.
 */
package io.pov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

import io.pov.data.SessionManager;

public class ReferrerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ReferrerBroadcastReceiver.class.getSimpleName();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getExtras().getString("referrer");
        SessionManager sm = new SessionManager(context);
        // The referrer is saved before forwarding, so it is stored even if the analytics receiver
        // fails.
        sm.setReferrer(referrer);
        Log.v(TAG, referrer);

        // passes it along to Google Analytics's CampaignTrackingReceiver
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

}
