/*
 * Runs a countdown-timed camera capture screen. On resume it either shows the picture it already
 * holds or opens the camera, plays a countdown animation and schedules an automatic shot. A press
 * on the capture area or the flash button cancels that shot: holding it takes the picture at once,
 * and a short tap restarts the countdown. PovGenerator receives the raw picture and calls back
 * onPictureGenerated, and the bitmap is then shown in a pull-to-refresh preview list where pulling
 * retakes. The camera, handler, runnable and isInPreview are shared across these paths, and
 * onPause releases the camera so the next resume reopens it.
 */
package io.pov.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import io.pov.NotificationsManager;
import io.pov.R;
import io.pov.activities.CaptureActivity;
import io.pov.activities.FriendSelectorActivity;
import io.pov.activities.MainActivity;
import io.pov.data.Contact;
import io.pov.ui.CameraPreview;
import io.pov.ui.CapturePreviewList;
import io.pov.ui.CapturePreviewView;
import io.pov.util.CommonUtil;
import io.pov.util.PovGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the generated picture, for pull-state changes of the preview list
 * and for requester selection changes.
 */
public class CaptureFragment extends SherlockFragment
    implements PovGenerator.OnPictureGeneratedListener,
               PullToRefreshBase.OnPullEventListener<ListView>,
               CapturePreviewList.RequestersAdapter.OnSelectionChangedListener {

    private static final String TAG = CaptureFragment.class.getSimpleName();

    /**
     * Milliseconds between starting the countdown animation and the automatic capture posted on
     * captureHandler.
     */
    private static final int CAPTURE_DELAY = 2800;
    /**
     * Milliseconds a press must last to count as a hold: releasing 600 ms after ACTION_DOWN is a
     * tap and restarts the countdown, while releasing after 1500 ms captures immediately.
     */
    private static final long TAP_DURATION_MINIMUM = 1000;

    /**
     * Request code for the friend selector activity, checked again in onActivityResult.
     */
    public static final int SELECT_FRIENDS_REQUEST = 4242;

    private PovGenerator povGenerator;
    private CameraPreview cameraPreview;
    private ImageView animationImage;
    private View captureWrapper;
    private TextView pullHint;

    private ImageButton flashButton;
    private CapturePreviewList capturePreviewList;
    private CapturePreviewView capturePreview;
    private Bitmap picture;
    private Camera camera;
    private ProgressDialog progressDialog;
    /**
     * True while a generated picture is on screen, so that onResume re-shows it instead of
     * restarting the camera.
     */
    public boolean isInPreview = false;
    private AnimationDrawable countdownAnimation;
    /**
     * The pending automatic capture; both fields must be non-null before removeCallbacks can
     * cancel it.
     */
    private PictureCaptureRunnable captureRunnable;
    private Handler captureHandler;
    /**
     * Written on ACTION_DOWN by both touch listeners and compared on ACTION_UP.
     */
    private long tapStartTime;
    /**
     * May stay null until setRequesters is called; onCreateView hands whatever value it has to the
     * preview list.
     */
    private ArrayList<Contact> requesters;
    private Button shareButton;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds a placeholder entry only when the superclass saved nothing, so the saved bundle is
        // never empty.
        if(outState.isEmpty()){
            outState.putBoolean("bug19917:fix", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Built here rather than in onCreate because cameraPreview is only assigned in
        // onCreateView, which runs before this method.
        povGenerator = new PovGenerator(getActivity(), cameraPreview);
        povGenerator.setOnPictureGeneratedListener(this);
        NotificationsManager.dismissNotifications(getActivity(), NotificationsManager.TYPE_PING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_capture, container, false);
        captureWrapper = v.findViewById(R.id.capture_wrapper);
        capturePreviewList = (CapturePreviewList) v.findViewById(R.id.capture_preview_list);
        // The picture preview lives inside the list, so the pull hint and the share button are
        // looked up in it rather than in the inflated root.
        capturePreview = capturePreviewList.getPreviewView();
        cameraPreview = (CameraPreview) v.findViewById(R.id.capture_surface);
        animationImage = (ImageView) v.findViewById(R.id.capture_countdown_animation);
        flashButton = (ImageButton) v.findViewById(R.id.capture_flash);
        pullHint = (TextView) capturePreview.findViewById(R.id.capture_pull_hint);
        shareButton = (Button) capturePreview.findViewById(R.id.capture_share_button);

        captureWrapper.setOnTouchListener(captureWrapperTouched);
        flashButton.setOnTouchListener(flashButtonTouched);

        capturePreviewList.setOnRefreshListener(onRefreshListener);
        capturePreviewList.setOnPullEventListener(this);

        capturePreviewList.setOnSelectionChangedListener(this);
        // Can pass null when the view is created before setRequesters; setRequesters pushes the
        // list again later.
        capturePreviewList.setRequesters(requesters);
        capturePreviewList.setOnShowFriendsSelectorClick(onShowFriendSelectorClick);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        // A picture that survived a pause is shown again; otherwise the camera is reopened and a
        // fresh countdown begins.
        if (isInPreview()) {
            showPicturePreview();
        } else {
            startCountdown();
        }
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");

        super.onPause();
        // Releasing the camera on every pause leaves camera null, so startCountdown opens it again
        // on resume.
        stopPreview();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        povGenerator.finalize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Selected contacts arrive only on RESULT_OK; on cancel the current extras stay as they
        // are.
        if (requestCode == SELECT_FRIENDS_REQUEST && resultCode == Activity.RESULT_OK) {
            ArrayList<Contact> selectedExtras = data.getParcelableArrayListExtra("selected_contacts");
            capturePreviewList.setExtras(selectedExtras);
        }
    }

    public boolean isInPreview() {
        return isInPreview;
    }

    /**
     * Tears down in an order that cancels the pending shot first, then detaches the preview
     * surface and callback before stopping and releasing the camera. isInPreview is left
     * unchanged, so a held picture comes back on resume.
     */
    private void stopPreview() {
        Log.v(TAG, "stopPreview");

        if (captureRunnable != null && captureHandler != null) {
            captureHandler.removeCallbacks(captureRunnable);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (camera != null) {
            cameraPreview.setCamera(null);
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        if (capturePreview != null) {
            capturePreview.hidePreview();
        }

    }

    private void startCountdown() {
        Log.v(TAG, "startCountdown");

        // A null camera (first start or after a pause) opens the default camera; otherwise, as on
        // a retake, the still-open camera only restarts its preview.
        if (camera == null) {
            camera = Camera.open();
            cameraPreview.setCamera(camera);
        } else {
            cameraPreview.startPreview();
        }
        restartCountdown();
    }

    @Override
    public void onPictureGenerated(Bitmap picture) {
        // After a flash shot the preview is restarted just long enough for cameraPreview to switch
        // the flash off, then stopped again, so the camera ends in the stopped state the shot left
        // it in.
        if (cameraPreview.isFlashEnabled()) {
            camera.startPreview();
            cameraPreview.disableFlash();
            camera.stopPreview();
        }
        this.picture = picture;
        showPicturePreview();
    }

    private void showPicturePreview() {
        // A null picture means generation failed: the app returns to MainActivity in a new task,
        // finishes this activity and shows a failure toast.
        if (picture != null) {
            isInPreview = true;
            captureWrapper.setVisibility(View.GONE);

            // The measured width is passed for both dimensions, giving a square preview as wide as
            // the camera surface.
            capturePreview.showPreview((CaptureActivity) getActivity(), picture, cameraPreview.getMeasuredWidth(),
                    cameraPreview.getMeasuredWidth());
        } else {
            Intent i = new Intent(getActivity(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
            getActivity().finish();
            Toast.makeText(getActivity(), getActivity().getString(R.string.capture_failed),
                    Toast.LENGTH_LONG).show();
        }
    }


    private void restartCountdown() {
        // The flash button is offered only when the camera reports flash support.
        flashButton.setVisibility(cameraPreview.isFlashSupported() ? View.VISIBLE : View.GONE);

        animationImage.setVisibility(View.VISIBLE);
        // The countdown background is loaded once here only to read its first frame's height; the
        // camera surface is then shifted up by half of it, so a 200 px frame gives a topMargin of
        // -100.
        animationImage.setBackgroundResource(R.anim.capture_countdown);

        AnimationDrawable anim = (AnimationDrawable) animationImage.getBackground();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cameraPreview.getLayoutParams();
        lp.topMargin = -anim.getCurrent().getIntrinsicHeight() / 2;
        cameraPreview.setLayoutParams(lp);

        // Stops any running countdown and reloads the resource so the next start begins from the
        // first frame.
        countdownAnimation = (AnimationDrawable) animationImage.getBackground();
        countdownAnimation.stop();
        animationImage.setBackgroundDrawable(null);
        animationImage.setBackgroundResource(R.anim.capture_countdown);

        captureRunnable = new PictureCaptureRunnable();

        // The start is posted to the view's queue so that it runs after the current layout pass.
        // The handler is created inside that runnable, and the capture fires CAPTURE_DELAY ms
        // after the animation actually starts.
        animationImage.post(new Runnable() {
            public void run() {
                countdownAnimation = (AnimationDrawable) animationImage.getBackground();
                countdownAnimation.start();

                captureHandler = new Handler();
                captureHandler.postDelayed(captureRunnable, CAPTURE_DELAY);
            }
        });
    }

    @Override
    public void onSelectionChanged(List<Contact> selectedContacts) {
        Log.v(TAG, "onSelectionChanged: " + selectedContacts.size());
        // With no contact selected the button offers a public share in green; otherwise the
        // contacts' first names are joined with ", " and formatted into the share-with string, and
        // the button turns blue.
        if(selectedContacts.size() == 0) {
            shareButton.setText(getResources().getText(R.string.camera_share_public));
            shareButton.setBackgroundResource(R.drawable.button_share_green);
        } else {
            List<String> names = new ArrayList<String>(selectedContacts.size());
            for(Contact c : selectedContacts) {
                names.add(c.getFirstName());
            }
            String s = getResources().getText(R.string.camera_share_with_selected).toString();
            shareButton.setText(String.format(s, CommonUtil.joinStringArray(names, ", ", 4)));
            shareButton.setBackgroundResource(R.drawable.button_share_blue);
        }
    }

    /**
     * Needs the view to exist, because capturePreview is only assigned in onCreateView.
     */
    public void setOnCancelClickListener(View.OnClickListener l) {
        capturePreview.findViewById(R.id.capture_cancel).setOnClickListener(l);
    }

    public void setOnShareClickListener(View.OnClickListener l) {
        shareButton.setOnClickListener(l);
    }

    private PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Logs the pull as a retake, ends the refresh indicator at once so the list springs
            // back, and then restarts the capture.
            EasyTracker.getTracker().sendEvent("Capture", "Retake", "Pull", 0l);
            capturePreviewList.onRefreshComplete();
            retakePicture();
        }
    };

    private View.OnClickListener onShowFriendSelectorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(getActivity(), FriendSelectorActivity.class), SELECT_FRIENDS_REQUEST);
        }
    };

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
        // Switches the hint to the release wording only while a release would trigger the retake.
        if(state == PullToRefreshBase.State.RELEASE_TO_REFRESH) {
            pullHint.setText(getResources().getString(R.string.capture_release_to_retake));
        } else {
            pullHint.setText(getResources().getString(R.string.capture_pull_to_retake));
        }
    }

    /**
     * A pov counts as private once at least one requester is selected in the preview list.
     */
    public boolean isPrivatePov() {
        return getSelectedRequesters().size() > 0;
    }

    public void retakePicture() {
        Log.v(TAG, "retakePicture");

        EasyTracker.getTracker().trackView("Capture");
        // Clears the preview state before startCountdown, which reuses the camera if it is still
        // open.
        isInPreview = false;
        capturePreview.hidePreview();
        captureWrapper.setVisibility(View.VISIBLE);
        startCountdown();
    }

    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");

        stopPreview();
    }

    private View.OnTouchListener captureWrapperTouched = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.v(TAG, "captureWrapperTouched");
            boolean consumed = true;
            // Touches are consumed but ignored while the fragment is detached or the activity
            // lacks focus, so no capture can start then.
            if (getActivity() == null || !((CaptureActivity)getActivity()).hasFocus()) {
                return consumed;
            }

            // Any accepted touch event hides the countdown image and the flash button.
            animationImage.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tapStartTime = System.currentTimeMillis();
                // A press cancels the scheduled shot and freezes the animation on a static
                // countdown frame.
                if (captureRunnable != null && captureHandler != null) {
                    captureHandler.removeCallbacks(captureRunnable);
                }
                if(countdownAnimation != null && countdownAnimation.isRunning()) {
                    countdownAnimation.stop();
                    animationImage.setBackgroundResource(R.drawable.capture_countdown_0);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - tapStartTime < TAP_DURATION_MINIMUM) {
                    Toast.makeText(getActivity(), "Tap and hold while countdown to make photo at will.", Toast.LENGTH_LONG).show();
                    restartCountdown();
                } else {
                    // A hold takes the picture at once on the UI thread instead of waiting for the
                    // handler.
                    new PictureCaptureRunnable().run();
                }
            } else {
                // Actions other than down and up, such as moves, are reported as not consumed.
                consumed = false;
            }
            return consumed;
        }
    };

    private View.OnTouchListener flashButtonTouched = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = true;

            animationImage.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tapStartTime = System.currentTimeMillis();
                if (captureRunnable != null && captureHandler != null) {
                    captureHandler.removeCallbacks(captureRunnable);
                }
                if(countdownAnimation != null && countdownAnimation.isRunning()) {
                    countdownAnimation.stop();
                    animationImage.setBackgroundResource(R.drawable.capture_countdown_0);
                }
                // Flash is switched on for the hold; a short tap switches it off again, and after
                // a held shot onPictureGenerated turns it off.
                cameraPreview.enableFlash();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - tapStartTime < TAP_DURATION_MINIMUM) {
                    Toast.makeText(getActivity(), "Tap and hold while countdown to make photo at will.", Toast.LENGTH_LONG).show();
                    cameraPreview.disableFlash();
                    restartCountdown();
                } else {
                    new PictureCaptureRunnable().run();
                }
            } else {
                consumed = false;
            }
            return consumed;
        }
    };

    public class PictureCaptureRunnable implements Runnable {

        @Override
        public void run() {
            Log.v(TAG, "Capturing photo");
            // The capture is skipped when the camera was released or the fragment is detached, and
            // is only logged when the activity has lost focus.
            if (camera != null && getActivity() != null) {
                if(!((CaptureActivity) getActivity()).hasFocus()){
                    Log.v(TAG, "Activity lost focus, aborting capture");
                }
                else {
                    camera.takePicture(null, null, povGenerator); //Intercept the PictureCallback, then chain to the onPictureGenerated callback
                    camera.setPreviewCallback(null);
                }
            }
        }
    }

    public void setRequesters(ArrayList<Contact> list) {
        // Null is rejected outright. The list is pushed to the preview list when the view already
        // exists; otherwise onCreateView passes it on later.
        if(list == null) {
            throw new NullPointerException("Requesters can't be null");
        } else {
            requesters = list;

            if(capturePreviewList != null) {
                capturePreviewList.setRequesters(requesters);
            }
        }
    }
    public ArrayList<Contact> getRequesters() {
        return requesters;
    }

    /**
     * Reads the selection from the preview list, so it may only be called after onCreateView.
     */
    public List<Contact> getSelectedRequesters() {
        return capturePreviewList.getSelectedContacts();
    }

    public List<Contact> getExtras() {
        return capturePreviewList.getExtras();
    }
}
