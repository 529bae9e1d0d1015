/*
 * Hosts the main three-page swipe screen (notifications, feed, contacts) for a signed-in user and
 * routes upload, friend-request and notification events from the base activity to the feed and
 * notifications pages. onCreate checks the stored session, and only when a user id is present does
 * it build the upload bar and pager, swap the pager's scroller, check GPS and schedule the data
 * fetches. onResume then picks the page from intent extras or from how long ago a page was last
 * selected. The inner adapter creates page fragments by class and finds live ones again by the tag
 * the support pager gives them, so a fragment lookup returns null until the pager has added that
 * page. currentTab and currentTabActivationTime are written by the adapter's page listener and
 * read on resume and on back presses.
 */
package io.pov.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.pov.NotificationsManager;
import io.pov.R;
import io.pov.api.SessionValidationTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Pov;
import io.pov.data.PovManager;
import io.pov.data.SessionManager;
import io.pov.fragments.ContactsFragment;
import io.pov.fragments.FeedFragment;
import io.pov.fragments.NotificationsFragment;
import io.pov.ui.FixedSpeedScroller;
import io.pov.ui.StoppableViewPager;
import io.pov.ui.UploadBar;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DefaultActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    public static final String FIRST_TIME_KEY = "first_time";
    public static final String CAMERA_KEY = "show_camera";
    public static final String PAGE_KEY = "open_page";

    public static final int PAGE_POSITION_NOTIFICATIONS = 0;
    public static final int PAGE_POSITION_FEED = 1;
    public static final int PAGE_POSITION_CONTACTS = 2;

    private static final String[] PAGE_TITLES = {"Activity", "Feed", "Contacts"};

    private StoppableViewPager pager;
    private ViewsAdapter viewsAdapter;
    private UploadBar uploadBar;
    private FrameLayout uploadWrapper;
    /**
     * Position of the last selected page, starting at the feed; written through
     * setSelectedNavigationItem by the page listener and read by onResume and onKeyDown.
     */
    private int currentTab = PAGE_POSITION_FEED;
    /**
     * Millisecond time when currentTab was last selected; while it is still 0, a plain resume
     * always falls back to the feed, because the current time minus 0 exceeds two minutes.
     */
    private long currentTabActivationTime = 0;
    /**
     * True only for a resume whose intent carried FIRST_TIME_KEY; cleared at the start of every
     * onResume and exposed to other code through isFirstTime().
     */
    private boolean isFirstTime = false;

    /**
     * Runs when the background session check finishes; only an OAuthException status counts as an
     * expired session, which clears stored session data and replaces this screen with login. Every
     * other status is only logged.
     */
    private TaskCompleteCallback sessionValidationCallback = new TaskCompleteCallback() {
        public void onComplete(Object result) {
            SessionManager.LoginResponse response = (SessionManager.LoginResponse)result;
            Log.v(TAG, "Session validation response: " + response.Status);
            if (response.Status == SessionManager.LoginStatus.OAuthException) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                sessionManager.clear();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before the session check, so the installed version code is stored even when the
        // user is sent to login.
        saveStoredVersion();

        // Views, scroller, GPS check and fetches are set up only for a stored user; otherwise
        // validateSession has already started login and finished this activity.
        if (validateSession()) {
            initViews();
            // Must follow initViews, because it reads the pager's context and replaces the pager's
            // scroller.
            fixPageFlipSpeed();
            detectGpsSettings();
            fetchData();
        }
    }

    public void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

        isFirstTime = false;

        Intent intent = getIntent();
        // Extras are checked in priority order: first-run opens contacts, an explicit page request
        // opens that page, and otherwise the current page stays unless two minutes have passed.
        // Each handled extra is removed so a later resume with the same intent does not act on it
        // again.
        if (intent.getBooleanExtra(FIRST_TIME_KEY, false)) {
            currentTab = PAGE_POSITION_CONTACTS;
            isFirstTime = true;
            intent.removeExtra(FIRST_TIME_KEY);
        }
        else if (intent.hasExtra(PAGE_KEY)) {
            // Opening a page from outside clears recent-activity notifications; a PAGE_KEY without
            // an int value falls back to the feed.
            NotificationsManager.dismissNotifications(getBaseContext(), NotificationsManager.TYPE_RECENT_ACTIVITY);
            currentTab = intent.getIntExtra(PAGE_KEY, PAGE_POSITION_FEED);
            intent.removeExtra(PAGE_KEY);
        }
        else {
            // 2 * 60 * 1000 is two minutes in milliseconds; e.g. a page selected at t=0 and a
            // resume at t=150000 returns to the feed, while a resume at t=90000 keeps that page.
            if (System.currentTimeMillis() - currentTabActivationTime > 2 * 60 * 1000) {
                currentTab = PAGE_POSITION_FEED;
            }
            if (intent.hasExtra(CAMERA_KEY)) {
                intent.removeExtra(CAMERA_KEY);
                // The camera extra is removed before capture opens on top, so coming back here
                // does not open capture again.
                startActivity(new Intent(this, CaptureActivity.class));
            }
        }
        // Stores the intent with the consumed extras removed, for the next onResume.
        setIntent(intent);
        pager.setCurrentItem(currentTab, true);

        resetCameraButtons();
        // Replays the current upload status with no response text, so the upload bar and the
        // feed's capture controls match the upload state after time away.
        onPovUploadStatusChanged(getPovManager().getUploadStatus(), null);
    }

    protected void onStop() {
        super.onStop();
    }
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so the onResume that follows reads the new extras instead of
        // the ones from the first launch.
        setIntent(intent);
    }

    /**
     * Back from notifications or contacts animates to the feed and consumes the key; only on the
     * feed does the default handling run.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (currentTab != PAGE_POSITION_FEED) {
                    pager.setCurrentItem(PAGE_POSITION_FEED, true);
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * On a completed upload, parses the "pov" object from the response text, puts it at the front
     * of the cached list and shows the feed from the top; a parse error is logged and the feed
     * still refreshes. The status is then forced to None when nothing is queued for upload, and
     * None hides the upload wrapper while any other status shows it.
     */
    @Override
    public void onPovUploadStatusChanged(PovManager.UploadStatus status, String uploadResponse) {
        super.onPovUploadStatusChanged(status, uploadResponse);

        FeedFragment ff = (FeedFragment)viewsAdapter.getFragment(PAGE_POSITION_FEED);
        if (ff != null && ff.isAdded()) {
            if (status == PovManager.UploadStatus.Completed) {
                try {
                    JSONObject json = new JSONObject(uploadResponse).getJSONObject("pov");
                    getPovManager().prependPov(new Pov(json));
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing POV upload response", e);
                }
                ff.refreshView(getPovManager().getAll());
                ff.scrollToTop();
            }
        }

        // E.g. Completed with an empty upload queue becomes None here, so the bar hides right
        // after the new post is shown.
        if (!getPovManager().hasPovForUpload()) status = PovManager.UploadStatus.None;

        if (ff != null && ff.isAdded()) {
            ff.refreshCaptureControls();
        }

        uploadBar.refresh(status, uploadResponse);

        if (status == PovManager.UploadStatus.None) uploadWrapper.setVisibility(View.GONE);
        else uploadWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Forwards to the notifications page only if the pager has created that fragment.
     */
    @Override
    public void onRequestsLoaded() {
        NotificationsFragment nf = (NotificationsFragment)viewsAdapter.getFragment(PAGE_POSITION_NOTIFICATIONS);
        if (nf != null) {
            nf.onRequestsLoaded();
        }
    }

    @Override
    public void onRequestsCountChanged(int numRequests) {
        FeedFragment ff = (FeedFragment)viewsAdapter.getFragment(PAGE_POSITION_FEED);
        if (ff != null && ff.isAdded())
            ff.refreshCaptureControls();
    }

    @Override
    protected void onNotificationReceived(Intent intent, int eventType) {
        super.onNotificationReceived(intent, eventType);
    }

    /**
     * While an upload runs, redraws the bar with the status and response text "0"; otherwise
     * clears the bar and refreshes the feed's capture controls. Does nothing before initViews has
     * made the bar.
     */
    public void resetCameraButtons() {
        if (uploadBar != null) {
            if (getPovManager().isPovUploading()) {
                uploadBar.refresh(getPovManager().getUploadStatus(), "0");
            } else {
                uploadBar.reset();
                FeedFragment ff = (FeedFragment)viewsAdapter.getFragment(PAGE_POSITION_FEED);
                if (ff != null && ff.isAdded())
                    ff.refreshCaptureControls();
            }
        }
    }

    /**
     * A user id of 0 means no stored login: session data is cleared, login starts and this
     * activity finishes, returning false. Otherwise it starts the server check, whose result
     * reaches sessionValidationCallback later, registers the device and returns true before the
     * check ends.
     */
    private boolean validateSession() {
        boolean result;
        if (sessionManager.getUserId() == 0) {
            sessionManager.clear();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            result = false;
        }
        else {
            new SessionValidationTask(this).validate(sessionValidationCallback);
            sessionManager.registerDevice();
            result = true;
        }
        return result;
    }

    // Replaces the ViewPager's private scroller to control the page flip animation
    private void fixPageFlipSpeed() {
        // If the private field is missing or not accessible, the exception is swallowed and the
        // pager keeps its default scroller.
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), new DecelerateInterpolator());
            mScroller.set(pager, scroller);
        } catch (Exception e) {
        }
    }

    private void initViews() {
        // The upload bar fills its wrapper, which stays hidden until a status other than None
        // shows it.
        uploadWrapper = (FrameLayout)findViewById(R.id.upload_wrapper);
        uploadBar = new UploadBar(this);
        uploadBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        uploadWrapper.addView(uploadBar);
        uploadWrapper.setVisibility(View.GONE);

        pager = (StoppableViewPager)findViewById(R.id.pager);
        viewsAdapter = new ViewsAdapter(this, pager, R.id.pager);
        // Tabs are added in the order of the PAGE_POSITION constants, which getFragment lookups
        // and PAGE_TITLES both rely on.
        viewsAdapter.addTab(NotificationsFragment.class, null);
        viewsAdapter.addTab(FeedFragment.class, null);
        viewsAdapter.addTab(ContactsFragment.class, null);
        pager.setCurrentItem(PAGE_POSITION_FEED);
    }

    private void fetchData() {
        Log.v(TAG, "fetchData()");
        // Notifications and friend requests load after 5000 ms; contacts load at once when none
        // are cached, otherwise also after 5000 ms. Both are posted to a Handler on the UI thread.
        int requestsDelay = 5000, contactsDelay;
        contactsDelay = getContactsManager().hasFriends() ? 5000 : 0;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                getNotificationsManager().fetchNotifications();
                getFriendRequestsManager().fetchRequests();
            }
        }, requestsDelay);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                getContactsManager().fetchContacts();
            }
        }, contactsDelay);

        loadInviteMode();
    }

    /**
     * The alert appears only when the GPS provider is off and the user has not dismissed it
     * before; either button sets the dismissed flag, so it is shown at most until one choice is
     * made. setCancelable(false) forces a button choice.
     */
    private void detectGpsSettings() {

        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!getSessionManager().wasGpsAlertDismissed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.gps_disabled_dialog))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.gps_enable_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        getSessionManager().setGpsAlertDismissed(true);
                                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                });
                builder.setNegativeButton(getString(R.string.gps_do_nothing_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                getSessionManager().setGpsAlertDismissed(true);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void saveStoredVersion() {
        // Stays 0 if the package lookup fails, and 0 is then stored.
        int code = 0;
        try {
            code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        sessionManager.setStoredVersion(code);
    }

    /**
     * Called on every page selection, stamping the time that onResume's two-minute rule compares
     * against.
     */
    private void setSelectedNavigationItem(int position) {
        currentTab = position;
            currentTabActivationTime = System.currentTimeMillis();
    }

    public void setCurrentPage(int page) {
        pager.setCurrentItem(page);
    }

    public void backPressed() {
        setCurrentPage(PAGE_POSITION_FEED);
    }

    public StoppableViewPager getViewPager() {
        return pager;
    }

    public boolean isFirstTime() {
        return isFirstTime;
    }

    /**
     * Creates a new fragment of the registered class when the pager asks for a position, and
     * reports page selections back to the activity. getCount is fixed at 3, so all three tabs must
     * be added before the pager asks for a page, or mTabs.get throws.
     */
    public class ViewsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final Context mContext;
        private final ViewPager mViewPager;
        private int mViewId;

        public ViewsAdapter(SherlockFragmentActivity activity, ViewPager pager, int viewId) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mViewId = viewId;
            mViewPager = pager;
            // The adapter attaches itself to the pager and becomes its page listener, so
            // setSelectedNavigationItem sees every selection.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        @Override
        public int getCount() {
            return 3;
        }

        public CharSequence getPageTitle(int position) {
            return PAGE_TITLES[position];
        }

        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // The support pager calls this only when no fragment with that page's tag exists yet;
            // instantiate builds it through the class's no-argument constructor with the given
            // arguments.
            Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            return fragment;
        }

        public void addTab(Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);
            notifyDataSetChanged();
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            setSelectedNavigationItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Returns null when the pager has not yet created the fragment for that index.
         */
        public Fragment getFragment(int index) {
            return ((MainActivity)mContext).getSupportFragmentManager().findFragmentByTag(makeFragmentName(mViewId, index));
        }

        // Same tag format FragmentPagerAdapter uses for the fragments it adds
        private String makeFragmentName(int viewId, int index) {
            return "android:switcher:" + viewId + ":" + index;
        }

        public class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }
    }
}
