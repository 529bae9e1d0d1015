/*
 * Shows a feed of Pov items in a pull-to-refresh list, with an error panel, a capture button and
 * notification and contacts buttons whose icons follow unread counts. PovManager reports back
 * through two callbacks. onCachedFeedLoadComplete shows the cache and then asks the server for the
 * first page. onFeedLoadComplete updates the paging flags, footers and feedStatus, and refreshView
 * then redraws from getAll. onScroll asks for the next page by the last item's id when the list
 * nears its end, and endOfFeed is static, so every instance shares it. Two content observers keep
 * the icons in step with the provider, and sharing first loads a pov image, then hands it to the
 * chosen provider.
 */
package io.pov.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import io.pov.R;
import io.pov.activities.CaptureActivity;
import io.pov.activities.DefaultActivity;
import io.pov.activities.MainActivity;
import io.pov.data.ContentProvider;
import io.pov.data.Pov;
import io.pov.data.PovManager;
import io.pov.ui.FeedAdapter;
import io.pov.ui.SharingProviderDialog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The fragment is its own feed listener, refresh listener, share and click listener for the
 * adapter, and scroll listener; scroll events reach onScroll through the PauseOnScrollListener set
 * in onFeedLoadComplete.
 */
public class FeedFragment extends DefaultFragment implements PovManager.OnFeedLoadedListener,
        PullToRefreshBase.OnRefreshListener<ListView>, AbsListView.OnScrollListener,
        FeedAdapter.OnShareClickListener, FeedAdapter.OnPovClickListener {

    private static final boolean PRELOAD_IMAGES = false;
    
    private static final String TAG = FeedFragment.class.getSimpleName();
    
    /**
     * Permissions asked for when publishStoryFacebook opens a session for publishing.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    private FeedAdapter feedAdapter;

    private PullToRefreshListView listView;
    private View progressBarWrapper;
    private View feedError;
    private TextView feedErrorDescription;
    private RelativeLayout listFooterView;

    private ImageButton notificationsButton;
    private ImageButton contactsButton;
    private ImageButton captureButton;
    private TextView requestCounter;
    private ImageView cameraTooltip;

    /**
     * True from the moment onScroll asks for another page until onFeedLoadComplete answers, so
     * scrolling during a load does not fire repeat requests.
     */
    private boolean moreDataRequested = false;
    /**
     * Set once a paging load came back empty or at the end; it blocks paging until a non-paging
     * load clears it.
     */
    private boolean moreDataReturnedNull = false;
    /**
     * Wall-clock milliseconds of the last onRefresh; 0 means never, which makes onResume refresh.
     */
    private long lastRefreshTime = 0;

    /**
     * Picks which panel refreshView shows; it starts as Loading until a callback decides
     * otherwise.
     */
    private PovManager.FeedStatus feedStatus = PovManager.FeedStatus.Loading;

    /**
     * Static, so it outlives a recreated fragment and is shared by all instances;
     * onFeedLoadComplete writes it and onCachedFeedLoadComplete clears it.
     */
    private static boolean endOfFeed = false;
    
    /**
     * Scroll state taken from the saved bundle or from onSaveInstanceState; refreshView applies it
     * once, after data is in the adapter, and then clears it.
     */
    private Parcelable listState;
    private static final String LIST_STATE = "list_state";
    
    private View endOfFeedView;
    private ContentObserver notificationsObserver;
    private ContentObserver friendRequestsObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new Session becomes the active one each time the fragment is created; onActivityResult
        // forwards results to whichever session is active then.
        Session.setActiveSession(new Session(getActivity()));

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(LIST_STATE);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState.isEmpty()) {
            outState.putBoolean("bug19917:fix", true); // Add something to the
                                                       // empty bundle to
                                                       // prevent the
                                                       // mysterious crash
        }
        // The inner ListView's own state carries its scroll position; this needs onCreateView to
        // have set listView.
        listState = listView.getRefreshableView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        // Refreshes the capture controls in case the upload status or the request count changed
        // while paused.
        refreshCaptureControls();
        getPovManager().setOnFeedLoaded(this);
        feedError.setOnClickListener(retryClickListener);
        listView.setOnRefreshListener(this);
        captureButton.setEnabled(true);

        // Draws whatever the manager already holds, using the current feedStatus, before any
        // network answer arrives.
        refreshView(getPovManager().getAll());

        refreshContactsIcon();
        // 5 * 60 * 1000 is 300000 ms. Resuming 4 minutes after the last refresh skips it, resuming
        // after 6 minutes refreshes, and the first resume always refreshes because lastRefreshTime
        // is 0.
        if (lastRefreshTime == 0 || (System.currentTimeMillis() - lastRefreshTime) > (5 * 60 * 1000)) {
            onRefresh(listView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        refreshCaptureControls();
        // Clearing the listener means loads that finish while paused are not delivered here;
        // onResume redraws from getAll instead.
        getPovManager().setOnFeedLoaded(null);
        feedError.setOnClickListener(null);
        captureButton.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        
        // The Handler is made on the thread running this callback, so onChange runs there and may
        // touch views.
        notificationsObserver = new NotificationsContentObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(ContentProvider.NOTIFICATIONS_URI, true,
                notificationsObserver);

        friendRequestsObserver = new FriendRequestsContentObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(ContentProvider.FRIEND_REQUESTS_URI, true,
                friendRequestsObserver);

        refreshNotificationsIcon();
        refreshContactsIcon();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registrations in onActivityCreated; each recreated view registers new
        // observers, so these must be dropped first.
        getActivity().getContentResolver().unregisterContentObserver(notificationsObserver);
        getActivity().getContentResolver().unregisterContentObserver(friendRequestsObserver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the login or permission flow started by openForPublish(this) finish and reach the
        // session callback.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loading footer shown under the list while more pages may come; inflated without a parent
        // because the list adds it itself.
        this.listFooterView = (RelativeLayout) inflater.inflate(R.layout.pull_to_refresh_footer_original, null);
        
        View view = inflater.inflate(R.layout.fragment_feed, container, false);

        listView = (PullToRefreshListView) view.findViewById(R.id.feed_list);
        progressBarWrapper = view.findViewById(R.id.progress_bar);
        feedError = view.findViewById(R.id.feed_error);
        feedErrorDescription = (TextView) view.findViewById(R.id.feed_error_description);
        notificationsButton = (ImageButton) view.findViewById(R.id.feed_notifications_button);
        contactsButton = (ImageButton) view.findViewById(R.id.feed_contacts_button);
        captureButton = (ImageButton) view.findViewById(R.id.feed_capture_button);
        requestCounter = (TextView) view.findViewById(R.id.feed_request_counter);
        cameraTooltip = (ImageView) view.findViewById(R.id.tooltip_camera);

        listView.setShowIndicator(false);
        listView.setLoadingDrawable(null);
        // Guards against adding the same footer twice; onFeedLoadComplete uses the same check when
        // it re-adds it.
        if (listView.getRefreshableView().getFooterViewsCount() == 0) {
            listView.getRefreshableView().addFooterView(this.listFooterView);
        }

        captureButton.setOnClickListener(onCaptureClicked);
        notificationsButton.setOnClickListener(onNotificationsClicked);
        contactsButton.setOnClickListener(onContactsClicked);

        // View shown in place of the loading footer once the end of the feed is reached;
        // refreshView swaps it in and out.
        this.endOfFeedView = inflater.inflate(R.layout.view_end_of_feed, null);
        
        return view;
    }
    
    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

        // When the menu becomes visible, the capture controls and the notification icon are
        // updated, so changes made while hidden show up.
        if (isVisibleToUser) {
            refreshCaptureControls();
            refreshNotificationsIcon();
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        
        // Track if the fragment was just made visible
        if (isVisibleToUser) {
            // Sends an analytics screen hit each time the fragment becomes visible to the user.
            EasyTracker.getTracker().trackView("Feed");
        }
    }

    @Override
    public void onFeedLoadComplete(List<Pov> povs, boolean continuousRequest, boolean endOfFeed) {

        Log.v(TAG, "onFeedLoadComplete");
        
        // Stored before the isAdded check, so even a detached fragment updates the shared flag
        // that later refreshView calls read.
        FeedFragment.endOfFeed = endOfFeed;
        
        if (!isAdded()) {
            return;
        }
    	
        // A continuous request is a paging load; an empty page or the end flag stops paging,
        // removes the loading footer and removes the scroll listener, so onScroll no longer fires.
        if (continuousRequest) {
            moreDataRequested = false;

            if (povs == null || povs.isEmpty() || endOfFeed) {
                moreDataReturnedNull = true;

                listView.getRefreshableView().removeFooterView(this.listFooterView);

                listView.getRefreshableView().setOnScrollListener(null);
            }
        } else {

            // A fresh load resets both paging flags and re-adds the footer. It also reattaches the
            // scroll listener, which pauses image loading while scrolling and flinging and
            // forwards each event to onScroll.
            moreDataReturnedNull = false;
            moreDataRequested = false;

            listView.getRefreshableView().setOnScrollListener(
                    new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));

            if (listView.getRefreshableView().getFooterViewsCount() == 0) {
                listView.getRefreshableView().addFooterView(this.listFooterView);
            }
        }

        // Stops the pull-to-refresh indicator whichever kind of load finished.
        listView.onRefreshComplete();
                
        // Status comes from the fallback list. If the server sends an empty list while the cache
        // holds 10 items, the status is Normal; it is Empty only if the cache is empty too, and
        // Error if getAll returns null.
        if (povs == null || povs.isEmpty()) {
            povs = getPovManager().getAll(); // if we receive null or empty
                                             // we'll just work with
                                             // what's in the cache
        }
        if (povs == null) {
            feedStatus = PovManager.FeedStatus.Error;
        } else if (povs.isEmpty()) {
            feedStatus = PovManager.FeedStatus.Empty;
        } else {
            feedStatus = PovManager.FeedStatus.Normal;
        }
        
        // Redraws from getAll rather than from povs, so the list shows the whole cached feed and
        // not just the latest page.
        refreshView(getPovManager().getAll());
    }

    @Override
    public void onCachedFeedLoadComplete(List<Pov> povs) {
        // An empty or missing cache stays Loading rather than Empty because the server answer is
        // still to come.
        if (povs == null) {
            feedStatus = PovManager.FeedStatus.Loading;
        } else if (povs.isEmpty()) {
            feedStatus = PovManager.FeedStatus.Loading;
        } else {
            feedStatus = PovManager.FeedStatus.Normal;
        }
        
        Log.v(TAG, "onCachedFeedLoadComplete (status: " + feedStatus + ")");
        
        // To be on the safe side - if we load the cache, we are certain the
        // feed wasn't loaded from the server
        endOfFeed = false;

        refreshView(povs);

        // Once the cache is on screen, asks for the first page with 0, as onRefresh does.
        getPovManager().loadFromServer(0);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        EasyTracker.getTracker().sendEvent("Feed", "Refresh", null, 0L);
        // The timestamp feeds the five-minute check in onResume; open contact requests are fetched
        // with every feed refresh.
        lastRefreshTime = System.currentTimeMillis();
        getPovManager().loadFromServer(0);
        getContactsManager().fetchOpenRequests();
    }

    /**
     * feedStatus chooses which panels show, then povs fill the adapter. A null povs changes only
     * visibility and leaves the list, scroll state and footers as they are.
     */
    public void refreshView(List<Pov> povs) {

        switch (feedStatus) {
            case Normal:
                progressBarWrapper.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                
                feedError.setVisibility(View.GONE);
                break;
                
            case Empty:
            case Error:
                feedError.setVisibility(View.VISIBLE);
                progressBarWrapper.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);

                // The empty or error text depends on whether the user has any friends.
                if (getContactsManager().hasFriends()) {
                    feedErrorDescription.setText(getActivity().getString(R.string.feed_no_povs));
                } else {
                    feedErrorDescription.setText(getActivity().getString(R.string.feed_error_no_followers));
                }
                break;
                
            case Loading:
                progressBarWrapper.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                
                feedError.setVisibility(View.GONE);
                
                break;
        }

        if (povs != null) {
            // The adapter is created at the first non-null list and wired to this fragment's share
            // and click handlers; later calls refill it.
            if (feedAdapter == null) {
                feedAdapter = new FeedAdapter((DefaultActivity) getActivity(), povs);
                feedAdapter.setOnShareClickListener(this);
                feedAdapter.setOnPovClickListener(this);
                listView.setAdapter(feedAdapter);
            } else {
                feedAdapter.refill(povs);
            }
            
            // Restored only after the adapter has rows, so the saved position points at real
            // items.
            if (listState != null) {
                listView.getRefreshableView().onRestoreInstanceState(listState);
                listState = null;
            }

            // Both footers are removed before the end view is added, so repeated refreshView calls
            // leave exactly one end view and no loading footer.
            if (endOfFeed) {
                listView.getRefreshableView().removeFooterView(this.listFooterView);
                listView.getRefreshableView().removeFooterView(this.endOfFeedView);
                listView.getRefreshableView().addFooterView(this.endOfFeedView);
            } else {
                listView.getRefreshableView().removeFooterView(this.endOfFeedView);
            }
        }
    }

    /**
     * Can run before onCreateView or without a manager, hence the null guards.
     */
    public void refreshCaptureControls() {
        if (captureButton == null || getPovManager() == null) {
            return;
        }

        // The capture button shows only while no upload is in progress; otherwise it and the
        // counter are hidden.
        if (getPovManager().getUploadStatus() == PovManager.UploadStatus.None) {
            captureButton.setVisibility(View.VISIBLE);

            int cnt = getNotificationsManager().getRequestsCount();
            // With 1 request the red camera icon shows; with 3 the second red icon shows and the
            // counter reads "3".
            if (cnt > 0) {
                if (cnt == 1) {
                    captureButton.setImageResource(R.drawable.button_camera_red);
                } else {
                    captureButton.setImageResource(R.drawable.button_camera_red2);
                }

                requestCounter.setVisibility(View.VISIBLE);
                requestCounter.setText(Integer.toString(cnt));
            } else {
                requestCounter.setVisibility(View.GONE);
                captureButton.setImageResource(R.drawable.button_camera);
            }

            // The tooltip appears at most once, because the dismissed flag is stored as soon as it
            // is shown.
            if (cnt > 0 && !getSessionManager().wasCameraTooltipDismissed()) {
                getSessionManager().setCameraTooltipDismissed(true);
                cameraTooltip.setVisibility(View.VISIBLE);
            }
        } else {
            captureButton.setVisibility(View.GONE);
            requestCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Observers can fire while the fragment is not attached, so it returns when there is no
     * activity.
     */
    private void refreshNotificationsIcon() {
        if (getActivity() == null)
            return;

        if (getNotificationsManager().getUnreadCount() > 0) {
            notificationsButton.setImageResource(R.drawable.button_notifications_on);
        } else {
            notificationsButton.setImageResource(R.drawable.button_notifications);
        }
    }

    private void refreshContactsIcon() {
        if (getActivity() == null)
            return;

        if (getFriendRequestsManager().getUnreadCount() > 0) {
            contactsButton.setImageResource(R.drawable.button_contacts_on);
        } else {
            contactsButton.setImageResource(R.drawable.button_contacts);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for more when the last visible row is within 3 of the total. With firstVisibleItem
        // 10, visibleItemCount 5 and totalItemCount 18, 15 >= 15 triggers it. The totals include
        // header and footer rows.
        if ((!moreDataRequested) && (!moreDataReturnedNull)) {
            if (firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
                // Set before the adapter check, so with an empty adapter no request goes out and
                // paging stays blocked until the next onFeedLoadComplete.
                moreDataRequested = true;

                if (feedAdapter == null || feedAdapter.getCount() == 0) {
                    return;
                }

                // The last item's id tells the server where the next page starts.
                Pov lastPov = feedAdapter.getItem(feedAdapter.getCount() - 1);
                if (lastPov != null && endOfFeed == false) {
                    EasyTracker.getTracker().sendEvent("Feed", "Load More", null, 0L);
                    getPovManager().loadFromServer(lastPov.id);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Tapping the error panel reloads the first page and shows the Loading state at once,
     * redrawing from the cache.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.v(TAG, "Upload retry clicked");
            getPovManager().loadFromServer(0);
            feedStatus = PovManager.FeedStatus.Loading;
            refreshView(getPovManager().getAll());
        }
    };

    private View.OnClickListener onCaptureClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Log.v(TAG, "Capture button clicked");

            // Tapping capture hides the camera tooltip for good, since refreshCaptureControls
            // never shows it again.
            if (cameraTooltip.getVisibility() == View.VISIBLE) {
                cameraTooltip.setVisibility(View.GONE);
            }

            EasyTracker.getTracker().sendEvent("General", "Capture", null, 0L);
            Intent i = new Intent(getActivity(), CaptureActivity.class);
            startActivity(i);

            // The button is disabled for 1000 ms so a double tap cannot start two capture
            // activities; onResume also re-enables it.
            captureButton.setEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureButton.setEnabled(true);
                }
            }, 1000);
        }
    };

    /**
     * Switches MainActivity to the contacts page; the cast needs the host to be MainActivity.
     */
    private View.OnClickListener onContactsClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((MainActivity) getSherlockActivity()).setCurrentPage(MainActivity.PAGE_POSITION_CONTACTS);
        }
    };

    /**
     * Switches MainActivity to the notifications page, with the same cast.
     */
    private View.OnClickListener onNotificationsClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((MainActivity) getSherlockActivity()).setCurrentPage(MainActivity.PAGE_POSITION_NOTIFICATIONS);
        }
    };

    @Override
    public void onShareClick(final Pov pov) {

        // The share dialog appears only after the image has loaded; a failed or cancelled load
        // does nothing.
        ImageLoader.getInstance().loadImage(pov.pov_url, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                final SharingProviderDialog dialog = new SharingProviderDialog(getActivity());

                dialog.setOnItemClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Maps the tapped row index to its provider through the dialog's own list.
                        switch (dialog.getProvider(which).provider) {
                            case Facebook:
                                EasyTracker.getTracker().sendEvent("Feed", "Share", "Facebook", 0L);
                                publishStoryFacebook(pov, loadedImage);
                                break;
                            case Google:
                                EasyTracker.getTracker().sendEvent("Feed", "Share", "Google", 0L);
                                publishStoryGoogle(pov, loadedImage);
                                break;
                            case Other:
                                EasyTracker.getTracker().sendEvent("Feed", "Share", "Other", 0L);
                                publishStoryOther(pov, loadedImage);
                                break;
                        }

                    }
                });

                dialog.build().show();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    @Override
    public void onPovClick(Pov pov) {

    }

    /**
     * Each share makes a new active session and opens it for publishing with PERMISSIONS; the
     * photo upload starts only from a callback in which the session is open.
     */
    private void publishStoryFacebook(final Pov pov, final Bitmap image) {
        Session session = new Session(getActivity());
        Session.setActiveSession(session);
        Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(PERMISSIONS).setCallback(
                new Session.StatusCallback() {

                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (session.isOpened()) {

                            Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
                                @Override
                                public void onCompleted(Response response) {

                                    // The upload answer may arrive after the fragment has left its
                                    // activity, so the toasts are skipped then.
                                    if (getActivity() != null) {
                                        FacebookRequestError error = response.getError();
                                        if (error != null) {
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    String.format(getActivity().getString(R.string.share_success), "Facebook"),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            };

                            Toast.makeText(getActivity().getApplicationContext(),
                                    String.format(getActivity().getString(R.string.share_started), "Facebook"), Toast.LENGTH_SHORT).show();
                            // Uploads the loaded bitmap as a photo on a background task; the
                            // callback reports the error message or success.
                            Request uploadRequest = Request.newUploadPhotoRequest(session, image,
                                    uploadPhotoRequestCallback);
                            RequestAsyncTask task = new RequestAsyncTask(uploadRequest);
                            task.execute();
                        }
                    }
                });
        session.openForPublish(request);
    }

    private void publishStoryGoogle(final Pov pov, final Bitmap image) {
        FileOutputStream out;
        try {
            // Writes the bitmap as JPEG at quality 100 to the app file "pov.jpg", overwriting it
            // each time, then shares it by file Uri to the package set in setPackage. On an I/O
            // error the trace is printed and no intent starts.
            out = getActivity().openFileOutput("pov.jpg", Context.MODE_WORLD_READABLE);
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity()).setText("My pov.io")
                    .setStream(Uri.fromFile(getActivity().getFileStreamPath("pov.jpg"))).setType("image/jpeg").getIntent()
                    .setPackage("com.google.android.apps.plus");
            startActivity(shareIntent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as publishStoryGoogle but with no package set, so any app that takes an image/jpeg send
     * can receive it.
     */
    private void publishStoryOther(final Pov pov, final Bitmap image) {
        FileOutputStream out;
        try {
            out = getActivity().openFileOutput("pov.jpg", Context.MODE_WORLD_READABLE);
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity()).setText("My pov.io")
                    .setStream(Uri.fromFile(getActivity().getFileStreamPath("pov.jpg"))).setType("image/jpeg").getIntent();
            startActivity(shareIntent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Updates the notifications icon whenever the notifications URI or its descendants change;
	 * self notifications are accepted too.
	 */
	private class NotificationsContentObserver extends ContentObserver {
		public NotificationsContentObserver(Handler h) {
			super(h);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// Notifications have changed
			refreshNotificationsIcon();
		}
	}
	
	/**
	 * Updates the contacts icon whenever the friend requests URI or its descendants change.
	 */
	private class FriendRequestsContentObserver extends ContentObserver {
		public FriendRequestsContentObserver(Handler h) {
			super(h);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			// Friend requests have changed
			refreshContactsIcon();
		}
	}
	
	/**
	 * Smoothly scrolls to the first row; does nothing before the view exists.
	 */
	public void scrollToTop() {
		if (listView != null) {
			listView.getRefreshableView().smoothScrollToPosition(0);
		}
	}
}
