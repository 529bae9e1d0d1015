/*
 * Keeps the signed-in user's session in one private SharedPreferences file: identity, OAuth
 * details, the server access token, the push token, onboarding flags, the last location and
 * notification settings. login stores the OAuth details first, calls API.loginUser, then saves the
 * id, avatar and access token the server returns and turns any reported match into a link status.
 * validate replays the stored details through the same path in the background. The user id is
 * cached in a static field shared by every instance and reread from preferences whenever it is 0,
 * which clear and logout rely on. Settings uses the same file, so wiping the session also resets
 * notification choices.
 */
package io.pov.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import io.pov.R;
import io.pov.activities.LoginActivity;
import io.pov.api.API;
import io.pov.util.CommonUtil;

import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class SessionManager {
    /**
     * Settings opens this same file, so both classes share one key space and one clear.
     */
    public static final String PREFERENCES_FILE = "session";

    private static final String TAG = SessionManager.class.getSimpleName();

    private static final String USER_ID_KEY = "user_id";
    private static final String USER_NAME_KEY = "user_name";
    private static final String IS_NEW_USER = "new_user";
    private static final String HAS_FRIENDS = "new_user_zero_friends";
    private static final String AUTOFRIEND_ENABLED = "autofriend_enabled";
    private static final String MATCHING_PROVIDER = "matching_provider";
    /**
     * setOauthId writes here for whichever provider is in use, not only one.
     */
    private static final String USER_FACEBOOK_ID_KEY = "facebook_id";
    private static final String USER_AVATAR_URL_KEY = "user_avatar_url";
    private static final String PUSH_TOKEN_KEY = "push_token";
    private static final String POVIO_ACCESS_TOKEN = "povio_access_token";
    /**
     * setOauthToken and setOauthExpire use these keys for every provider's token.
     */
    private static final String FACEBOOK_TOKEN = "facebook_access_token";
    private static final String FACEBOOK_EXPIRE = "facebook_access_expires";
    private static final String STORED_VERSION = "current_application_version";
    private static final String GPS_ALERT_DISMISSED = "gps_alert_dismissed";
    private static final String CAMERA_TAP_HOLD_DISMISSED = "camera_tap_hold_dismissed";
    private static final String PING_TOOLTIP_DISMISSED = "ping_tooltip_dismissed";
    private static final String CAMERA_TOOLTIP_DISMISSED = "camera_tooltip_dismissed";
    private static final String LOCATION_SERVICES_ENABLED = "location_services_enabled";
    private static final String OAUTH_PROVIDER = "last_oauth_provider";
    private static final String EMAIL_KEY = "email";
    private static final String INVITE_MODE = "invite_mode";
    /**
     * This key survives clear, is removed once getReferrer reads it, and is erased by logout.
     */
    private static final String REFERRER_KEY = "referrer";


    /**
     * Static, so every SessionManager in the process sees the same cached id; 0 means not loaded
     * or logged out.
     */
    private static int userId = 0;

    private Context context;
    /**
     * Only assigned when login runs with inBackground false; background logins never touch it.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;

    /**
     * Each call builds a new Settings over the same file, so no instance holds stale values.
     */
    public Settings getSettings() {
        return new Settings(context);
    }

    /**
     * The Link values mean the server reported an existing account under another provider that can
     * be linked.
     */
    public enum LoginStatus {
        Success,
        Failed,
        LinkGoogle,
        LinkFacebook,
        LinkBeltatro,
        OAuthException
    }


    /**
     * The numbers are what is stored under the provider key and what the server sends as a match's
     * provider.
     */
    public enum LoginProvider {
        None(0),
        Facebook(1),
        Google(2),
        Beltatro(3);

        private final int provider;

        LoginProvider(int value) {
            provider = value;
        }

        public int getValue() {
            return provider;
        }

        public boolean compare(int other) {
            return provider == other;
        }

        /**
         * Linear scan over the constants: 2 gives Google, while 5 matches none and throws.
         */
        public static LoginProvider getProvider(int providerId) {
            for (LoginProvider p: LoginProvider.values()) {
                if (p.compare(providerId)) {
                    return p;
                }
            }

            throw new IllegalArgumentException("Wrong login provider ID");
        }
    }

    public SessionManager(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Settings uses the same preferences file, so this also erases notification settings. The
     * install referrer is kept for the next login.
     * Resetting userId to 0 makes the next getUserId reread preferences, which now give 0.
     */
    public void clear() {
        userId = 0;
        String referrer = sharedPreferences.getString(REFERRER_KEY, null);
        sharedPreferences.edit().clear().putString(REFERRER_KEY, referrer).commit();
    }

    public boolean getIsNewUser() {
        // Defaults to true until login stores the server's exists flag.
        return sharedPreferences.getBoolean(IS_NEW_USER, true);
    }

    public void setIsNewUser(boolean newUser) {
        sharedPreferences.edit().putBoolean(IS_NEW_USER, newUser).commit();
    }

    public void setHasFriends(boolean hasFriends) {
        sharedPreferences.edit().putBoolean(HAS_FRIENDS, hasFriends).commit();
    }

    public boolean hasFriends() {
        // Defaults to true when unset, but login stores false whenever the server omits
        // has_friends.
        return sharedPreferences.getBoolean(HAS_FRIENDS, true);
    }

    public void setAutofriendEnabled(boolean autofriendEnabled) {
        sharedPreferences.edit().putBoolean(AUTOFRIEND_ENABLED, autofriendEnabled).commit();
    }

    public boolean isAutofriendEnabled() {
        return sharedPreferences.getBoolean(AUTOFRIEND_ENABLED, true);
    }

    public int getMatchingProvider() {
        // Defaults to 0, the value of LoginProvider.None.
        return sharedPreferences.getInt(MATCHING_PROVIDER, 0);
    }

    private void setMatchingProvider(int provider) {
        sharedPreferences.edit().putInt(MATCHING_PROVIDER, provider).commit();
    }

    public void setOauthToken(String token) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(FACEBOOK_TOKEN, token);
        e.commit();
    }

    public void setOauthExpire(long expire) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putLong(FACEBOOK_EXPIRE, expire);
        e.commit();
    }

    public void setNotificationsToken(String token) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(PUSH_TOKEN_KEY, token);
        e.commit();
    }

    public String getNotificationsToken() {
        return sharedPreferences.getString(PUSH_TOKEN_KEY, null);
    }

    public long getOauthExpire() {
        // Returns 0 when no expiry has been stored.
        return sharedPreferences.getLong(FACEBOOK_EXPIRE, 0L);
    }

    public String getOauthToken() {
        return sharedPreferences.getString(FACEBOOK_TOKEN, null);
    }

    public void setUserId(int userId) {
        // Writes the static cache as well as the file, so other instances see the new id at once.
        this.userId = userId;
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putInt(USER_ID_KEY, this.userId);
        e.commit();
    }

    public void setUserName(String userName) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(USER_NAME_KEY, userName);
        e.commit();
    }

    public String getUserName() {
        return sharedPreferences.getString(USER_NAME_KEY, null);
    }

    public void setEmail(String email) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(EMAIL_KEY, email);
        e.commit();
    }

    public String getEmail() {
        return sharedPreferences.getString(EMAIL_KEY, null);
    }

    public int getUserId() {
        // Only 0 triggers a reload; any other value is returned as is.
        if (userId == 0) {
            userId = sharedPreferences.getInt(USER_ID_KEY, 0);
        }
        return userId;
    }

    public void setUserAvatarUrl(String avatarUrl) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(USER_AVATAR_URL_KEY, avatarUrl);
        e.commit();
    }

    public String getUserAvatarUrl() {
        return sharedPreferences.getString(USER_AVATAR_URL_KEY, null);
    }

    public void setOauthId(String facebookId) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(USER_FACEBOOK_ID_KEY, facebookId);
        e.commit();
    }

    public String getOauthId() {
        return sharedPreferences.getString(USER_FACEBOOK_ID_KEY, null);
    }

    public void setInviteMode(int mode) {
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putInt(INVITE_MODE, mode);
        e.commit();
    }

    public int getInviteMode() {
        // Returns -1 when no mode has been stored.
        return sharedPreferences.getInt(INVITE_MODE, -1);
    }

    public void setPovioAccessToken(String token) {
        if (token == null || token.length() == 0) {
            new IllegalArgumentException();
        }

        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(POVIO_ACCESS_TOKEN, token);
        e.commit();
    }

    public String getPovioAccessToken() {
        return sharedPreferences.getString(POVIO_ACCESS_TOKEN, null);
    }

    public LoginResponse login(int oauthProvider, LoginActivity.OauthInfo info, String pushToken, boolean inBackground) {
        // Delegates with link provider 0 (None) and no link info, so no account linking is
        // requested.
        return login(oauthProvider, info, pushToken, 0, null, inBackground);
    }

    /**
     * Returns a LoginResponse whose Status is Success, a Link status, OAuthException or Failed;
     * only Success and a reported match leave a stored user id and access token.
     */
    public LoginResponse login(int oauthProvider, LoginActivity.OauthInfo info, String pushToken, int linkProvider, LoginActivity.OauthInfo linkInfo, boolean inBackground) {

        Log.v(TAG, "Authenticating user on server");

        if (!inBackground) {
            // Shown on context when not in background; both return paths below dismiss it.
            progressDialog = ProgressDialog.show(context, context.getString(R.string.progress_dialog_please_wait), context.getString(R.string.login_progress_dialog));
        }

        LoginStatus status = LoginStatus.Failed;
        String matcherAvatarUrl = null;

        try {
            // Stored before the request so that validate can rebuild the same info later; they
            // stay stored even when the login fails.
            setOauthProvider(oauthProvider);
            setOauthToken(info.oauthToken);
            setOauthExpire(info.oauthExpireAt);
            setNotificationsToken(pushToken);
            setUserName(info.displayName);
            setOauthId(info.uid);
            setEmail(info.email);

            // Sent as 0 if the package lookup fails.
            int version = 0;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // getReferrer removes the referrer as it reads it, so it is sent at most once even if
            // this call fails.
            JSONObject userData = API.loginUser(context, oauthProvider, info, pushToken, linkProvider, linkInfo, version, getReferrer());
            // A server error returns early; LoginResponse picks OAuthException or Failed from the
            // error's type, and only the OAuth fields above have been changed.
            if (userData.has("error")) {
                if (!inBackground) {
                    progressDialog.dismiss();
                }
                return new LoginResponse(userData.getJSONObject("error"));
            }

            // getInt, getString and getBoolean throw JSONException on a missing key, which the
            // catch below turns into Failed.
            int newUserId = userData.getInt("id");
            String avatarUrl = userData.getString("avatar_url");
            String povioAccessToken = userData.getString("access_token");

            // exists false from the server marks a new user.
            setIsNewUser(!userData.getBoolean("exists"));
            // A missing has_friends or autofriend key stores false here, unlike the getters'
            // default of true.
            setHasFriends(userData.has("has_friends") && userData.getBoolean("has_friends"));
            setAutofriendEnabled(userData.has("autofriend") && userData.getBoolean("autofriend"));


            // Success is set only after id, avatar and access token are all saved.
            if (povioAccessToken != null) {
                setUserId(newUserId);
                setUserAvatarUrl(avatarUrl);
                setPovioAccessToken(povioAccessToken);
                status = LoginStatus.Success;
            }

            // A match overrides Success: provider 1 gives LinkFacebook even though the user id has
            // already been stored above.
            if (userData.has("match")) {
                JSONObject match = userData.getJSONObject("match");
                matcherAvatarUrl = match.getString("avatar_url");

                // getProvider throws for an unknown id, which the outer catch turns into Failed.
                // Beltatro and None fall to default and also give Failed.
                switch (LoginProvider.getProvider(match.getInt("provider"))) {
                    case Facebook:
                        status = LoginStatus.LinkFacebook;
                        break;
                    case Google:
                        status = LoginStatus.LinkGoogle;
                        break;
                    default:
                        status = LoginStatus.Failed;
                        break;
                }
            }

        } catch (Exception e) {
            // Any preferences written before the exception stay in place.
            Log.e(TAG, "Login failed", e);
            status = LoginStatus.Failed;
        }

        if (!inBackground) {
            progressDialog.dismiss();
        }

        // matcherAvatarUrl is still null unless the match block ran.
        return new LoginResponse(status, matcherAvatarUrl);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static class LoginResponse {
        public LoginResponse(LoginStatus status, String matchAvatarUrl) {
            Status = status;
            MatchAvatarUrl = matchAvatarUrl;
        }

        /**
         * For example {"type":"OAuthException"} gives OAuthException, any other type gives Failed,
         * and a missing type throws JSONException and also gives Failed.
         */
        public LoginResponse(JSONObject error) {
            try {
                if (error.getString("type").equals(OAUTH_EXCEPTION)) {
                    Status = LoginStatus.OAuthException;
                } else {
                    Status = LoginStatus.Failed;
                }
            } catch (JSONException e) {
                Status = LoginStatus.Failed;
            }
        }

        public String MatchAvatarUrl;
        public LoginStatus Status;
        private static final String OAUTH_EXCEPTION = "OAuthException";
    }

    /**
     * Unlike clear, this also drops the referrer, deletes the cache through CommonUtil and removes
     * both local databases.
     */
    public void logout() {
        CommonUtil.deleteCache(context);
        sharedPreferences.edit().clear().commit();
        context.deleteDatabase("povio.db");
        context.deleteDatabase("povio_povs.db");
        // 0 makes getUserId reread the cleared preferences, so the session reads as logged out.
        userId = 0;
    }

    /**
     * Runs in background with no dialog; if no provider was ever stored, getOauthProvider supplies
     * 1, Facebook.
     */
    public LoginResponse validate() {
        return login(getOauthProvider(), getOauthInfo(), getNotificationsToken(), 0, null, true);
    }

    /**
     * Returns false only when GCMRegistrar reports the device as unsupported; true means
     * registration was requested, not that a push token is already available.
     */
    public boolean registerDevice() {

        Log.v(TAG, "Registering device for push token");

        try {
            // checkDevice throws UnsupportedOperationException on devices without GCM support,
            // caught below.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            GCMRegistrar.register(context, context.getString(R.string.gcm_sender_id));
        } catch (UnsupportedOperationException e) {
            return false;
        }

        return true;
    }

    public void setLastLocation(Location location, String address) {
        SharedPreferences.Editor e = sharedPreferences.edit();

        // A null location removes all five keys, after which getLastLocation reads zeros.
        if (location == null) {
            e.remove("user_location_lat");
            e.remove("user_location_lng");
            e.remove("user_location_accuracy");
            e.remove("user_location_address");
            e.remove("user_location_timestamp");
        }
        else {
            // Stored as whole seconds: 5500 ms since the epoch becomes 5.
            long currentTimestamp = new Timestamp((new Date()).getTime()).getTime() / 1000;

            // Coordinates are narrowed from double to float before storing, keeping about seven
            // significant digits.
            e.putFloat("user_location_lat", (float) location.getLatitude());
            e.putFloat("user_location_lng", (float) location.getLongitude());
            e.putFloat("user_location_accuracy", location.getAccuracy());
            e.putString("user_location_address", address);
            e.putLong("user_location_timestamp", currentTimestamp);
        }

        e.commit();
    }

    public Location getLastLocation() {
        // Always returns a Location; with nothing stored it is 0,0 with time 0, so the time is the
        // way to tell it apart.
        Location result = new Location("ApplicationData");
        result.setLatitude(sharedPreferences.getFloat("user_location_lat", 0));
        result.setLongitude(sharedPreferences.getFloat("user_location_lng", 0));
        result.setAccuracy(sharedPreferences.getFloat("user_location_accuracy", 0));
        // The stored value is in seconds, as written by setLastLocation; Location's time is in ms.
        result.setTime(sharedPreferences.getLong("user_location_timestamp", 0) * 1000);
        return result;
    }

    public String getLastLocationAddress() {
        return sharedPreferences.getString("user_location_address", null);
    }

    public int getStoredVersion() {
        // Returns 0 when no version has been stored.
        return sharedPreferences.getInt(STORED_VERSION, 0);
    }

    public void setStoredVersion(int version) {
        sharedPreferences.edit().putInt(STORED_VERSION, version).commit();
    }

    public boolean wasGpsAlertDismissed() {
        return sharedPreferences.getBoolean(GPS_ALERT_DISMISSED, false);
    }

    public void setGpsAlertDismissed(boolean dismissed) {
        sharedPreferences.edit().putBoolean(GPS_ALERT_DISMISSED, dismissed).commit();
    }

    public boolean wasCameraTapHoldDismissed() {
        return sharedPreferences.getBoolean(CAMERA_TAP_HOLD_DISMISSED, false);
    }

    public void setCameraTapHoldDismissed(boolean dismissed) {
        sharedPreferences.edit().putBoolean(CAMERA_TAP_HOLD_DISMISSED, dismissed).commit();
    }

    public boolean wasPingTooltipDismissed() {
        return sharedPreferences.getBoolean(PING_TOOLTIP_DISMISSED, false);
    }

    public void setPingTooltipDismissed(boolean dismissed) {
        sharedPreferences.edit().putBoolean(PING_TOOLTIP_DISMISSED, dismissed).commit();
    }

    public boolean wasCameraTooltipDismissed() {
        return sharedPreferences.getBoolean(CAMERA_TOOLTIP_DISMISSED, false);
    }

    public void setCameraTooltipDismissed(boolean dismissed) {
        sharedPreferences.edit().putBoolean(CAMERA_TOOLTIP_DISMISSED, dismissed).commit();
    }

    public void setLocationServiceEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean(LOCATION_SERVICES_ENABLED, enabled).commit();
    }

    public boolean getLocationServicesEnabled() {
        return sharedPreferences.getBoolean(LOCATION_SERVICES_ENABLED, false);
    }

    public void setOauthProvider(int provider) {
        sharedPreferences.edit().putInt(OAUTH_PROVIDER, provider).commit();
    }

    public int getOauthProvider() {
        // Defaults to 1, which is LoginProvider.Facebook.
        return sharedPreferences.getInt(OAUTH_PROVIDER, 1);
    }

    public void setReferrer(String referrer) {
        sharedPreferences.edit().putString(REFERRER_KEY, referrer).commit();
    }

    /**
     * Reads and then removes the referrer, so a second call returns null.
     */
    private String getReferrer() {
        String referrer = sharedPreferences.getString(REFERRER_KEY, null);
        sharedPreferences.edit().remove(REFERRER_KEY).commit();
        return referrer;
    }

    /**
     * Rebuilds the info that login stored; fields never stored come back null, and the expiry
     * comes back 0.
     */
    public LoginActivity.OauthInfo getOauthInfo() {
        LoginActivity.OauthInfo info = new LoginActivity.OauthInfo();
        info.displayName = getUserName();
        info.email = getEmail();
        info.oauthToken = getOauthToken();
        info.oauthExpireAt = getOauthExpire();
        info.uid = getOauthId();
        return info;
    }

    /**
     * True only for a positive id, so 0 (nothing stored, or after logout) is invalid.
     */
    public boolean isValid() {
        return getUserId() > 0;
    }

    /**
     * Holds each notification type as a two-bit value in the session file, read and written one
     * key per type.
     */
    public static class Settings {
        private final SharedPreferences sharedPreferences;

        public enum Notifications {
            FriendRequest,
            Ping,
            Pov,
            Nice,
            Comment,
            FriendJoined,
        }

        /**
         * Each type gets its own key, for example "settings_notifications_Ping", so renaming a
         * constant strands its stored value.
         */
        private static final String SETTINGS_NOTIFICATIONS_KEY = "settings_notifications_";

        public Settings(Context context) {
            sharedPreferences = context.getSharedPreferences(SessionManager.PREFERENCES_FILE, Context.MODE_PRIVATE);
        }

        public void setNotificationsValue(Notifications type, boolean push, boolean email) {
            // Bit 0 is push and bit 1 is email: push on and email off gives 1, both on give 3.
            int value = ((push? 1:0) + (email? 2:0));
            sharedPreferences.edit().putInt(SETTINGS_NOTIFICATIONS_KEY + type.toString(), value).commit();
        }

        /**
         * These masks match the bits set by setNotificationsValue; EMAIL | PUSH is 3, the default
         * for an unset type.
         */
        private static final int EMAIL = 0b10;
        private static final int PUSH = 0b01;

        public boolean getNotificationsPush(Notifications type) {
            // An unset type counts as on; a stored 2 gives 2 & 1 = 0, so push is off.
            return (sharedPreferences.getInt(SETTINGS_NOTIFICATIONS_KEY + type.toString(), EMAIL | PUSH) & PUSH) == PUSH;
        }

        public boolean getNotificationsEmail(Notifications type) {
            return (sharedPreferences.getInt(SETTINGS_NOTIFICATIONS_KEY + type.toString(), EMAIL | PUSH) & EMAIL) == EMAIL;
        }

        public int getNotificationsValue(Notifications type) {
            return sharedPreferences.getInt(SETTINGS_NOTIFICATIONS_KEY + type.toString(), EMAIL | PUSH);
        }

        /**
         * Stores the int as given with no range check, so values beyond 3 are kept and only their
         * low two bits are read back.
         */
        public void setNotificationsValue(Notifications type, int value) {
            sharedPreferences.edit().putInt(SETTINGS_NOTIFICATIONS_KEY + type.toString(), value).commit();
        }

        /**
         * Nests the six values under a "user" key; a JSONException is ignored and whatever was
         * built so far is returned.
         */
        public JSONObject toJson() {
            JSONObject notifications = new JSONObject();
            JSONObject user = new JSONObject();

            try {
                notifications.put("notif_friend_request", getNotificationsValue(Notifications.FriendRequest));
                notifications.put("notif_ping", getNotificationsValue(Notifications.Ping));
                notifications.put("notif_pov", getNotificationsValue(Notifications.Pov));
                notifications.put("notif_nice", getNotificationsValue(Notifications.Nice));
                notifications.put("notif_comment", getNotificationsValue(Notifications.Comment));
                notifications.put("notif_friend_joined", getNotificationsValue(Notifications.FriendJoined));

                user.put("user", notifications);
            } catch (JSONException e) {}

            return user;
        }

        /**
         * Reads the notif_ keys straight from the given object, so it takes the inner object, not
         * the "user" wrapper made by toJson; a missing key stops the copy there, leaving earlier
         * types already saved.
         */
        public void fromJson(JSONObject notifications) {
            try {
                setNotificationsValue(SessionManager.Settings.Notifications.FriendRequest, notifications.getInt("notif_friend_request"));
                setNotificationsValue(SessionManager.Settings.Notifications.Ping, notifications.getInt("notif_ping"));
                setNotificationsValue(SessionManager.Settings.Notifications.Pov, notifications.getInt("notif_pov"));
                setNotificationsValue(SessionManager.Settings.Notifications.Nice, notifications.getInt("notif_nice"));
                setNotificationsValue(SessionManager.Settings.Notifications.Comment, notifications.getInt("notif_comment"));
                setNotificationsValue(SessionManager.Settings.Notifications.FriendJoined, notifications.getInt("notif_friend_joined"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
