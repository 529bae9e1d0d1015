/*
 * Keeps the local contacts table behind ContentProvider.CONTACTS_URI in step with the server and
 * answers queries against it. Two background tasks call API with the SessionManager's user id and
 * access token: one rebuilds contact rows and their category flags, the other refreshes which
 * users have the pov_request_sent column set. Both tasks end by calling onContactsLoaded, which
 * forwards to the single registered listener, so a caller sets the listener before fetching.
 * Category helpers count or list rows whose flag column equals 1, and a separate query reads the
 * device phonebook.
 */
package io.pov.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.google.gson.Gson;

import io.pov.api.API;
import io.pov.util.MultithreadedAsyncTask;
import io.pov.util.NetworkStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsManager {

	private static final String TAG = ContactsManager.class.getSimpleName();
	
	private Context context;
	private SessionManager sessionManager;
	private ContentResolver contentResolver;
	private OnContactsLoadedListener onContactsLoadedListener;
	
	public ContactsManager(Context ctx) {
		this.context = ctx;
		// The session is built on the application context; both tasks read the user id and access
		// token from it.
		this.sessionManager = new SessionManager(this.context.getApplicationContext());
		this.contentResolver = this.context.getContentResolver();
	}
	
	public void add(Contact contact) {
		this.contentResolver.insert(ContentProvider.CONTACTS_URI, contact.toContentValues());
	}
	
	/**
	 * Returns the stored row with this id, or null when none matches; the cursor is closed on both
	 * paths.
	 */
	public Contact get(int userId) {
		Contact contact = null;
		
		Cursor c = this.contentResolver.query(
				ContentProvider.CONTACTS_URI,
				ContentProvider.CONTACTS_COLUMNS,
				"_id = ?",
				new String[]{String.valueOf(userId)},
				null
			);
		
		if(c != null && c.moveToFirst()) {
			contact = new Contact(c);
			c.close();
		}
		else if(c != null) {
			c.close();
		}
		
		return contact;
	}
	
	public void update(Contact contact) {
		this.contentResolver.update(ContentProvider.CONTACTS_URI,
				contact.toContentValues(),
				"_id = ?",
				new String[]{String.valueOf(contact.id)}
			);	
	}
	
	/**
	 * Upserts each contact, updating an existing id and inserting a new one, at the cost of one
	 * lookup query per contact. Only follow, featured, best and stunt are reset afterwards, so
	 * common, popular and recently_added on rows missing from the collection keep their old
	 * values.
	 */
	public void updateContacts(Collection<Contact> contacts) {
		Log.v(TAG, "updateContacts");
		
		String currentContactIds = null;
		for(Contact contact:contacts) {
			Contact existingUser = this.get(contact.id);
			
			if(existingUser != null) {
				this.update(contact);
			}
			else {
				this.add(contact);
			}
			
			if(currentContactIds == null) {
				currentContactIds = Integer.toString(contact.id);
			}
			else {
				currentContactIds += ", "+Integer.toString(contact.id);
			}
		}
		
		// Clears follow, featured, best and stunt on every row not in the collection. For example,
		// ids 4 and 9 give "_id NOT IN (4, 9) ". With an empty collection the list is empty, and
		// every row is cleared.
		ContentValues values = new ContentValues();
		values.put("follow", false);
		values.put("featured", false);
		values.put("best", false);
		values.put("stunt", false);
		this.contentResolver.update(ContentProvider.CONTACTS_URI, values, "_id NOT IN (" + (currentContactIds == null ? "" : currentContactIds)+") ", null);
	}
	
	/**
	 * Leaves exactly the given ids with pov_request_sent set: every row is cleared first, then the
	 * listed rows are set, so the two updates must run in this order. For example {3, 7} builds
	 * "3,7", clears all rows, then sets rows 3 and 7. A null or empty array returns before either
	 * update, leaving the current flags untouched.
	 */
	public void updateOpenRequests(int[] userIds) {
		Log.v(TAG, "updateOpenRequests");
		
		if(userIds == null || userIds.length == 0)
			return;
		
		String userIdsString = null;
		for(int id:userIds) {
			if(userIdsString == null) {
				userIdsString = Integer.toString(id);
			}
			else {
				userIdsString += ","+Integer.toString(id);
			}
		}
		
		ContentValues values = new ContentValues();
		values.put("pov_request_sent", false);
		this.contentResolver.update(ContentProvider.CONTACTS_URI, values, null, null);
		
		values = new ContentValues();
		values.put("pov_request_sent", true);
		this.contentResolver.update(ContentProvider.CONTACTS_URI, values, "_id IN ("+userIdsString+")", null);
	}
	
	/**
	 * Changes the passed object and its stored row together, so the in-memory value and the table
	 * agree.
	 */
	public void setPinged(Contact contact) {
		contact.pinged = true;
		
		ContentValues values = new ContentValues();
		values.put("pov_request_sent", true);
		this.contentResolver.update(ContentProvider.CONTACTS_URI, values, "_id = ?", new String[]{String.valueOf(contact.id)});
	}
	
	public void clearPinged(Contact contact) {
		contact.pinged = false;
		
		ContentValues values = new ContentValues();
		values.put("pov_request_sent", false);
		this.contentResolver.update(ContentProvider.CONTACTS_URI, values, "_id = ?", new String[]{String.valueOf(contact.id)});
	}
	
	/**
	 * Starts only when the device is online and the session is valid; otherwise nothing runs and
	 * the listener is not called.
	 */
	public void fetchContacts() {
		if(NetworkStatus.isOnline(this.context) && this.sessionManager.isValid()) {
			new RemoteContactsLoaderTask().executeParallel(new String[]{""});
		}
	}
	
	/**
	 * Checks only the session; connectivity is not tested here.
	 */
	public void fetchOpenRequests() {
		Log.v(TAG, "fetchOpenRequests");
		
		if(this.sessionManager.isValid()) {
			new LoadOpenRequestsTask().executeParallel(new String[]{""});
		}
	}
	
	public void setOnContactsLoaded(OnContactsLoadedListener callback) {
		this.onContactsLoadedListener = callback;
	}
	
	/**
	 * Both tasks report completion through this method, passing themselves as sender, so the
	 * listener can tell which fetch ended.
	 */
	public void onContactsLoaded(Object sender) {
		if(this.onContactsLoadedListener != null) {
			this.onContactsLoadedListener.onContactsLoadComplete(sender);
		}
	}
	
	public boolean hasFriends() {
		return hasContactsFromCategory("follow");
	}
	
	public Cursor getFriendsCursor() {
		return getContactsCursorFromCategory("follow");
	}
	
	public boolean hasBestFriends() {
		return hasContactsFromCategory("best");
	}
	
	public Cursor getBestFriendsCursor() {
		return getContactsCursorFromCategory("best");
	}
	
	public boolean hasFacebookFriends() {
		return hasContactsFromCategory("common");
	}
	
	public Cursor getFacebookFriendsCursor() {
		return getContactsCursorFromCategory("common");
	}
	
	public boolean hasFeaturedContacts() {
		return hasContactsFromCategory("featured");
	}
	
	public Cursor getFeaturedContactsCursor() {
		return getContactsCursorFromCategory("featured");
	}
	
	public boolean hasPopularFriends() {
		return hasContactsFromCategory("popular");
	}
	
	public Cursor getPopularFriendsCursor() {
		return getContactsCursorFromCategory("popular");
	}
	
	public boolean hasRecentlyAddedFriends() {
		return hasContactsFromCategory("recently_added");
	}
	
	public Cursor getRecentlyAddedFriendsCursor() {
		return getContactsCursorFromCategory("recently_added");
	}
	
	/**
	 * Counts rows whose flag column equals 1. The column name is concatenated into the selection,
	 * and its only callers are the public helpers above, which pass fixed names.
	 */
	private boolean hasContactsFromCategory(String contactsCategory) {
		Cursor c = this.contentResolver.query(ContentProvider.CONTACTS_URI, 
				new String[]{"count(*) AS count"},
				contactsCategory+" = 1", null, null);
		
		c.moveToFirst();
		int countResult = c.getInt(0);
		c.close();
		
		return countResult > 0;
	}
	
	/**
	 * Returns an open cursor sorted by name; the caller owns it and must close it.
	 */
	private Cursor getContactsCursorFromCategory(String contactsCategory) {
		return this.contentResolver.query(ContentProvider.CONTACTS_URI, 
				ContentProvider.CONTACTS_COLUMNS,
				contactsCategory+" = 1", 
				null, 
				"name ASC");
	}
	
	/**
	 * Asks for at most five phonebook rows only to learn whether any exist, then closes the
	 * cursor.
	 */
	public boolean hasPhonebookContacts() {
		Cursor phonebook = getPhonebookContacts(5);
		boolean result = phonebook != null && phonebook.getCount() > 0;
		if(phonebook != null) {
			phonebook.close();
		}
		return result;
	}
	
	/**
	 * Reads phone data rows, starred contacts first and then by display name. The limit is
	 * appended to the sort clause because this query call has no separate limit argument.
	 */
	public Cursor getPhonebookContacts(int limit) {
	    ContentResolver cr = context.getContentResolver();

	    return cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				null,
				null, 
				null,
				ContactsContract.Contacts.STARRED+" DESC, "+ContactsContract.Contacts.DISPLAY_NAME+" ASC LIMIT "+limit
			);
	}
	
	public void delete(Contact contact) {
		this.contentResolver.delete(
				ContentProvider.CONTACTS_URI, 
				"_id=?", 
				new String[]{Integer.toString(contact.id)} // The selection arguments
			);
	}
	
	public interface OnContactsLoadedListener {
		public void onContactsLoadComplete(Object task);
	}
	
	/**
	 * Fetches the ids of users with an open request, decodes the users_ids JSON array into int[]
	 * with Gson and hands it to updateOpenRequests on the background thread. Errors are logged and
	 * dropped, and onPostExecute notifies the listener either way.
	 */
	public class LoadOpenRequestsTask extends MultithreadedAsyncTask<String, Integer, Void> {
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				JSONArray userIds = API.userOpenRequest(
						context, 
						sessionManager.getUserId(), 
						sessionManager.getPovioAccessToken()
					).getJSONArray("users_ids");
				
				Gson gson = new Gson();
				int[] openRequests = gson.fromJson(userIds.toString(), int[].class);
				
				updateOpenRequests(openRequests);
			}
			catch(Exception e) {
				Log.w(TAG, "Error loading user's open requests", e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			onContactsLoaded(this);
		}
	}
	
	public class RemoteContactsLoaderTask extends MultithreadedAsyncTask<String, Integer, Boolean> {
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Tries up to ten times, waiting 2 s after the first failure, 4 s after the second and
			// so on. After the tenth failure it still sleeps 20 s before returning false, about
			// 110 s of waiting in all.
			int maxRetries = 10;
			
			for(int i = 0; i < maxRetries; i++) {
				if(this.loadContacts(i)) {
					return true;
				}
				
				try {
					// An interrupt only cuts the current wait short; the loop goes on.
					Thread.sleep(2000 * (i+1));
				} catch (InterruptedException e) {}
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean successful) {
			// Notifies the listener whatever the result; the successful value is not passed on.
			onContactsLoaded(this);
		}
		
		/**
		 * Asks the API for the current user's contacts and stores them locally
		 * @param currentExecution the attempt number, used for logging
		 * @return true if it was possible to successfully load contacts from server.. false otherwise.
		 */
		private boolean loadContacts(int currentExecution) {
			Log.v(TAG, "Fetching contacts from server (attempt: "+currentExecution+")");
			
			try {
				JSONObject contactsObject = API.userContacts(
						context, 
						sessionManager.getUserId(), 
						sessionManager.getPovioAccessToken(),
						true
					);
				
				// A null response counts as a failed attempt, so the caller waits and retries.
				if(contactsObject == null) {
					return false;
				}
				
				// All six keys must be present as arrays; a missing one throws JSONException,
				// which the catch below turns into a failed attempt.
				JSONArray bestsArray = contactsObject.getJSONArray("best");
				JSONArray popularArray = contactsObject.getJSONArray("popular");
				JSONArray recentsArray = contactsObject.getJSONArray("recent");
				JSONArray following = contactsObject.getJSONArray("following");
				JSONArray common = contactsObject.getJSONArray("common");
				JSONArray featured = contactsObject.getJSONArray("featured");
				
				Gson gson = new Gson();
				Contact[] bests = gson.fromJson(bestsArray.toString(), Contact[].class);
				Contact[] popularUsers = gson.fromJson(popularArray.toString(), Contact[].class);
				Contact[] recentUsers = gson.fromJson(recentsArray.toString(), Contact[].class);
				Contact[] followingContacts = gson.fromJson(following.toString(), Contact[].class);
				Contact[] featuredContacts = gson.fromJson(featured.toString(), Contact[].class);
				Contact[] commonContacts = gson.fromJson(common.toString(), Contact[].class);
				
				// The best, popular and recent lists supply only ids. Their flags are applied to
				// followed contacts alone, so a best user who is not followed is never stored as
				// best.
				SparseBooleanArray bestsIds = new SparseBooleanArray();
				SparseBooleanArray popularUsersIds = new SparseBooleanArray();
				SparseBooleanArray recentUsersIds = new SparseBooleanArray();
				
				for(Contact c:bests) {
					bestsIds.put(c.id, true);
				}
				
				for(Contact c:popularUsers) {
					popularUsersIds.put(c.id, true);
				}
				
				for(Contact c:recentUsers) {
					recentUsersIds.put(c.id, true);
				}
				
				for(Contact c:followingContacts) {
					c.follow = true;
					
					if(bestsIds.get(c.id)) {
						c.best = true;
					}
					
					if(popularUsersIds.get(c.id)) {
						c.popular = true;
					}
					
					if(recentUsersIds.get(c.id)) {
						c.recently_added = true;
					}
				}
			
				for(Contact c:featuredContacts) {
					c.featured = true;
				}
				
				for(Contact c:commonContacts) {
					c.common = true;
				}
				
				// Only these three arrays reach the table, and updateContacts treats their union
				// as the full contact set. A user listed twice is stored once, with both flags.
				List<Contact> allUsers = new ArrayList<Contact>();
				allUsers.addAll(Arrays.asList(followingContacts));
				// indexOf relies on Contact.equals comparing ids, so a featured user with id 12
				// who is already followed gains featured on the followed object. Each lookup scans
				// the list, so the merge is quadratic in the number of users.
				for(Contact c:featuredContacts) {
					int i = allUsers.indexOf(c);
					if(i < 0) allUsers.add(c); else allUsers.get(i).featured = true;
				}
				for(Contact c:commonContacts) {
					int i = allUsers.indexOf(c);
					if(i < 0) allUsers.add(c); else allUsers.get(i).common = true;
				}
				
				// Runs inside doInBackground, so the per-contact upserts and the clearing of
				// absent rows happen off the main thread.
				updateContacts(allUsers);
				
				return true;
			}
			catch (Exception e) {
				Log.e(TAG, "Error loading contacts", e);
			}
			
			return false;
		}
	}
}
