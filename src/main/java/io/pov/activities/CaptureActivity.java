/*
 * Hosts the capture screen. It fills the capture fragment with pending requesters from the
 * notifications manager, resets the upload status, and attaches the cancel and share handlers only
 * while the activity is resumed. Sharing saves the capture, starts its upload and closes the
 * screen, while cancelling only closes it. Either path starts the main screen first when this
 * activity is the root of its task.
 */
package io.pov.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import io.pov.R;
import io.pov.data.Contact;
import io.pov.data.PovManager;
import io.pov.fragments.CaptureFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class CaptureActivity extends DefaultActivity {
    public static final String PARENT_POV_ID_KEY = "parent_pov_id";
    public static final String REQUESTER_ID_KEY = "requester_id";

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private ArrayList<Contact> requesters;
    private CaptureFragment captureFragment;
    private boolean hasFocus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fullscreen is requested before super.onCreate and setContentView, so the flag is in
        // place before any content is laid out.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        // The fragment always receives a list, which is empty when the manager holds no
        // requesters, so it never sees null.
        if (getNotificationsManager().getRequesters() != null) {
            requesters = getNotificationsManager().getRequesters();
        } else {
            requesters = new ArrayList<Contact>();
        }

        captureFragment = (CaptureFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_capture);
        captureFragment.setRequesters(requesters);

        // Each capture screen starts with upload status None.
        getPovManager().setUploadStatus(PovManager.UploadStatus.None);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listeners are set here and cleared in onPause, so clicks reach this activity only
        // while it is in the foreground.
        captureFragment.setOnCancelClickListener(onCancelClick);
        captureFragment.setOnShareClickListener(onShareClick);
    }

    @Override
    protected void onPause() {
        super.onPause();

        captureFragment.setOnCancelClickListener(null);
        captureFragment.setOnShareClickListener(null);
    }

    private View.OnClickListener onCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EasyTracker.getTracker().sendEvent("Capture", "Cancel", null, 0L);

            // When this is the only activity in the task, finishing would leave nothing behind, so
            // the main screen is started first.
            if (isTaskRoot()) {
                startActivity(new Intent(CaptureActivity.this, MainActivity.class));
            }
            finish();
        }
    };

    private View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("Pings Count", String.valueOf(getNotificationsManager().getRequestsCount()));

            // The event value is the number of pending requests.
            EasyTracker.getTracker().sendEvent("Capture", "Upload", null,
                    (long) getNotificationsManager().getRequestsCount());

            // A private capture goes out with the requesters picked in the fragment, and a public
            // one passes null. Saving must come before uploadLastPov is called.
            povManager.savePovForUpload(captureFragment.isPrivatePov() ? captureFragment.getSelectedRequesters() : null,
                    captureFragment.getExtras());
            povManager.uploadLastPov();

            if (isTaskRoot()) {
                startActivity(new Intent(CaptureActivity.this, MainActivity.class));
            }
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        captureFragment.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Keeps the latest window focus so that hasFocus() can report it.
        this.hasFocus = hasFocus;
    }

    public boolean hasFocus() {
        return hasFocus;
    }

}
