/*
 * Base fragment that gives subclasses access to the managers held by the hosting activity. Each
 * getter fetches its manager from the activity once and caches it in a field. This works only when
 * the activity is a DefaultActivity. Otherwise the getter returns null and tries again on the next
 * call.
 */
package io.pov.fragments;

import com.actionbarsherlock.app.SherlockFragment;

import io.pov.activities.DefaultActivity;
import io.pov.data.ContactsManager;
import io.pov.data.FriendRequestsManager;
import io.pov.data.NotificationsManager;
import io.pov.data.PovManager;
import io.pov.data.SessionManager;

/**
 * DefaultFragment 
 * 
 * Enables easy access to common utility Managers
 */
public class DefaultFragment extends SherlockFragment {
	
	// Managers
	private ContactsManager contactsManager;
	private PovManager povManager;
	private NotificationsManager notificationsManager;
	private FriendRequestsManager friendRequestsManager;
	private SessionManager sessionManager;
	
	protected PovManager getPovManager() {
		// The lookup is retried while the field is null. A fragment that is not yet attached, or
		// that is hosted elsewhere, gets null until it is attached to a DefaultActivity.
		if(povManager == null) {
			if(getActivity() instanceof DefaultActivity)
				povManager = ((DefaultActivity)getActivity()).getPovManager();
		}
		return povManager;
	}
	
	protected NotificationsManager getNotificationsManager() {
		if(notificationsManager == null) {
			if(getActivity() instanceof DefaultActivity)
				notificationsManager = ((DefaultActivity)getActivity()).getNotificationsManager();
		}
		return notificationsManager;
	}
	
	protected FriendRequestsManager getFriendRequestsManager() {
		if(friendRequestsManager == null) {
			if(getActivity() instanceof DefaultActivity)
				friendRequestsManager = ((DefaultActivity)getActivity()).getFriendRequestsManager();
		}
		return friendRequestsManager;
	}	
	
	protected ContactsManager getContactsManager() {
		if(contactsManager == null) {
			if(getActivity() instanceof DefaultActivity)
				contactsManager = ((DefaultActivity)getActivity()).getContactsManager();
		}
		return contactsManager;
	}
	
	protected SessionManager getSessionManager() {
		if(sessionManager == null) {
			if(getActivity() instanceof DefaultActivity)
				sessionManager = ((DefaultActivity)getActivity()).getSessionManager();
		}
		return sessionManager;
	}
}
