/*
 * Shows the user's contacts as a list of grouped sections, plus a search mode that shows results
 * from a remote contact search. Each group has its own ContactsAdapter, fed by a loader that pulls
 * a cursor from the shared ContactsManager. setGroupsMergeAdapter and setSearchMergeAdapter
 * rebuild the ListView's merged adapter to switch between the two views. Query text is debounced
 * through a daemon Timer before a SearchContactsTask runs. Its MatrixCursor result is stored in a
 * field, and the search loader reads that field.
 */
package io.pov.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.actionbarsherlock.widget.SearchView;
import com.commonsware.cwac.merge.MergeAdapter;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import io.pov.R;
import io.pov.activities.FriendsActivity;
import io.pov.activities.MainActivity;
import io.pov.api.SearchContactsTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Contact;
import io.pov.data.ContactsManager;
import io.pov.data.ContentProvider;
import io.pov.ui.ContactsAdapter;
import io.pov.ui.ContactsListView;
import io.pov.ui.ContactsProfileView;
import io.pov.ui.PingButton;
import io.pov.util.SimpleCursorLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Contacts fragment
 * 
 * Shows the list of contacts
 */
public class ContactsFragment extends DefaultFragment implements ContactsManager.OnContactsLoadedListener,
		SearchView.OnQueryTextListener {

	private static final String TAG = ContactsFragment.class.getSimpleName();
	
	/**
	 * Never read anywhere in this class.
	 */
	private static boolean hidePingedContacts = false;
	
	/**
	 * Bit flags for restartGroupLoaders, one per group, each a distinct power of two. Example:
	 * LOADER_BEST_FRIENDS | LOADER_RECENT = 2 | 32 = 34, which restarts only loaders 91 and 97.
	 */
	private static final int LOADER_FRIENDS = 1;
	private static final int LOADER_BEST_FRIENDS = 2;
	private static final int LOADER_FACEBOOK_FRIENDS = 4;
	private static final int LOADER_FEATURED = 8;
	private static final int LOADER_POPULAR = 16;
	private static final int LOADER_RECENT = 32;		
	
	/**
	 * Minimum query length that triggers a remote search. Both onQueryTextChange and the timer
	 * task compare against it, so "ab" ends search mode and "abc" searches.
	 */
	private static final int SEARCH_LENGTH_THRESHOLD = 3;
	/**
	 * Debounce delay before the search request runs. Each keystroke cancels the previously
	 * scheduled task, so only the last query within 500 ms is sent.
	 */
	private static final int SEARCH_DELAY = 500; //ms
	
	// Search states
	private boolean inSearchMode = false;
	/**
	 * Records whether the last groups rebuild included the best-friends section.
	 * contactBestChangedListener compares it with current data to decide between a full rebuild
	 * and a reload.
	 */
	private boolean bestsShown = true;
	
	private View listWrapper;
	private View errorWrapper;
	private ProgressBar progressBar;
	private View headerTitle;
	private ContactsListView listView;
	private MergeAdapter searchMergeAdapter;
	private MergeAdapter groupsMergeAdapter;
	private ContactsAdapter searchAdapter;
	private ContactsAdapter friendsAdapter;
	private ContactsAdapter bestFriendsAdapter;	
	private ContactsAdapter recentAdapter;	
	private ContactsAdapter popularAdapter;	
	private ContactsAdapter facebookFriendsAdapter;	
	private ContactsAdapter featuredAdapter;
	
	/**
	 * Latest search result, written by searchCallback and returned by the search loader's
	 * loadInBackground. Until the first search completes it is null.
	 */
	private MatrixCursor searchCursor;
	
	private SearchView searchView;
	private ImageButton addContactButton;
	
	private TimerTask searchTimerTask;
	/**
	 * Created as a daemon timer so its thread does not keep the process alive. It is cancelled in
	 * onDestroy, which also drops any pending search.
	 */
	private final Timer searchTimer = new Timer(true);
	private SearchContactsTask searchTask;
	private ContentObserver friendRequestsObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	
		// Every group adapter gets the same ping and best-changed listeners, so an action in any
		// section refreshes all sections. The search adapter gets neither.
		friendsAdapter = new ContactsAdapter(getSherlockActivity());
		bestFriendsAdapter = new ContactsAdapter(getSherlockActivity());
		popularAdapter = new ContactsAdapter(getSherlockActivity());
		recentAdapter = new ContactsAdapter(getSherlockActivity());
		facebookFriendsAdapter = new ContactsAdapter(getSherlockActivity());
		featuredAdapter = new ContactsAdapter(getSherlockActivity());
		
		friendsAdapter.setOnContactPingedListener(contactPingedListener);
		bestFriendsAdapter.setOnContactPingedListener(contactPingedListener);
		popularAdapter.setOnContactPingedListener(contactPingedListener);
		recentAdapter.setOnContactPingedListener(contactPingedListener);
		facebookFriendsAdapter.setOnContactPingedListener(contactPingedListener);
		featuredAdapter.setOnContactPingedListener(contactPingedListener);
		
		friendsAdapter.setOnBestChangedListener(contactBestChangedListener);
		bestFriendsAdapter.setOnBestChangedListener(contactBestChangedListener);
		popularAdapter.setOnBestChangedListener(contactBestChangedListener);
		recentAdapter.setOnBestChangedListener(contactBestChangedListener);
		facebookFriendsAdapter.setOnBestChangedListener(contactBestChangedListener);
		featuredAdapter.setOnBestChangedListener(contactBestChangedListener);		
		
		searchAdapter = new ContactsAdapter(getSherlockActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed and cleared in onPause, so contact-load callbacks never
		// arrive while the fragment is paused.
		getContactsManager().setOnContactsLoaded(this);
		refreshAddButton();
		// The isAdded check keeps getLoaderManager from being used while the fragment is detached.
		if(isAdded()) restartGroupLoaders();
	}

	@Override
	public void onPause() {
		super.onPause();
		getContactsManager().setOnContactsLoaded(null);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard the search view may have opened, using the window token of any
        // attached view in this layout.
        imm.hideSoftInputFromWindow(listWrapper.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN); 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keep the saved state from being empty
        if (outState.isEmpty()) {
            // Makes sure the saved state bundle always holds at least one entry.
            outState.putBoolean("bug19917:fix", true);
        }
    }	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		friendRequestsObserver = new FriendRequestsContentObserver(new Handler());
		// Observes the friend-requests URI and its descendants. The registration is paired with
		// the unregistration in onDestroyView.
		getActivity().getContentResolver().registerContentObserver(
				ContentProvider.FRIEND_REQUESTS_URI,
				true,
				friendRequestsObserver);
		
		// Runs after onViewCreated has already called initLoaders, so each group loader is
		// restarted to reload current data.
		restartGroupLoaders();
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getContentResolver().unregisterContentObserver(friendRequestsObserver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		searchTimer.cancel();
	}
	
	@Override
	public void setMenuVisibility(boolean isVisibleToUser) {
		super.setMenuVisibility(isVisibleToUser);
		if(isVisibleToUser) {
			EasyTracker.getTracker().trackView("Contacts");
			refreshAddButton();
			if(isAdded()) restartGroupLoaders();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_contacts, container, false);

		listWrapper = view.findViewById(R.id.contacts_wrapper);
		errorWrapper = view.findViewById(R.id.error_wrapper);
		progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		searchView = (SearchView)view.findViewById(R.id.contacts_search);
		addContactButton = (ImageButton)view.findViewById(R.id.contacts_add_friends);
		headerTitle = view.findViewById(R.id.contacts_header_title);
		listView = (ContactsListView)view.findViewById(R.id.contacts_list);
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		
		headerTitle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				((MainActivity)ContactsFragment.this.getActivity()).getViewPager().setCurrentItem(MainActivity.PAGE_POSITION_FEED, true);
			}
		});
		
		// Each merge adapter is built anew whenever its list is set, so headers and adapters are
		// added once; the search results adapter itself is created once and reused.
		setSearchMergeAdapter();
		// inSearchMode is still false here, so the groups adapter replaces the search adapter that
		// was just set on the list.
		setGroupsMergeAdapter();
		
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint("Find People");

		// Tapping the error view shows the progress bar and refetches contacts. When loading
		// finishes, onContactsLoadComplete rebuilds the sections.
		errorWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressBar();
				getContactsManager().fetchContacts();
			}			
		});
		
		addContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ContactsFragment.this.startActivity(new Intent(ContactsFragment.this.getActivity(), FriendsActivity.class));				
			}
		});
		
		// Show loading screen
		showProgressBar();
		
		return view;
	}
	
	@Override
	public void onContactsLoadComplete(Object sender) {
		// Called by ContactsManager once contacts are fetched. Groups may have appeared or
		// vanished, so the section layout is rebuilt before the loaders reload the data.
		Log.v(TAG, "Contacts loaded (" + sender.getClass().getCanonicalName() + ")... refreshing list");
		setGroupsMergeAdapter();
		restartGroupLoaders();
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// initLoader reuses an existing loader with the same id if there is one, and only
		// otherwise creates it through the callbacks.
		initLoaders();
	}
	
	/**
	 * Show the contact list. Hide the progress and error views.
	 */
	private void showList() {
		// The visibility guard makes the repeated calls from every loader's onLoadFinished cheap
		// after the first one.
		if(listWrapper.getVisibility() != View.VISIBLE) {
			Log.v(TAG, "showList");
			listWrapper.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			errorWrapper.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Show a progress bar. Hide the list and error views.
	 */
	private void showProgressBar() {		
		if(progressBar.getVisibility() != View.VISIBLE) {
			Log.v(TAG, "showProgressBar");
			listWrapper.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			errorWrapper.setVisibility(View.GONE);
		}
	}
	
	private void restartGroupLoaders() {
		// ~0 has every bit set, so all six group loaders are restarted.
		restartGroupLoaders(~0);
	}
	
	/**
	 * Restart the loaders of the groups selected by the bit mask.
	 */
	private void restartGroupLoaders(final int loader) {
		// Loader ids 90 to 97 are fixed per group and must match those used in initLoaders. Id 95
		// is reserved for search.
		if((loader & LOADER_FRIENDS) == LOADER_FRIENDS)
			getLoaderManager().restartLoader(90, null, friendsLoaderCallbacks);
		if((loader & LOADER_BEST_FRIENDS) == LOADER_BEST_FRIENDS)
			getLoaderManager().restartLoader(91, null, bestLoaderCallbacks);
		if((loader & LOADER_FACEBOOK_FRIENDS) == LOADER_FACEBOOK_FRIENDS)
			getLoaderManager().restartLoader(92, null, facebookLoaderCallbacks);
		if((loader & LOADER_FEATURED) == LOADER_FEATURED)
			getLoaderManager().restartLoader(93, null, featuredLoaderCallbacks);
		if((loader & LOADER_POPULAR) == LOADER_POPULAR)
			getLoaderManager().restartLoader(96, null, popularLoaderCallbacks);
		if((loader & LOADER_RECENT) == LOADER_RECENT)
			getLoaderManager().restartLoader(97, null, recentLoaderCallbacks);
	}
	
	/**
	 * Pass search results to the loader to be processed before being passed to the adapter.
	 */
	private void restartSearchLoader() {
		// Restarting makes the loader read searchCursor again. It is called both on each keystroke
		// and when results arrive.
		getLoaderManager().restartLoader(95, null, searchLoaderCallbacks);
	}
	
	private void initLoaders() {
		getLoaderManager().initLoader(90, null, friendsLoaderCallbacks);
		getLoaderManager().initLoader(91, null, bestLoaderCallbacks);
		getLoaderManager().initLoader(92, null, facebookLoaderCallbacks);
		getLoaderManager().initLoader(93, null, featuredLoaderCallbacks);
		getLoaderManager().initLoader(95, null, searchLoaderCallbacks);		
		getLoaderManager().initLoader(96, null, popularLoaderCallbacks);	
		getLoaderManager().initLoader(97, null, recentLoaderCallbacks);	
	}	
	

	/**
	 * Start a delayed search for the query
	 */
	private void startSearch(final String query) {
		Log.v(TAG, "startSearch: " + query);
		
		// Switch to search UI
		if(!inSearchMode) {
			setSearchMergeAdapter();
			inSearchMode = true;
		}

		// Shows whatever searchCursor currently holds (previous results, or null) right away,
		// before the new request finishes.
		restartSearchLoader();
		
		if(searchTimerTask != null) {
			searchTimerTask.cancel();
		}
		
		searchTimerTask = new TimerTask() {
			@Override
			public void run() {				
				// Runs on the timer thread. Any request still in flight is cancelled so an older
				// query's results cannot arrive after a newer request has been sent.
				if(searchTask != null) {
					searchTask.cancel();
					searchTask = null;
				}
				if(query.length() >= SEARCH_LENGTH_THRESHOLD) {
					searchTask = new SearchContactsTask(getActivity(), getSessionManager());
					searchTask.load(searchCallback, query);
				} else {
					// Query too short: leave search mode
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearSearch();
						}				
					});
				}
			}		
		};		
		// Example: typing "abc" then "abcd" 100 ms apart cancels the first task, and only "abcd"
		// is searched, about 600 ms after typing began.
		searchTimer.schedule(searchTimerTask, SEARCH_DELAY);
	}
	
	/**
	 * End search mode
	 */
	private void clearSearch() {
		// Only rebuilds the groups layout when leaving search mode, so repeated short queries do
		// nothing.
		if(inSearchMode) {
			inSearchMode = false;
			setGroupsMergeAdapter();
		}
	}
	
	/**
	 * Sets the adapter for the search merge adapter
	 * Sets the merged adapter onto the ListView
	 */
	private void setSearchMergeAdapter() {
		// A new MergeAdapter is created on every call, and the ListView appends a header and the
		// single search adapter to it.
		searchMergeAdapter = new MergeAdapter();
		listView.setMergeAdapter(searchMergeAdapter);
		listView.addGroup(getActivity().getString(R.string.contacts_search_hint));
		listView.addAdapter(searchAdapter);
		listView.finalizeAdapter();		
	}
	
	/**
	 * Sets the adapter for the group list merge adapter
	 * Sets the merged adapter onto the ListView
	 */
	private void setGroupsMergeAdapter() {
		// Skipped during search mode so group changes cannot replace the search results on screen.
		// clearSearch calls it again after the flag is cleared.
		if(!inSearchMode) {
			groupsMergeAdapter = new MergeAdapter();
			
			listView.setMergeAdapter(groupsMergeAdapter);
			ContactsManager cm = getContactsManager();
			
			// Sections are added only when the manager reports data, in this fixed order: best,
			// popular, recent, friends, then common or featured.
			if(cm.hasBestFriends()) {
				listView.addGroup(getActivity().getString(R.string.contacts_best_friends));
				listView.addAdapter(bestFriendsAdapter);
				bestsShown = true;
			}
			else
				bestsShown = false;
			
			// Each section is added only when the manager has data for it, so a group with no
			// contacts gets no header.
			if(cm.hasPopularFriends())
			{
				listView.addGroup(getActivity().getString(R.string.contacts_popular));
				listView.addAdapter(popularAdapter);
			}
			
			if(cm.hasRecentlyAddedFriends())
			{
				listView.addGroup(getActivity().getString(R.string.contacts_recently_friended));
				listView.addAdapter(recentAdapter);				
			}

			if(cm.hasFriends())
			{
				listView.addGroup(getActivity().getString(R.string.contacts_friends));
				listView.addAdapter(friendsAdapter);
			}

			// Common (Facebook) friends take precedence. The featured section is shown only when
			// there are no Facebook friends.
			if(cm.hasFacebookFriends())
			{
				listView.addGroup(getActivity().getString(R.string.contacts_common));
				listView.addAdapter(facebookFriendsAdapter);
			}
			else if(cm.hasFeaturedContacts())
			{
				listView.addGroup(getActivity().getString(R.string.contacts_featured));
				listView.addAdapter(featuredAdapter);				
			}
			
			listView.finalizeAdapter();

			groupsMergeAdapter.notifyDataSetChanged();
		}
	}
	
	private void refreshAddButton() {
		// Can run from setMenuVisibility before the view exists or after detach, hence the null
		// checks.
		if(getActivity() != null && addContactButton != null) {		
			// Any unread friend request switches the invite button to its highlighted image.
			if(getFriendRequestsManager().getUnreadCount() > 0)
	    		addContactButton.setImageResource(R.drawable.button_invite_on);
	    	else
	    		addContactButton.setImageResource(R.drawable.button_invite);
	    }		
	}
	
	/**
	 * Callback to accept the results from the search task
	 */
	private TaskCompleteCallback searchCallback = new TaskCompleteCallback() {			
		@Override
		public void onComplete(Object result) {
			// Results can arrive after the fragment is detached. In that case they are dropped
			// rather than touching the loader manager.
			if(ContactsFragment.this.isAdded()) {
				searchCursor = (MatrixCursor)result;
				restartSearchLoader();
			}
		}		
	};
	
	/**
	 * Loader Callbacks for the search loader
	 */
	private LoaderManager.LoaderCallbacks<Cursor> searchLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new SimpleCursorLoader(ContactsFragment.this.getSherlockActivity()) {
				@Override
				public Cursor loadInBackground() {
					// Returns the shared field rather than querying anything, so the loader only
					// republishes the latest search result.
					return searchCursor;
				}
			};	
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			searchAdapter.swapCursor(data);
			showList();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Only the search loader releases its adapter's cursor on reset. The group loaders
			// leave theirs in place.
			searchAdapter.swapCursor(null);
		}	
	};	
	
    /**
     * CursorLoader callback for loading friend list
     */
    private LoaderManager.LoaderCallbacks<Cursor> friendsLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {        	
        	return new SimpleCursorLoader(ContactsFragment.this.getSherlockActivity()) {
    			@Override
    			public Cursor loadInBackground() {
    				// Each group loader works the same way. It asks ContactsManager for that
    				// group's cursor on a background thread, then swaps the cursor into the
    				// matching adapter and reveals the list.
    				return getContactsManager().getFriendsCursor();
    			}
    		};
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	friendsAdapter.swapCursor(data);
        	showList();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {        
        }
    };
    
    /**
     * CursorLoader callback for loading best friend list
     */
    private LoaderManager.LoaderCallbacks<Cursor> bestLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {        	
        	return new SimpleCursorLoader(ContactsFragment.this.getSherlockActivity()) {
    			@Override
    			public Cursor loadInBackground() {
    				return getContactsManager().getBestFriendsCursor();
    			}
    		};
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	bestFriendsAdapter.swapCursor(data);
        	showList();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {        
        }
    };     
    
    /**
     * CursorLoader callback for loading facebook friend list
     */
    private LoaderManager.LoaderCallbacks<Cursor> facebookLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {        	
        	return new SimpleCursorLoader(ContactsFragment.this.getSherlockActivity()) {
    			@Override
    			public Cursor loadInBackground() {
    				return getContactsManager().getFacebookFriendsCursor();
    			}
    		};
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	facebookFriendsAdapter.swapCursor(data);
        	showList();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };    

    
    /**
     * CursorLoader callback for loading featured list
     */
    private LoaderManager.LoaderCallbacks<Cursor> featuredLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {        	
        	return new SimpleCursorLoader(ContactsFragment.this.getSherlockActivity()) {
    			@Override
    			public Cursor loadInBackground() {
    				return getContactsManager().getFeaturedContactsCursor();
    			}
    		};
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	featuredAdapter.swapCursor(data);
        	showList();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {        
        }
    };    
    
    /**
     * CursorLoader callback for loading popular friends list
     */
    private LoaderManager.LoaderCallbacks<Cursor> popularLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {        	
        	return new SimpleCursorLoader(ContactsFragment.this.getSherlockActivity()) {
    			@Override
    			public Cursor loadInBackground() {
    				return getContactsManager().getPopularFriendsCursor();
    			}
    		};
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	popularAdapter.swapCursor(data);
        	showList();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {        
        }
    };
    
    /**
     * CursorLoader callback for loading recently added friends list
     */
    private LoaderManager.LoaderCallbacks<Cursor> recentLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {        	
        	return new SimpleCursorLoader(ContactsFragment.this.getSherlockActivity()) {
    			@Override
    			public Cursor loadInBackground() {
    				return getContactsManager().getRecentlyAddedFriendsCursor();
    			}
    		};
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        	recentAdapter.swapCursor(data);
        	showList();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {        
        }
    };
    
    /**
     * A ping from any section restarts every group loader, since the pinged contact may appear in
     * several groups.
     */
    private PingButton.OnContactPingedListener contactPingedListener = new PingButton.OnContactPingedListener() {
		
		@Override
		public void onContactPinged() {
			if(isAdded())
				restartGroupLoaders();
		}
	};
	
	/**
	 * When a contact's best-friend state changes, only the data is reloaded if the best section's
	 * presence is unchanged. Example: removing the last best friend makes hasBests false while
	 * bestsShown is true, so the sections are rebuilt and that header disappears.
	 */
	private ContactsProfileView.OnBestChangedListener contactBestChangedListener = new ContactsProfileView.OnBestChangedListener() {
		
		@Override
		public void onChanged(Contact c) {
			if(isAdded()) {
				boolean hasBests = getContactsManager().hasBestFriends();
				if(bestsShown == hasBests)
					restartGroupLoaders();
				else { // Group has been added/removed
					setGroupsMergeAdapter();					
				}
			}
		}
	};
    
    /**
     * Also receives changes the app makes to the friend-requests URI itself, because
     * deliverSelfNotifications returns true. onChange only calls the superclass.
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
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
        }
    };

    
	@Override
	public boolean onQueryTextSubmit(String query) {
		startSearch(query);
		// Returning false leaves the SearchView's default submit handling in place.
		return false;
	}


	@Override
	public boolean onQueryTextChange(final String query) {
		// A null or short query leaves search mode, and a longer one starts a debounced search.
		// Both return false so the SearchView keeps its default behaviour.
		if(query == null || query.length() < SEARCH_LENGTH_THRESHOLD)
			clearSearch();
		else
			startSearch(query);
		return false;
	}	

}
