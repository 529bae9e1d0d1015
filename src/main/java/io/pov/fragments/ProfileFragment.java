/*
 * Shows one user's profile: a header with avatars, counts, the last pov and action buttons, above
 * a list of the users they follow, plus an action-bar menu for settings, unfollow, block and
 * unblock. A caller picks the user through setContact, which starts ProfileLoaderTask; when that
 * succeeds its completion step redraws the views, reloads session settings for the user's own
 * profile and starts ContactsLoaderTask for the list. Both tasks write into this fragment's
 * fields, and refreshView redraws everything from those fields and the contact's flags. Ping,
 * request answers, block and unblock change local state before their request and undo it when the
 * callback gets null; follow waits behind a loading button.
 */
package io.pov.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import io.pov.R;
import io.pov.activities.DefaultActivity;
import io.pov.activities.SettingsActivity;
import io.pov.api.API;
import io.pov.api.BlockUserTask;
import io.pov.api.FollowRequestTask;
import io.pov.api.FollowTask;
import io.pov.api.PingTask;
import io.pov.api.SettingsTask;
import io.pov.api.TaskCompleteCallback;
import io.pov.data.Contact;
import io.pov.data.Pov;
import io.pov.ui.ProfileHeader;
import io.pov.ui.ProfileListView;
import io.pov.ui.ProgressButton;
import io.pov.util.MultithreadedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends DefaultFragment {

	private static final String TAG = ProfileFragment.class.getSimpleName();
	
	/**
	 * Latest overscroll distance reported by the list's listener; nothing else in this class
	 * writes it.
	 */
	private int currentOverScroll = 0;
	/**
	 * Latest maximum overscroll reported by the list; starts at 1 until the first report arrives.
	 */
	private int maxOverScroll = 1;
	
	private ProfileHeader 		headerView;
	private ProfileListView		profileView;
	/**
	 * Users this profile follows, filled by ContactsLoaderTask and sorted by name; null until that
	 * task has parsed a reply, so showFriends hands the list view null before then.
	 */
	private ArrayList<Contact>  contactsFollowing;	
	
	private Pov					lastPov;
	
	private Contact 			contact;
	private int					contactId;
	private String 				contactName;
	private String 				contactAvatarUrl;
	private String				contactLargeAvatarUrl;
	/**
	 * Whether the session user has blocked this profile; set from the profile reply and flipped
	 * before block and unblock requests so the menu shows the matching item.
	 */
	public  boolean				blockedHim;
	
	private boolean				hasLastPov = false;

	private boolean 			profileLoaded = false;
	private boolean				lqAvatarLoaded = false;
	private boolean				hqAvatarLoaded = false;
	/**
	 * True while this profile has a pending request to follow the session user; it decides whether
	 * the accept and dismiss bar replaces the ping area.
	 */
	public  boolean				followRequested = false;
	/**
	 * Id of that pending request: 0 before any load and -1 when the reply has no
	 * follow_request_id, so respondToFollowRequest only acts on positive ids.
	 */
	private int					followRequestId = 0;

	private View				pingWrapper;
	private View				followRequestedBar;
	private Button				requestAcceptButton;
	private Button				requestDismissButton;
	private ProgressBar			contactsLoaderBar;
	private Button				loadContacts;
	private ProgressButton		pingButton;
	private ProgressButton		followButton;

	private View 				profileSubLoader;
	private ImageView			avatarLQ;
	private ImageView			avatarHQ;

	// menu
	private Menu 				menu;

	private ProfileLoaderTask 	profileLoaderTask;
	private ContactsLoaderTask  contactsLoaderTask;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached on every resume; setOnClickListener replaces the previous one, so
		// repeated resumes do not stack handlers.
		hookButtonEvents();
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		unhookButtonEvents();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// keep the saved state bundle from being empty
		if (outState.isEmpty()) outState.putBoolean("bug19917:fix", true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Without this the menu callbacks below are never called for this fragment.
		setHasOptionsMenu(true);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;        
		view = inflater.inflate(R.layout.fragment_profile, container, false);
		
		loadView(view);
		
		return view;
	}
	
	/**
	 * Prefers the locally stored copy with the same id, so flags kept by the contacts manager win
	 * over the passed object. Must run after onCreateView, because loadProfile calls refreshView,
	 * which uses views bound in loadView.
	 */
	public void setContact(Contact cnt) {
		contact = getContactsManager().get(cnt.id);
		if (contact == null) {
			contact = cnt;
		}
		
		contactId = contact.id;
		loadProfile();
	}
	
	/**
	 * When the id is unknown locally only contactId changes, so refreshView still shows the
	 * previous contact (or nothing) until ProfileLoaderTask builds a new one.
	 */
	public void setContact(int contactId) {
		Contact cnt = getContactsManager().get(contactId);
		if (cnt != null) {
			setContact(cnt);
		} else {
			this.contactId = contactId;
		}
		loadProfile();
	}
	
	private void loadProfile(){
		// Redraws from whatever contact is present now, so a cached contact shows at once while
		// the sub loader stays visible until the profile arrives.
		refreshView();
		profileLoaderTask = new ProfileLoaderTask(getActivity());
		// The task reads params[0] as the id to request.
		profileLoaderTask.executeParallel(new Integer[] { contactId });
	}
	
	private void loadSettings(){
		// Settings are only fetched for the session user's own profile; for other profiles this
		// does nothing.
		if (contactId == getSessionManager().getUserId()){
			TaskCompleteCallback callback = new TaskCompleteCallback(){
				@Override
				public void onComplete(Object result) {
					if (result != null) {
						try {
							// A reply without a preferences object throws JSONException, which is
							// only printed, leaving the settings as they were.
							getSessionManager().getSettings().fromJson(((JSONObject)result).getJSONObject("preferences"));							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
				}
			};
			(new SettingsTask((DefaultActivity) getActivity())).load(callback);
		}
	}
	
	private void loadContacts(){
		// The button is re-enabled and the bar hidden in ContactsLoaderTask.onPostExecute, which
		// runs whether or not the load worked.
		loadContacts.setEnabled(false);
		contactsLoaderBar.setVisibility(View.VISIBLE);
		contactsLoaderTask = new ContactsLoaderTask(getActivity());
		contactsLoaderTask.executeParallel(new Integer[] { contactId });
	}
	
	private void loadView(View v) {
		profileSubLoader = v.findViewById(R.id.profile_sub_loading);
		avatarLQ = (ImageView) v.findViewById(R.id.profile_avatar_lq);
		avatarHQ = (ImageView) v.findViewById(R.id.profile_avatar_hq);		
		profileView = (ProfileListView) v.findViewById(R.id.contacts_list);
		
		// The buttons and bars below live in the list's header view, not in the fragment layout,
		// so they are looked up there.
		headerView = profileView.getHeaderView();
		pingWrapper = headerView.findViewById(R.id.ping_wrapper);
		followRequestedBar = headerView.findViewById(R.id.profile_follow_requested);
		requestAcceptButton = (Button) headerView.findViewById(R.id.profile_request_accept);
		requestDismissButton = (Button) headerView.findViewById(R.id.profile_request_dismiss);
		contactsLoaderBar = (ProgressBar) headerView.findViewById(R.id.profile_contacts_loader);
		loadContacts = (Button) headerView.findViewById(R.id.profile_contacts_show);		
		pingButton = (ProgressButton) headerView.findViewById(R.id.profile_ping_button);
		followButton = (ProgressButton) headerView.findViewById(R.id.profile_follow_button);
		
		profileView.setOverScrollListener(overScrollListener);		
		
		profileSubLoader.setVisibility(View.VISIBLE);
		
		loadContacts.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				loadContacts();				
			}			
		});
		
		// At this point contact may still be null, in which case only the sub loader is shown.
		refreshView();
	}
	
	/**
	 * Called after every state change; it rebuilds menu, request bar, buttons, avatars, header and
	 * list from the fields. The sub loader is hidden only once profileLoaded is true, so before
	 * the first profile reply it stays visible even for a cached contact.
	 */
	private void refreshView(){
		profileSubLoader.setVisibility(View.VISIBLE);
		if (contact != null){
			setMenuButtons(true);
			toggleFollowRequestedBar();
			setRequestButtonsVisibility();
			loadAvatar();
			headerView.setContact(contact);
			showFriends();	
			if (profileLoaded){
				headerView.setPov(lastPov);				
				profileSubLoader.setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * Each avatar is requested at most once per fragment: the flags are set when the request
	 * starts, not when it ends, so repeated refreshView calls do not start new loads and a failed
	 * load is not retried.
	 */
	private void loadAvatar(){
		if (!hqAvatarLoaded && contact.avatar_large_url != null){
			hqAvatarLoaded = true;
			// loadImage gives a bitmap to the listener instead of a view, which lets the large
			// image be faded in over the small one.
			ImageLoader.getInstance().loadImage(contact.avatar_large_url, new ImageLoadingListener(){
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
					avatarHQ.setImageBitmap(bmp);
					// Fades from fully transparent to opaque over 800 ms.
					AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(800);
					avatarHQ.startAnimation(anim);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
				@Override
				public void onLoadingStarted(String imageUri, View view) {}			
			});
		}	
		if (!lqAvatarLoaded && contact.avatar_url != null){
			// The small avatar is bound straight to its view with no listener.
			ImageLoader.getInstance().displayImage(contact.avatar_url, avatarLQ);
			lqAvatarLoaded = true;
		}
	}
	
	/**
	 * Exactly one of the request bar and the ping area is visible at a time.
	 */
	private void toggleFollowRequestedBar(){
		if (followRequested){
			headerView.toggleFriendRequestBar(true);
			pingWrapper.setVisibility(View.GONE);
		} else {
			headerView.toggleFriendRequestBar(false);
			pingWrapper.setVisibility(View.VISIBLE);
		}
	}

	private void hookButtonEvents(){
		requestAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				respondToFollowRequest(true);
			}
		});
		requestDismissButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				respondToFollowRequest(false);
			}
		});
		pingButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pingContact();
			}
		});
		followButton.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View view) {
				followContact();				
			}		
		});		
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile, menu);
		this.menu = menu;
		// The menu is being built right now, so there is no need to invalidate it; visibility is
		// only applied if the contact is already known.
		setMenuButtons(false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = true;
        switch (item.getItemId()) {
			case R.id.ab_settings:
				showSettings();
				break;
			case R.id.ab_unfollow:
				// The unfollow item is only visible while contact.follow is true, so followContact
				// takes its unfollow path here.
				followContact();
				break;
			case R.id.ab_block_user:
				blockUser();
				break;
			case R.id.ab_unblock_user:
				unblockUser();
				break;
            default:
            	response = super.onOptionsItemSelected(item);
            break;
        }
        return response;
    }
	
	private void unhookButtonEvents(){}
	
	/**
	 * On the own profile only Settings is shown; otherwise Block and Unblock are each other's
	 * opposite and Unfollow follows contact.follow. Nothing happens until both the menu and the
	 * contact exist.
	 */
	private void setMenuButtons(boolean invalidate) {
		Log.v(TAG,"setMenuButtons()");
		if (menu != null && contact != null) {
			if (contact.id == getSessionManager().getUserId()) {
				menu.findItem(R.id.ab_settings).setVisible(true);
				menu.findItem(R.id.ab_block_user).setVisible(false);
				menu.findItem(R.id.ab_unblock_user).setVisible(false);
				menu.findItem(R.id.ab_unfollow).setVisible(false);
			} else {
				menu.findItem(R.id.ab_settings).setVisible(false);
				menu.findItem(R.id.ab_block_user).setVisible(!blockedHim);
				menu.findItem(R.id.ab_unblock_user).setVisible(blockedHim);
				menu.findItem(R.id.ab_unfollow).setVisible(contact.follow);
			}
			// invalidateOptionsMenu exists only from API 11, hence the version check; older
			// versions rebuild the menu when it is next opened.
			if (invalidate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateMenu();	
		}		
	}
	
	private void showFriends(){
		profileView.setContacts(contactsFollowing);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void invalidateMenu(){
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * On the own profile, or with no contact, both buttons are hidden. Otherwise a followed
	 * contact shows the ping button and any other the follow button; for example follow=false with
	 * follow_request_sent=true shows the follow button disabled with the pinged icon.
	 */
	private void setRequestButtonsVisibility(){
		if (contact == null || contact.id == getSessionManager().getUserId()) {
			pingButton.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
		} else {
			ProgressButton shown = (contact.follow) ? pingButton : followButton;
			ProgressButton hidden = (contact.follow) ? followButton : pingButton;
			shown.setVisibility(View.VISIBLE);
			hidden.setVisibility(View.GONE);
			
			// The text colour is reset each time because the pinged state clears the text and sets
			// an icon.
			pingButton.getTitle().setTextColor(getResources().getColorStateList(R.color.button_orange_text));
			if (contact.follow){
				if (contact.pinged){
					pingButton.setText(null);
					pingButton.setIcon(R.drawable.btn_pinged);
					pingButton.setEnabled(false);
				} else {
					pingButton.setText(getResources().getString(R.string.ping));
					pingButton.setBackground(R.drawable.button_profile_ping);
					pingButton.setEnabled(true);
				}
			} else {
				if (contact.follow_request_sent){
					followButton.setText(null);
					followButton.setIcon(R.drawable.btn_pinged);
					followButton.setEnabled(false);					
				} else {					
					followButton.setText(getResources().getString(R.string.add_friend));
					followButton.setBackground(R.drawable.button_profile_ping);
					followButton.setEnabled(true);
				}
			}
		}		
	}
	
	private void respondToFollowRequest(boolean accept){
		// Needs both a pending request and a positive id; with the -1 the profile task stores for
		// a missing id this returns without doing anything.
		if (followRequested && followRequestId > 0){
			TaskCompleteCallback callback = new TaskCompleteCallback(){
				@Override
				public void onComplete(Object res) {
					// A null result means the request failed; the flag is set back and, if the
					// fragment is still attached, the bar is shown again and the view redrawn.
					if (res == null) {
						followRequested = true;
						if (isAdded()) {
							toggleFollowRequestedBar();
							contact.follow = accept;
							refreshView();						
						}
					}				
			    }
			};	
			// The bar is hidden and the local request deleted before the server answers, so the UI
			// reacts at once.
			followRequested = false;			
			toggleFollowRequestedBar();
			
			// remove the pending request locally
			getFriendRequestsManager().deleteRequest(followRequestId);
			FollowRequestTask task = new FollowRequestTask((DefaultActivity)getActivity());
			if (accept){
				task.accept(followRequestId, callback);
			} else {
				task.dismiss(followRequestId, callback);
			}
		}
	}
	
	private void pingContact(){
		if (contact != null) {
			// Marked as pinged locally first so the button turns into the disabled pinged icon
			// straight away.
			getContactsManager().setPinged(contact);
			setRequestButtonsVisibility();
			
			TaskCompleteCallback callback = new TaskCompleteCallback(){
			    public void onComplete(Object res) {
			        JSONObject restResult = (JSONObject) res;
			        if (restResult == null) {
			        	// A null result means the ping failed; the local mark is cleared and, if
			        	// still attached, the ping button becomes usable again.
			        	getContactsManager().clearPinged(contact);
			        	if (isAdded()) setRequestButtonsVisibility();
			        }
			    }
			};
			PingTask task = new PingTask((DefaultActivity)getActivity());
			task.ping(contact, callback);			
		}		
	}
	
	private void followContact(){
		// contact must not be null here, as it is dereferenced before any check.
		EasyTracker.getTracker().sendEvent("Contacts", ((contact.follow) ? "Unfollow" : "Follow"), null, 0L);
		
		TaskCompleteCallback callback = new TaskCompleteCallback(){
		    public void onComplete(Object res) {
		        if (res != null){	
		        	if (contact != null) {
		        		JSONObject restResult = (JSONObject) res;
		        		try {
							// Any of the three keys missing from the reply counts as false.
							if (restResult.has("blocked") && restResult.getBoolean("blocked")){
								// notify that the contact is blocked
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.contacts_blocked_notification), Toast.LENGTH_LONG).show();
							}
							boolean follow = restResult.has("follow") && restResult.getBoolean("follow");
							boolean follow_request_sent = restResult.has("follow_request_sent") && restResult.getBoolean("follow_request_sent");
							
							// update model
							contact.follow = follow;
							contact.follow_request_sent = follow_request_sent;
							
			        		// The updated contact is written back to the contacts manager so other
			        		// screens see the new flags.
			        		getContactsManager().update(contact);
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        		
						if (isAdded()){						
							followButton.setIsLoading(false);
							followButton.setEnabled(true);
							// A full redraw is only needed when now following, since the ping
							// button and header change; the lines below cover the other cases.
							if (contact.follow) refreshView();
							setMenuButtons(true);
							setRequestButtonsVisibility();						
						}	
		        	}
		        } else if (isAdded()) {
		        	// the request failed: the button is usable again, for a retry
		        	followButton.setIsLoading(false);
		        	followButton.setEnabled(true);
		        }
		    }
		};
		// Disabled and shown loading until the callback runs, which prevents a second tap from
		// sending another request meanwhile.
		followButton.setEnabled(false);
		followButton.setIsLoading(true);
		FollowTask task = new FollowTask((DefaultActivity)getActivity());
		// Only a contact that is neither followed nor already asked gets a follow call; a pending
		// request takes the unfollow path as well.
		if (!contact.follow && !contact.follow_request_sent) {
			task.follow(contact, callback);
		} else {
			task.unfollow(contact, callback);
		}
	}	
	
	private void showSettings(){
		if (contact != null && contact.id == getSessionManager().getUserId()){
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			// The cast needs Contact to implement Parcelable, otherwise it throws
			// ClassCastException.
			intent.putExtra("contact", (Parcelable) contact);
			getActivity().startActivity(intent);
		}
	}
	
	private void blockUser(){
		// Runs only on the dialog's positive button; the block is shown in the menu before the
		// server answers.
		DialogInterface.OnClickListener blockClicked = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(getActivity(),"User blocked",Toast.LENGTH_SHORT).show();
				blockedHim = true;
				setMenuButtons(true);
				TaskCompleteCallback callback = new TaskCompleteCallback(){
				    public void onComplete(Object res) {
				        // A null result undoes the block in the menu; a result removes the contact
				        // from the local contacts manager.
				        if (res == null) {
				        	blockedHim = false;
				        	setMenuButtons(true);
				        } else {
				        	// remove from contacts
							getContactsManager().delete(contact);
				        }
				    }
				};
				BlockUserTask task = new BlockUserTask((DefaultActivity) getActivity());
				task.block(contact, callback);
		}};			
		AlertDialog.Builder box = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getResources().getString(R.string.warning)).setMessage(getActivity().getResources().getString(R.string.contacts_block_message))
			.setPositiveButton(getActivity().getResources().getString(R.string.contacts_block), blockClicked)
			.setNeutralButton(getActivity().getResources().getString(R.string.cancel), null);
		box.show();
	}
	
	private void unblockUser(){
		// Unlike blocking there is no confirmation; the toast and menu change come before the
		// server answers.
		Toast.makeText(getActivity(),"User unblocked",Toast.LENGTH_SHORT).show();
		TaskCompleteCallback callback = new TaskCompleteCallback(){
		    public void onComplete(Object res) {
		        if (res == null) {
		        	// On failure the profile counts as blocked again.
		        	blockedHim = true;
		        	setMenuButtons(true);
		        }
		    }
		};
		BlockUserTask task = new BlockUserTask((DefaultActivity) getActivity());
		task.unblock(contact, callback);
		blockedHim = false;
		setMenuButtons(true);
	}
    
    /**
     * Loads the list of users this profile follows, sorts it by name and stores it in
     * contactsFollowing; the outer contact must already be set, which holds when this runs after a
     * successful profile load.
     */
    public class ContactsLoaderTask extends MultithreadedAsyncTask<Integer, Integer, Boolean> {
		private Context  context;
		
	    public ContactsLoaderTask(Context ctx) {
	        this.context = ctx;
	    }
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(Integer... params) {
        	JSONObject data = null;
        	// Start time; after a successful reply it becomes the elapsed time, e.g. a start at
        	// 1000 ms and reply at 1350 ms reports 350 ms.
        	long loadTime = System.currentTimeMillis();
		        
        	try {
				// Any exception from the API call is logged and leaves data null, which returns
				// false below.
				data = API.userProfileContacts(this.context, params[0], getSessionManager().getPovioAccessToken());				
			} catch (Exception e) {
				Log.e(TAG, "Error loading profile contacts ", e);
			}
        	
			// A cancelled task neither reports timing nor touches the fields.
			if (data != null && !this.isCancelled()) {
				loadTime = System.currentTimeMillis() - loadTime;
				EasyTracker.getTracker().trackTiming("Profile", loadTime, "Load", null);
			    
			    try {
			    	contactsFollowing = loadContacts(data.getJSONArray("friends"));
			    	Collections.sort(contactsFollowing, new Contact.ContactsNameComparer());
			    	// The count is taken from the parsed list, replacing whatever value the
			    	// profile reply gave, and the contact is stored again with it.
			    	contact.following_count = contactsFollowing.size();
			    	getContactsManager().add(contact);
			    	
				} catch(Exception e) {
					Log.e(TAG, "Error parsing profile", e);
					return false;
			    }
				return true;
			} else {				
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... unused) {}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.v(TAG,"displaying contacts");
	        if (isAdded()){
				contactsLoaderBar.setVisibility(View.GONE);
				loadContacts.setEnabled(true);
				showFriends();
	        }
		}
		
		/**
		 * Every entry needs id, name, avatar_url, avatar_large_url and follow, or JSONException
		 * aborts the whole list; is_private and follow_request_sent default to false, and the
		 * pinged, featured and common flags are always false here.
		 */
		private ArrayList<Contact> loadContacts(JSONArray data) throws JSONException{
	    	JSONObject o;
	    	ArrayList<Contact> contacts = new ArrayList<Contact>();
	    	
	    	for (int i =  0; i < data.length(); i++) {
		    	o = data.getJSONObject(i);
				Contact c = new Contact(
			    	o.getInt("id"),
			    	o.getString("name"),
			    	o.getString("avatar_url"),				    				    	 
			    	o.getString("avatar_large_url"),
			    	false,
			    	o.getBoolean("follow"),
			    	false,
			    	false,
			    	o.has("is_private") && o.getBoolean("is_private"),
			    	o.has("follow_request_sent") && o.getBoolean("follow_request_sent")
				);
				contacts.add(c);	
	    	}		
			return contacts;
		}
	}
    
    /**
     * Loads the profile for the id in params[0], fills the fragment's contact, request and
     * last-pov fields, and stores the contact in the contacts manager.
     */
    public class ProfileLoaderTask extends MultithreadedAsyncTask<Integer, Integer, Boolean> {
		private Context  context;
		
	    public ProfileLoaderTask(Context ctx) {
	        this.context = ctx;
	    }
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(Integer... params) {
        	JSONObject data = null;
        	long loadTime = System.currentTimeMillis();
		        
        	try {
				data = API.userProfile(this.context, params[0], getSessionManager().getPovioAccessToken());				
			} catch (Exception e) {
				Log.e(TAG, "Error loading profile ", e);
			}
        	
			if (data != null && !this.isCancelled()) {
				loadTime = System.currentTimeMillis() - loadTime;
				EasyTracker.getTracker().trackTiming("Profile", loadTime, "Load", null);
			    
			    try {
						// Missing id, name, avatars, follow or counts throws JSONException, caught
						// below so the task returns false.
						contactId = data.getInt("id");
						contactName = data.getString("name");
						contactAvatarUrl = data.getString("avatar_url");
						contactLargeAvatarUrl = data.getString("avatar_large_url");
						blockedHim = (data.has("blocked") && data.getBoolean("blocked"));

				    	boolean follow = data.getBoolean("follow");
				    	boolean privat = (data.has("private") && data.getBoolean("private"));
				    	boolean follow_request_sent = (data.has("follow_request_sent") && data.getBoolean("follow_request_sent"));			    	
				    	followRequested = (data.has("follow_requested") && data.getBoolean("follow_requested"));
				    	// -1 marks a missing request id, which respondToFollowRequest treats as no
				    	// request.
				    	followRequestId = (data.has("follow_request_id")) ? data.getInt("follow_request_id") : -1;
					    
					    // last_pov_url alone decides whether a last pov exists; once present, the
					    // id, location, timestamp and liked keys are required too.
					    hasLastPov = data.has("last_pov_url");
					    if (hasLastPov){
							int id = data.getInt("last_pov_id");
							lastPov = new Pov(
								id,
								contactId,
								data.getString("last_pov_url"),
								data.getString("last_pov_location"),
								data.getInt("last_pov_timestamp"),
								getPovManager().hasPingedBack(id),
								data.getBoolean("last_pov_liked")
							);
							lastPov.author_name = contactName;
							lastPov.author_avatar_url = contactAvatarUrl;
					    }
					    
						// keep locally stored flags when the contact is already known
						Contact c;
						int contactFollowers = data.getInt("followers_count");
						int contactFollowing = data.getInt("following_count");						
						c = getContactsManager().get(contactId);						
						if (c == null){
							contact = new Contact(
								contactId,
								contactName,
								contactAvatarUrl,
								contactLargeAvatarUrl,
								false,
								follow,
								false,
								false,
								privat,
								follow_request_sent
							);
						} else {
							contact = new Contact(
								contactId,
								contactName,
								contactAvatarUrl,
								contactLargeAvatarUrl,
								c.pinged,
								follow,
								c.featured,
								c.common,
								privat,
								follow_request_sent
							);							
						}
						contact.followers_count = contactFollowers;
						contact.following_count = contactFollowing;
						getContactsManager().add(contact);
					
				} catch(Exception e) {
					Log.e(TAG, "Error parsing profile", e);
					return false;
			    }
				return true;
			} else {				
				return false;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... unused) {}

		@Override
		protected void onPostExecute(Boolean success) {
			Log.v(TAG,"displaying profile");
	        // Set even when the load failed, so later refreshView calls hide the sub loader.
	        profileLoaded = true;
	        
	        // Settings and the follow list are only loaded after a successful profile load and
	        // while the fragment is attached.
	        if (isAdded() && success){
				refreshView();
				
				loadSettings();
				loadContacts();
	        }
		}		
	}

    private ProfileListView.OverScrollListener overScrollListener = new ProfileListView.OverScrollListener(){
		@Override
		public void onOverScroll(int maxDist, int currentDist){
			Log.v(TAG,"overScroll: "+currentDist);
			// negative values are reported as a large overscroll
			if (currentDist < 0) currentDist = 1000;
			// For example, currentDist -5 is stored as 1000.
			currentOverScroll = currentDist;
			maxOverScroll = maxDist;
		}    	
    };    
    
}
