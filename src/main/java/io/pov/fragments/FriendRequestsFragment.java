/*
 * Lists pending friend requests from a cursor loaded through the activity's support LoaderManager.
 * onCreateView builds the adapter with no cursor and starts the loader, and
 * RequestsLoaderCallbacks swaps each finished cursor in. The content observer registered in
 * onActivityCreated restarts the loader whenever the friend requests URI changes, so a new query
 * runs.
 */
package io.pov.fragments;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.pov.R;
import io.pov.data.ContentProvider;
import io.pov.ui.FriendRequestsList;

public class FriendRequestsFragment extends DefaultFragment {
	
	/**
	 * Loader id within the activity's LoaderManager, shared by initLoader and restartLoader.
	 */
	private static int REQUESTS_LOADER = 0;
	
	private FriendRequestsList friendRequestsList;
	private FriendRequestsList.Adapter requestsAdapter;
	
	private LoaderManager.LoaderCallbacks<Cursor> requestsLoader = new RequestsLoaderCallbacks();
	private ContentObserver friendRequestsObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState.isEmpty()) {
			outState.putBoolean("bug19917:fix", true); // Add something to the empty bundle to prevent the mysterious crash
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		friendRequestsObserver = new FriendRequestsContentObserver(new Handler());
		getActivity().getContentResolver().registerContentObserver(ContentProvider.FRIEND_REQUESTS_URI, true, friendRequestsObserver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getContentResolver().unregisterContentObserver(friendRequestsObserver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friend_requests, container, false);
		
		friendRequestsList = (FriendRequestsList) view.findViewById(R.id.friend_requests_list);
		// The adapter starts with no cursor; onLoadFinished supplies one.
		requestsAdapter = new FriendRequestsList.Adapter(getActivity(), null, true);
		friendRequestsList.setAdapter(requestsAdapter);
		
		// The activity's manager keeps the loader across view recreation, so initLoader reuses it
		// and delivers its last cursor.
		getActivity().getSupportLoaderManager().initLoader(REQUESTS_LOADER, null, requestsLoader);

		return view;
	}
	
	private class RequestsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        public RequestsLoaderCallbacks() {
        }

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new io.pov.ui.FriendRequestsList.Adapter.CursorLoader(getActivity(), getFriendRequestsManager());
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// swapCursor does not close the old cursor; the loader manages the cursors it returns.
			requestsAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Detaches the cursor so the adapter stops reading one the loader is about to close.
			requestsAdapter.swapCursor(null);
		}
	}
	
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

			// The observer can fire after detach, when getActivity would be null, so it restarts
			// only while added.
			if (isAdded()) {
				getActivity().getSupportLoaderManager().restartLoader(REQUESTS_LOADER, null, requestsLoader);
			}
		}
	}
}
