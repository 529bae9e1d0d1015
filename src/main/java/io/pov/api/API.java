package io.pov.api;

import android.content.Context;
import android.util.Log;

import io.pov.activities.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrappers, one per server endpoint, each returning ApiUtil's response as is. Methods that
 * build a body and catch JSONException log it and return null. commentPov, phoneNumberSubmit and
 * phoneNumberVerification let it reach the caller instead.
 */
public class API {

	private static final String TAG = API.class.getSimpleName();
	
	private static int DEVICE_TYPE = 2;
	
	public static JSONObject loginUser(Context ctx, int provider, LoginActivity.OauthInfo oauthResult, String pushToken, int linkedIdentityProvider, LoginActivity.OauthInfo linkedIdentityOauthResult, int appVersion, String ref) {
		// Stays null if building the body throws, so callers must handle a null result.
		JSONObject response = null;
		
		JSONObject params = new JSONObject();
		try {
			params.put("provider", provider);
			params.put("uid", oauthResult.uid);
			params.put("oauth_token", oauthResult.oauthToken);
			params.put("push_token", pushToken);
			params.put("name", oauthResult.displayName);
			params.put("email", oauthResult.email);
			params.put("gender", oauthResult.gender);
			// The expiry goes out as its String.valueOf text rather than as a JSON number, e.g.
			// 3600 becomes "3600".
			String oauthExpireAtStr = String.valueOf(oauthResult.oauthExpireAt);
			params.put("oauth_expires_at", oauthExpireAtStr);
			params.put("device_type", DEVICE_TYPE);
			params.put("app_version",appVersion);
			params.put("ref",ref);
			// linked_identity is attached only when the provider is positive and its OAuth result
			// is non-null. A positive provider with a null result, or a result with provider 0,
			// sends nothing. Only uid, token and email go in, not name, gender or expiry.
			if ( ( linkedIdentityProvider>0 ) && ( null != linkedIdentityOauthResult ) ) {
				JSONObject linkedIdentityParams = new JSONObject();
				linkedIdentityParams.put("provider", linkedIdentityProvider);
				linkedIdentityParams.put("uid", linkedIdentityOauthResult.uid);
				linkedIdentityParams.put("oauth_token", linkedIdentityOauthResult.oauthToken);
				linkedIdentityParams.put("email", linkedIdentityOauthResult.email);
				params.put("linked_identity", linkedIdentityParams);
			}
			// Unlike the other calls here, this post passes no access token.
			response = ApiUtil.apiPost(ctx, "/users", params);
		} catch (JSONException e) {
			Log.e(TAG, "Login error", e);
		}
		return response;
	}
	
	//
	// Users
	//
	
	public static JSONObject userContacts(Context ctx, int userId, String oauthToken, boolean silent) {
		// The caller's silent flag is passed through here. userSettings and userOpenRequest fix
		// both flags to false.
		JSONObject response = ApiUtil.apiGet(ctx, 
				"/users/" + String.valueOf(userId) + "/contacts", 
				oauthToken, 
				true,
				silent);
		return response;
	}
	
	public static JSONObject matchContacts(Context ctx, int userId, String oauthToken, JSONObject params) {
		JSONObject response = ApiUtil.apiPost(ctx, 
				"/users/" + String.valueOf(userId) + "/match",
				params,
				oauthToken);
		return response;
	}
	
	public static JSONObject usersAll(Context ctx, String oauthToken) {
		JSONObject response = ApiUtil.apiGet(ctx, "/users", oauthToken);
		return response;
	}
	
	public static JSONObject userFeed(Context ctx, int userId, int lastPovId, int limit, String oauthToken) {
		List<NameValuePair> params = new ArrayList<>();
		if (lastPovId > 0) {
			params.add(new BasicNameValuePair("last_pov_id", Integer.toString(lastPovId)));
			// limit is sent only together with last_pov_id. The first page (lastPovId of 0 or
			// less) carries no query parameters, so any limit passed with it is dropped.
			params.add(new BasicNameValuePair("limit", Integer.toString(limit)));
		}
		JSONObject response = ApiUtil.apiGet(ctx, 
				"/users/" + String.valueOf(userId) + "/feed", 
				params, 
				oauthToken);
		return response;
	}
	
	public static JSONObject userProfile(Context ctx, int userId, String oauthToken) {
		JSONObject response = ApiUtil.apiGet(ctx, 
				"/users/" + String.valueOf(userId) + "/profile_info", 
				oauthToken);
		return response;
	}
	
	public static JSONObject userProfileContacts(Context ctx, int userId, String oauthToken) {
		JSONObject response = ApiUtil.apiGet(ctx, 
				"/users/" + String.valueOf(userId) + "/profile_contacts", 
				oauthToken);
		return response;
	}
	
	public static JSONObject updateProfile(Context ctx, int userId, JSONObject params, String oauthToken) {
		JSONObject response = ApiUtil.apiPut(ctx, 
				"/users/" + String.valueOf(userId), 
				params, 
				oauthToken);
		return response;
	}
	
	public static JSONObject userSettings(Context ctx, int userId, String oauthToken) {
		JSONObject response = ApiUtil.apiGet(ctx,
				"/users/" + String.valueOf(userId) + "/preferences",
				oauthToken,
				false, 
				false);
		return response;
	}
	
	public static JSONObject userOpenRequest(Context ctx, int userId, String oauthToken) {
		JSONObject response = ApiUtil.apiGet(ctx,
				"/users/" + String.valueOf(userId) + "/requests",
				oauthToken,
				false, 
				false);
		return response;
	}
	
	public static JSONObject userNotifications(Context ctx, int userId, int lastNotificationId, String oauthToken) {
		List<NameValuePair> params = new ArrayList<>();
		// Without a positive id the request carries no query parameters at all.
		if (lastNotificationId > 0) {
			params.add(new BasicNameValuePair("from_notification_id", Integer.toString(lastNotificationId)));
		}
		JSONObject response = ApiUtil.apiGet(ctx,
				"/users/" + String.valueOf(userId) + "/notifications",
				params,
				oauthToken);
		return response;
	}
	
	public static JSONObject userFollowRequests(Context ctx, int userId, String oauthToken) {
		JSONObject response = ApiUtil.apiGet(ctx,
				"/users/" + String.valueOf(userId) + "/follow_requests",
				oauthToken);
		return response;
	}
	
	public static JSONObject userFollowRequestAccept(Context ctx, int userId, int requestId, String oauthToken) {
		JSONObject response = ApiUtil.apiGet(ctx,
				"/users/" + String.valueOf(userId) + "/follow_requests/" + String.valueOf(requestId) + "/accept",
				oauthToken);
				return response;
	}
	
	public static JSONObject userFollowRequestDismiss(Context ctx, int userId, int requestId, String oauthToken) {
		JSONObject response = ApiUtil.apiGet(ctx,
				"/users/" + String.valueOf(userId) + "/follow_requests/" + String.valueOf(requestId) + "/dismiss",
				oauthToken);
				return response;
	}
	
	public static JSONObject userMakePovRequest(Context ctx, int myId, int userId, String oauthToken) {
		JSONObject response = null;
		JSONObject params = new JSONObject();
		try {
			params.put("requester_id", myId);
			params.put("user_id", userId);
			response = ApiUtil.apiPost(ctx, "/pov_requests", params, oauthToken);
		} catch (JSONException e) {
			Log.e(TAG, "Make pov request error", e);
		}
		return response;
	}
	
	public static JSONObject userMakePovRequest(Context ctx, int myId, int[] userIds, String oauthToken) {
		JSONObject response = null;
		JSONObject params = new JSONObject();
		JSONArray povRequestsArray = new JSONArray();
		try {
			// Every entry repeats the same requester_id. An empty array still posts an empty
			// pov_requests list, and a null array throws NullPointerException before any request
			// is made.
			for (int userId : userIds) {
				JSONObject povRequest = new JSONObject();
				povRequest.put("requester_id", myId);
				povRequest.put("user_id", userId);
				povRequestsArray.put(povRequest);
			}
			params.put("pov_requests", povRequestsArray);
			// The batch goes to its own create_many path, not to /pov_requests used by the
			// single-user overload.
			response = ApiUtil.apiPost(ctx, "/pov_requests/create_many", params, oauthToken);
		} catch (JSONException e) {
			Log.e(TAG, "Make pov requests error", e);
		}
		return response;
	}
	
	public static JSONObject userFollowContact(Context ctx, int userId, String oauthToken) {
		// An empty JSON object is sent as the body, while likePov and unlikePov pass null. The
		// target user is given only in the path.
		JSONObject params = new JSONObject();
		JSONObject response = ApiUtil.apiPost(ctx, "/users/" + String.valueOf(userId) + "/follows", params, oauthToken);
		return response;
	}
	
	public static JSONObject userFollowContacts(Context ctx, int userId, Integer[] ids, String oauthToken) {
		JSONObject response = null;
		try {
			JSONObject params = new JSONObject();
			JSONArray idsArray = new JSONArray();
			// Each Integer is unboxed here, so a null entry throws NullPointerException, which the
			// JSONException catch does not stop. A null ids array throws the same way.
			for (int id : ids) {
				idsArray.put(id);
			}
			params.put("ids", idsArray);
			// Ids go in one "ids" array in the order given. The userId in the path is the
			// follower, not one of the ids.
			response = ApiUtil.apiPost(ctx, "/users/" + String.valueOf(userId) + "/follows/create_multiple", params, oauthToken);
		} catch (JSONException e) {
			Log.e(TAG, "Follow contact error", e);
		}
		return response;
	}
	
	public static JSONObject userBlock(Context ctx, int userId, String oauthToken) {
		JSONObject params = new JSONObject();
		JSONObject response = ApiUtil.apiPost(ctx, "/users/" + String.valueOf(userId) + "/block", params, oauthToken);
		return response;
	}
	
	public static JSONObject userUnblock(Context ctx, int userId, String oauthToken) {
		JSONObject params = new JSONObject();
		JSONObject response = ApiUtil.apiPost(ctx, "/users/" + String.valueOf(userId) + "/unblock", params, oauthToken);
		return response;
	}
	
	public static JSONObject userBest(Context ctx, int userId, String oauthToken) {
		JSONObject params = new JSONObject();
		JSONObject response = ApiUtil.apiPost(ctx, "/users/" + String.valueOf(userId) + "/best", params, oauthToken);
		return response;
	}
	
	public static JSONObject userUnbest(Context ctx, int userId, String oauthToken) {
		JSONObject params = new JSONObject();
		JSONObject response = ApiUtil.apiPost(ctx, "/users/" + String.valueOf(userId) + "/unbest", params, oauthToken);
		return response;
	}
	
	public static JSONObject userUnfollowContact(Context ctx, int myUserId, int userId, String oauthToken) {
		// myUserId goes in the path as the follower and userId as the one unfollowed; swapping
		// them targets another record.
		JSONObject response = ApiUtil.apiDelete(ctx, "/users/" + String.valueOf(myUserId) + "/follows/" + String.valueOf(userId), oauthToken);
		return response;
	}
	
	//
	// Povs
	//
	
	/* *
	 * Posts a like for the PoV indicated by povId
	 * @param ctx Current application Context
	 * @param povId Target Pov ID
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject likePov(Context ctx, int povId, String povioAccessToken) {
		String url = "/povs/" + povId + "/like";
		// The body is null; the pov id in the path is the whole request.
		return ApiUtil.apiPost(ctx, url, null, povioAccessToken);
	}
	
	/* *
	 * Posts an unlike for the PoV indicated by povId
	 * @param ctx Current application Context
	 * @param povId Target Pov ID
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject unlikePov(Context ctx, int povId, String povioAccessToken) {
		String url = "/povs/" + povId + "/unlike";
		return ApiUtil.apiPost(ctx, url, null, povioAccessToken);
	}
	
	// 
	// Invites
	//
	
	/* *
	 * Sends a Pov Invite to the given contacts
	 * @param ctx Current application Context
	 * @param userId Current User's account id
	 * @param contacts List of all contacts to invite
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject sendInvite(Context ctx, int userId, JSONObject contacts, String povioAccessToken) {
		String url = "/users/" + userId + "/invite";
		return ApiUtil.apiPost(ctx, url, contacts, povioAccessToken);
	}
	
	/* *
	 * Retrieves the permalink to the invite page of the User
	 * @param ctx Current application Context
	 * @param userId Current User's account id
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject getInvitePermalink(Context ctx, int userId, String povioAccessToken) {
		String url = "/users/" + userId + "/invite_page";
		return ApiUtil.apiGet(ctx, url, povioAccessToken);
	}
	
	/* *
	 * Retrieves the invite mode of the User
	 * @param ctx Current application Context
	 * @param userId Current User's account id
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject getInviteMode(Context ctx, int userId, String povioAccessToken) {
		String url = "/users/" + userId + "/invite_mode";
		return ApiUtil.apiGet(ctx, url, povioAccessToken);
	}
	
	// 
	// Search
	//
	
	/* *
	 * Searches contacts by a query term
	 * @param ctx Current application Context
	 * @param queryTerm the search term
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject getSearchContacts(Context ctx, String queryTerm, String povioAccessToken) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("q", queryTerm));

		return ApiUtil.apiGet(ctx, "/search/contacts", params, povioAccessToken);
	}
	
	// Comments
	
	/* *
	 * Submits a comment for the specific Pov
	 * @param ctx Current application Context
	 * @param povId The id of the pov associated with the comment
	 * @param recipientId The id of the comment's recipient, sent only when positive
	 * @param content The comment text
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject commentPov(Context ctx, int povId, int recipientId, String content, String povioAccessToken) throws JSONException {
		JSONObject rootObj = new JSONObject();
		JSONObject comment = new JSONObject();
		comment.put("content", content);
		// recipient_id is left out when recipientId is 0 or negative, so pass 0 for a comment
		// without a recipient.
		if (recipientId > 0) {
			comment.put("recipient_id", recipientId);
		}
		// Fields are nested under "comment", while the other bodies in this class are flat.
		rootObj.put("comment", comment);
		
		return ApiUtil.apiPost(ctx, "/povs/" + povId + "/comments", rootObj, povioAccessToken);
	}
	
	// Phone number verification methods
	
	/* *
	 * Saves the phone number of the user
	 * @param ctx Current application Context
	 * @param phoneNumber The phone number to be saved
	 * @param userId The id of the current user
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject phoneNumberSubmit(Context ctx, String phoneNumber, int userId, String povioAccessToken) throws JSONException {
		// Create parameters
		JSONObject params = new JSONObject();
		params.put("phone_number", phoneNumber);
		
		// Same PUT endpoint as updateProfile. The body carries only phone_number.
		return ApiUtil.apiPut(ctx, "/users/" + userId, params, povioAccessToken);
	}
	
	/* *
	 * Submits the phone number verification code
	 * @param ctx Current application Context
	 * @param code The verification code
	 * @param userId The id of the current user
	 * @param povioAccessToken Current user's account token
	 * @return JSONObject representation of server response
	 */
	public static JSONObject phoneNumberVerification(Context ctx, String code, int userId, String povioAccessToken) throws JSONException {
		// Create parameters
		JSONObject params = new JSONObject();
		params.put("phone_conf", code);
		
		// Also a PUT to the user record, carrying only phone_conf. The code is checked through the
		// same endpoint that saves the number.
		return ApiUtil.apiPut(ctx, "/users/" + userId, params, povioAccessToken);
	}
	
	
}
