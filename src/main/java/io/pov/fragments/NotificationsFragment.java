/*
 * Shows the user's notifications in a pull-to-refresh list fed by a cursor loader on the hosting
 * activity's loader manager. Cursor data reaches the list only through that loader. It is
 * restarted when anything changes under the notifications content URI, and again when the page
 * becomes visible to the user. The loader's callbacks then swap each new cursor into the adapter.
 * A pull gesture only asks the notifications manager to fetch, and the manager's loaded callback
 * ends the refresh animation. Leaving the page while it is visible records the newest notification
 * as seen, and taps open the friends requests tab, the contacts or feed page, settings, or a pov
 * popup.
 */
package io.pov.fragments;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import io.pov.R;
import io.pov.activities.FriendsActivity;
import io.pov.activities.MainActivity;
import io.pov.activities.SettingsActivity;
import io.pov.data.ContentProvider;
import io.pov.data.Notification;
import io.pov.data.NotificationsManager;
import io.pov.data.Pov;
import io.pov.ui.NotificationsListView;
import io.pov.ui.PovCard;
import io.pov.ui.io.pov.ui.popup.PovPopup;

public class NotificationsFragment extends DefaultFragment implements PullToRefreshBase.OnRefreshListener<ListView>,
        NotificationsListView.OnNotificationClickedListener,
        NotificationsManager.OnNotificationsLoadedListener,
        NotificationsListView.OnPovClickedListener {

    private static final String TAG = NotificationsFragment.class.getSimpleName();
    private RelativeLayout fragmentView;
    private NotificationsListView.Adapter notificationsAdapter;
    private NotificationsListView notificationsList;
    private PovCard povCard;

    private static final int NOTIFICATIONS_LOADER = 0;
    /**
     * One callbacks object serves initLoader and every restartLoader, and it reads the adapter
     * field at call time, so results always land in the adapter of the current view.
     */
    private LoaderManager.LoaderCallbacks<Cursor> notificationsLoader = new NotificationsLoaderCallbacks();
    private View playWrapper;
    private View headerTitle;
    private ImageButton settingsButton;
    /**
     * Created and registered in onActivityCreated and unregistered in onDestroyView; it is kept in
     * a field so the very instance registered is the one removed.
     */
    private ContentObserver notificationsObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds one boolean entry only when nothing else was saved, so the bundle passed on is
        // never empty; nothing in this class reads that key.
        if (outState.isEmpty()) {
            outState.putBoolean("bug19917:fix", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The Handler is bound to the thread running onActivityCreated, the main thread, so
        // onChange and the loader restart it triggers run there. notifyForDescendants is true, so
        // changes to any URI below the notifications URI also refresh the list.
        notificationsObserver = new NotificationsContentObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(ContentProvider.NOTIFICATIONS_URI, true, notificationsObserver);
        // Lets the manager end the pull-to-refresh through onNotificationsLoaded.
        getNotificationsManager().setOnNotificationsLoadedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getContentResolver().unregisterContentObserver(notificationsObserver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only while the fragment is visible. Losing the user's view marks the newest
        // notification as seen; gaining it records a screen view, clears system notifications of
        // the recent-activity type and reloads the list.
        if (isVisible() && !isVisibleToUser) {
            final Notification last = getNotificationsManager().getLast();
            // Writes only when the id differs, so switching pages with nothing new leaves the
            // stored id alone; a null last skips the write.
            if (last != null && last.id != getNotificationsManager().getLastSeenNotificationId()) {
                // Obviously the user has seen the fragment
                getNotificationsManager().setLastSeenNotificationId(last.id);
                Log.v(TAG, "User left fragment. Last notification ID " + last.id);
            }
        } else if (isVisible()) {
            EasyTracker.getTracker().trackView("Notifications");
            io.pov.NotificationsManager.dismissNotifications(getActivity(), io.pov.NotificationsManager.TYPE_RECENT_ACTIVITY);
            refreshNotifications();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = (RelativeLayout) inflater.inflate(R.layout.fragment_notifications, container, false);
        notificationsList = (NotificationsListView) fragmentView.findViewById(R.id.notifications_list);
        headerTitle = fragmentView.findViewById(R.id.notifications_header_title);
        settingsButton = (ImageButton) fragmentView.findViewById(R.id.notifications_settings_button);

        playWrapper = fragmentView.findViewById(R.id.play_alone_wrapper);
        notificationsList.setEmptyView(playWrapper);

        headerTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getViewPager().setCurrentItem(MainActivity.PAGE_POSITION_FEED, true);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }

        });

        notificationsList.setOnRefreshListener(this);
        // Starts with no cursor; the loader supplies one in onLoadFinished.
        notificationsAdapter = new NotificationsListView.Adapter(getActivity(), null, true);
        notificationsList.setAdapter(notificationsAdapter);
        notificationsList.setOnProfileClickedListener(this);
        notificationsList.setOnPovClickedListener(this);
        // Removes the loading image from the pull indicator.
        notificationsList.setLoadingDrawable(null);

        // initLoader reuses an existing loader with this id, so a recreated view gets the last
        // cursor without a new query. The id lives on the activity's loader manager, so it must
        // not clash with ids other fragments register there.
        getActivity().getSupportLoaderManager().initLoader(NOTIFICATIONS_LOADER, null, notificationsLoader);


        return fragmentView;
    }

    private void refreshNotifications() {
        // The observer and visibility changes can fire while the fragment is detached, when
        // getActivity() is null, so the restart is skipped then.
        if (isAdded()) {
            Log.v(TAG, "refreshNotifications");
            // restartLoader drops the current loader and builds a new one through onCreateLoader,
            // so each call runs a fresh query even if one is in flight.
            getActivity().getSupportLoaderManager().restartLoader(NOTIFICATIONS_LOADER, null, notificationsLoader);
        }
    }

    private class NotificationsContentObserver extends ContentObserver {

        public NotificationsContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Returning true keeps onChange firing for changes flagged as self-caused too.
         */
        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            refreshNotifications();
        }

    }

    private class NotificationsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The id and args are ignored; the query goes through the notifications manager.
            return new NotificationsListView.Adapter.CursorLoader(getActivity(), getNotificationsManager());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Shows the new rows; the previous cursor returned by swapCursor is not used here.
            notificationsAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to the cursor being released, which leaves the list
            // empty and shows its empty view.
            notificationsAdapter.swapCursor(null);
        }

    }

    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Only starts the fetch; the spinner stops in onNotificationsLoaded, and new rows reach
        // the list through the loader.
        getNotificationsManager().fetchNotifications();
    }

    public void onRequestsLoaded() {
        if (!isAdded()) return;
    }

    private void showCard(Pov pov, int offsetX, int offsetY) {
        // Each call builds a new popup shown over the fragment's root view.
        PovPopup popup = new PovPopup(getActivity());
        popup.show(fragmentView, pov);
    }

    @Override
    public void onNotificationClicked(Notification notification) {
        // Only action types 9 and 10 respond to a tap; any other value leaves the screen
        // unchanged. Both branches need a MainActivity or FriendsActivity-capable host activity.
        if (notification.action_type == 9) {
            Intent intent = new Intent(getActivity(), FriendsActivity.class);
            intent.putExtra("open_tab", FriendsActivity.TAB_REQUESTS);
            getActivity().startActivity(intent);
        } else if (notification.action_type == 10) {
            ((MainActivity) getActivity()).getViewPager().setCurrentItem(MainActivity.PAGE_POSITION_CONTACTS, true);
        }
    }

    public void onPovClicked(Pov pov, int offsetX, int offsetY) {
        EasyTracker.getTracker().sendEvent("Notifications", "Pov Thumb", null, 0L);
        showCard(pov, offsetX, offsetY);
    }

    public boolean isCardShown() {
        return povCard != null && povCard.isShown();
    }

    @Override
    public void onNotificationsLoaded() {
        // The manager may report when no view exists, so a missing list is skipped. The empty view
        // is set again so an empty result shows the play-alone wrapper.
        if (notificationsList != null) {
            notificationsList.onRefreshComplete();
            notificationsList.setEmptyView(playWrapper);
        }
    }

}
