/*
 * Keeps the POV feed in one static Vector shared by every PovManager, serializes it whole to the
 * cache file "feed" after each change, and reloads it in the constructor. Per-POV liked and
 * asked-back flags live in PovDatabaseHelper, while the metadata and status of a pending upload
 * live in the "pov_manager" SharedPreferences. loadFromServer starts a FeedLoaderTask, which
 * fetches one page in the background, then on completion stores requesters, replaces or extends
 * the feed, and tells the registered OnFeedLoadedListener.
 */
package io.pov.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.pov.activities.DefaultActivity;
import io.pov.activities.PovUploaderService;
import io.pov.api.API;
import io.pov.util.CommonUtil;
import io.pov.util.MultithreadedAsyncTask;
import io.pov.util.NetworkStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class PovManager {

    private static final String TAG = PovManager.class.getSimpleName();

	private Context context;
	/**
	 * Static, so every instance sees the same list, and each constructor replaces it with the
	 * cached copy when the file reads successfully.
	 */
	private static Vector<Pov> feedPovs = new Vector<Pov>();

	private SharedPreferences sharedPreferences;
	private SessionManager sessionManager;
	private PovDatabaseHelper povDatabase;
    private Gson cacheGson;

	/**
	 * Holds the UploadStatus ordinal in the same preferences file as the pending upload fields.
	 */
	private String POV_UPLOAD_STATUS = "pov_upload_status";
	/**
	 * Once true, loadFromServer ignores every non-zero fromPovId until a caller resets it.
	 * Requests with id 0 still run.
	 */
	public boolean continuousDataRequestEmpty;
	
	/**
	 * Page size passed to API.userFeed on every request.
	 */
	public static final int CONTINUOUS_LOAD_LIMIT = 10;
	
	public enum UploadStatus {
		None, Started, Uploading, Failed, Completed;
	}
	
	public enum FeedStatus {
		Empty, Normal, Error, Loading
	}
	
	private OnFeedLoadedListener onFeedLoadedListener;
	
	public interface OnFeedLoadedListener {
		public void onCachedFeedLoadComplete(List<Pov> povs);
		
		public void onFeedLoadComplete(List<Pov> povs, boolean isUpscroll, boolean isEmptyResponse);
	}
	
	public PovManager(Context ctx) {
		context = ctx;
		sessionManager = new SessionManager(context);
		povDatabase = new PovDatabaseHelper(context);
		sharedPreferences = context.getSharedPreferences("pov_manager", Context.MODE_PRIVATE);
        cacheGson = new Gson();
		
		// Loading here lets getAll return the last persisted feed before any network result
		// arrives.
		readFromCache();
	}

	public boolean hasPingedBack(int povId) {
		Pov pov = povDatabase.get(povId);
		// A POV with no stored record counts as not asked back.
		return (pov != null ? pov.asked_back : false);
	}
	
	public boolean hasPingedBack(Pov pov) {
		return hasPingedBack(pov.id);
	}
	
	public void setHasPingedBack(Pov pov, boolean askedBack) {
		// Updates the stored copy when one exists, as setLiked does.
		Pov updated = povDatabase.get(pov.id);
		if(updated == null) {
			updated = pov;
		}
		updated.asked_back = askedBack;
		// When nothing is stored yet, the caller's own Pov object is mutated and stored.
		povDatabase.add(updated);
	}
	
	public void setLiked(Pov pov, boolean liked) {
		Pov updated = povDatabase.get(pov.id);
		if(updated == null) {
			updated = pov;
		}
		updated.liked = liked;
		povDatabase.add(updated);
	}
	
	public boolean hasLiked(Pov pov) {
		Pov updated = povDatabase.get(pov.id);
		// Without a stored record, the flag carried on the passed object is used.
		return (updated == null ? pov.liked : updated.liked);
	}

	public void setPovs(List<Pov> povList) {
		
		// A full replace does not call removeDuplicates, so duplicates inside povList stay.
		feedPovs.clear();
		feedPovs.addAll(povList);
		
		saveToCache();
	}
	
	public void prependPovs(List<Pov> povList) {
		if(povList != null) {
			// Because removeDuplicates keeps the earliest copy, the newly prepended POVs win over
			// older ones with the same id.
			feedPovs.addAll(0, povList);
			removeDuplicates();
			saveToCache();
		}
	}
	
	public void appendPovs(List<Pov> povList) {
		if(povList != null) {
			// Here the copies already in the feed come first, so they win over appended
			// duplicates.
			feedPovs.addAll(povList);
			removeDuplicates();
			saveToCache();
		}
	}
	
	public void prependPov(Pov pov) {
		if(pov != null) {
			feedPovs.add(0, pov);
			removeDuplicates();
			saveToCache();
		}
	}
	
	public List<Pov> getAll() {
		// Returns the live shared Vector, so a caller's edits change the feed and are written out
		// on the next save.
		return feedPovs;
	}
	
	private void readFromCache() {
        Log.v(TAG, "readFromCache");
		synchronized (PovManager.feedPovs) {
			File cache = new File(context.getCacheDir(), "feed");
	        // A missing or unreadable file is only logged, and the feed keeps whatever it held.
	        try (FileInputStream fis = new FileInputStream(cache)) {
	        	ObjectInputStream is = new ObjectInputStream(fis);
	        	// The whole Vector object is replaced rather than filled, so the field points to a
	        	// new list afterwards.
	        	feedPovs = (Vector<Pov>)is.readObject();
	        	is.close();
	        } catch (Exception e) {
				Log.w(TAG, "Error reading POVs from cache", e);
	        }
	        
	        if(feedPovs == null) {
	        	feedPovs = new Vector<Pov>();
	        }
		}
	}
	
	private void saveToCache() {
        Log.v(TAG, "saveToCache");
		synchronized (PovManager.feedPovs) {
			File cache = new File(context.getCacheDir(), "feed");
	        try {
				// Each save overwrites the file with the complete feed.
				FileOutputStream fos = new FileOutputStream(cache);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(feedPovs);
				os.close();
			} catch (IOException e) {
				Log.w(TAG, "Error saving POVs to cache", e);
			}
		}
	}
	
    public void uploadLastPov() {
        Intent povUploadIntent = new Intent(context, PovUploaderService.class);
        context.startService(povUploadIntent);
    }
    
	public void savePovForUpload(List<Contact> requesters, List<Contact> extras) {
		Location captureLocation = null;
		String captureAddress = null;
		if(sessionManager.getLocationServicesEnabled()) {
			captureAddress = sessionManager.getLastLocationAddress();
			captureLocation = sessionManager.getLastLocation();
		}

		int captureUserId = sessionManager.getUserId();
		// Stored in seconds, not milliseconds.
		long captureTimestamp = System.currentTimeMillis() / 1000;
		
		SharedPreferences.Editor e = sharedPreferences.edit();
		e.putInt("pov_user_id", captureUserId);
		e.putLong("pov_timestamp", captureTimestamp);

		// Coordinates and address are written only when location services are enabled and a last
		// location exists. Otherwise any earlier values stay in the file.
		if(captureLocation != null) {
			double captureLatitude = captureLocation.getLatitude();
			double captureLongitude = captureLocation.getLongitude();
			
			e.putFloat("pov_lat", (float) captureLatitude);
			e.putFloat("pov_lon", (float) captureLongitude);
			e.putString("pov_location", captureAddress);
		}

		if(requesters != null) {
			e.putString("pov_selected_requesters", new Gson().toJson(requesters));
		}
		
		if(extras != null) {
			e.putString("pov_extras", new Gson().toJson(extras));
		}
		
		// commit writes synchronously, so the data is on disk before uploadLastPov can start the
		// service.
		e.commit();
	}

	public void clearPovForUpload() {
		// Removes every key in "pov_manager", the upload status included.
		sharedPreferences.edit().clear().commit();
	}

	public boolean hasPovForUpload() {
		// A positive saved user id is the marker that pending data exists. A missing key reads as
		// 0, meaning no pending data.
		return sharedPreferences.getInt("pov_user_id", 0) > 0;
	}

    public boolean isPovUploading() {
        return (getUploadStatus() != UploadStatus.None);
    }

	public UploadStatus getUploadStatus() {
		// Saved by ordinal, so reordering the enum constants changes what stored values mean. A
		// missing key gives 0, which is None.
		return UploadStatus.values()[sharedPreferences.getInt(POV_UPLOAD_STATUS, 0)];
	}
	
	public void setUploadStatus(UploadStatus status) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(POV_UPLOAD_STATUS, status.ordinal());
		editor.commit();

		if(status == UploadStatus.None) {
			// Clearing also erases the status key just written, which still reads back as None.
			clearPovForUpload();
		}
	}

	// Removes POVs whose non-zero id appears again elsewhere in the feed, scanning from the end
	private void removeDuplicates() {
		// Example: ids [7, 3, 7] → i=2 finds the 7 at index 0 and is removed, then i=1 and i=0
		// stay, giving [7, 3]. Id 0 is never treated as a duplicate.
		for(int i = feedPovs.size() - 1; i >= 0; i--) {
			Pov pov = feedPovs.get(i);
			boolean unique = true;
			for(Pov other : feedPovs) {
				if(pov != other && pov.id != 0 && pov.id == other.id) {
					unique = false;
					break;
				}
			}
			if(!unique) {
				feedPovs.remove(i);
			}
		}
	}

	public void loadFromServer(int fromPovId) {
		
		// Without a valid session no request is made and the listener is not called.
		if(!sessionManager.isValid()) {
			return;
		}

        Log.v(TAG, "loadFromServer from POV #" + fromPovId);

		// Load from remote source in following cases:
		// - If from_pov is default                            -> load fresh first page
		// - If from_pov is non-zero and continuous requests   -> load next page
		//		have not come back empty
		if(fromPovId == 0 || !continuousDataRequestEmpty) {
			// The requested id becomes params[0] of doInBackground.
			new FeedLoaderTask(context).executeParallel(fromPovId);
		}
	}

	public void setOnFeedLoaded(OnFeedLoadedListener callback) {
		onFeedLoadedListener = callback;
	}

	/**
	 * Fetches one feed page off the main thread and merges it in onPostExecute. requesters and
	 * endOfFeed carry results from the background step to the completion step.
	 */
	public class FeedLoaderTask extends MultithreadedAsyncTask<Integer, Integer, List<Pov>> {

		private boolean loadMoreRequest;
        private boolean endOfFeed;
		private Context context;
        private List<Contact> requesters;
		
		public FeedLoaderTask(Context ctx) {
			super();
            endOfFeed = false;
			context = ctx;
		}

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected List<Pov> doInBackground(Integer... params) {
			List<Pov> feed = null;
			// An id above 0 asks for the page after that POV. An id of 0 is a fresh first-page
			// refresh.
			loadMoreRequest = params[0] > 0;

            Log.v(TAG, "Loading remote " + (loadMoreRequest ? "(continuous)" : "(refresh)"));
			
			try {
                JSONObject responseJson = fetchFromServer(params[0]);
				if(responseJson != null) {

                    // A missing end_of_feed key counts as false.
                    boolean isEmptyResponse = (responseJson.has("end_of_feed") &&
                            responseJson.getBoolean("end_of_feed"));
                    endOfFeed = isEmptyResponse;

                    // If "pov_requests_by" or "povs" is missing, getJSONArray throws. The catch
                    // below then leaves feed null.
                    requesters = new Gson().fromJson(responseJson.getJSONArray("pov_requests_by").toString(),
                            new TypeToken<List<Contact>>() { }.getType());
                    feed = new Gson().fromJson(responseJson.getJSONArray("povs").toString(),
							new TypeToken<List<Pov>>() { }.getType());
				}
			}
			catch(Exception e) {
                Log.e(TAG, "Error loading feed", e);
			}

			// Null when offline, when the API returns nothing, or when parsing fails.
			return feed;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(List<Pov> povs) {
            Log.v(TAG, "Completed loading feed from server");

            // A null or empty page leaves both the feed and the requesters untouched.
            if(povs != null && !povs.isEmpty()) {
                saveRequesters();

                if(loadMoreRequest) {
                    PovManager.this.appendPovs(povs);
                } else {
                    PovManager.this.setPovs(povs);
                }
            }

			if(onFeedLoadedListener != null) {
				// Called in every case, with povs possibly null. The third argument is the
				// server's end_of_feed flag.
				onFeedLoadedListener.onFeedLoadComplete(povs, loadMoreRequest, endOfFeed);
            }
		}

        private JSONObject fetchFromServer(int fromPovId) {
            JSONObject result = null;

            if(NetworkStatus.isOnline(context)) {

                long startTime = System.currentTimeMillis();

                JSONObject responseJson = API.userFeed(context, sessionManager.getUserId(),
                        fromPovId, CONTINUOUS_LOAD_LIMIT, sessionManager.getPovioAccessToken());

                // Only refresh responses are stored, so a later page never replaces the cached
                // first page.
                if (!loadMoreRequest && responseJson != null) {
                    CommonUtil.putToCache(context, "feed", responseJson.toString());
                }

                if (responseJson != null) {
                    long endTime = System.currentTimeMillis();
                    long elapsed = endTime - startTime;

                    // Timing is reported only for non-null responses, and it is labelled by
                    // request type.
                    EasyTracker.getInstance().setContext(context);
                    if (loadMoreRequest) {
                        EasyTracker.getTracker().trackTiming("Feed", elapsed, "Load More", null);
                    } else {
                        EasyTracker.getTracker().trackTiming("Feed", elapsed, "Load", null);
                    }

                    result = responseJson;
                }
            }

            return result;
        }

        private void saveRequesters() {
            // Reuses the activity's NotificationsManager when the context is a DefaultActivity,
            // and otherwise builds a new one for the same context.
            if(context instanceof DefaultActivity) {
                ((DefaultActivity) context).getNotificationsManager().setRequesters(requesters);
            } else {
                new NotificationsManager(context).setRequesters(requesters);
            }
        }
    }
}
