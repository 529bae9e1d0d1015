package com.beltatro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.beltatro.android.client.DefaultBeltatroHttpClient;
import com.beltatro.android.client.GsonHttpBodyConverter;
import com.beltatro.android.client.HttpBodyConverter;
import com.beltatro.android.client.HttpClient;
import com.beltatro.android.client.HttpRequest;
import com.beltatro.android.client.HttpResponse;
import com.beltatro.android.client.exception.BeltatroAuthorizationCodeException;
import com.beltatro.android.client.exception.BeltatroHttpException;
import com.beltatro.android.client.exception.BeltatroTokenException;
import com.beltatro.android.client.models.BeltatroToken;
import com.beltatro.android.client.models.TokenResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the Beltatro OAuth sign-in and API calls. Subclasses supply the key/value storage through
 * the four abstract methods. The token and the pending sign-in state live only there, so each call
 * here reads the stored values again.
 */
public abstract class BeltatroBase implements BeltatroPersistentStore {

    /**
     * The base URI for Beltatro Code Exchange API
     */
    public static final String API_URL = "https://api.beltatro.com/";

    /**
     * Base constants
     */
    private static final String UTF_8 = "UTF-8";
    protected static final String SDK_TAG = "beltatro-android-sdk-";

    /**
     * Constants used in HTTP requests.
     */
    public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    public static final String CONTENT_TYPE_APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

    /**
     * Redirect URI parts
     */
    private static final String REDIRECT_URI_PROTOCOL_BASE = "beltatro";
    private static final String REDIRECT_URI_PATH = "authentication";

    /**
     * Shared Constants
     */
    protected static final String PARAM_CLIENT_SECRET = "client_secret";
    protected static final String PARAM_CLIENT_ID = "client_id";
    protected static final String PARAM_CODE = "code";
    protected static final String PARAM_ERROR = "error";
    protected static final String PARAM_SCOPE = "scope";
    protected static final String PARAM_STATE = "state";
    protected static final String PARAM_GRANT_TYPE = "grant_type";
    protected static final String PARAM_REFRESH_TOKEN = "refresh_token";
    protected static final String PARAM_REDIRECT_URI = "redirect_uri";
    protected static final String PARAM_SDK = "sdk";
    protected static final String PARAM_RESPONSE_TYPE = "response_type";

    /**
     * Request code expected in onActivityResult for the SSO authentication.
     */
    private static final int REQUEST_CODE_SSO = 10001;

    private static final boolean FORCE_BROWSER_LOGIN = true;

    /**
     * SDK Constants
     */
    public static final String EXTRA_CLIENT_ID = "com.beltatro.CLIENT_ID";
    public static final String EXTRA_PACKAGE_NAME = "com.beltatro.PACKAGE_NAME";
    public static final String EXTRA_ACCESS_TOKEN = "com.beltatro.ACCESS_TOKEN";
    public static final String EXTRA_REFRESH_TOKEN = "com.beltatro.REFRESH_TOKEN";
    public static final String EXTRA_EXPIRES_IN = "com.beltatro.EXPIRES_IN";

    protected final Map<String, String> domainMap = new HashMap<>();
    protected String mClientId;
    protected String mClientSecret;
    protected String mRedirectUri;

    private final Context mContext;

    private HttpClient mHttpClient;
    private HttpBodyConverter httpBodyConverter;

    private static final String TAG = BeltatroBase.class.getCanonicalName();
    private static final String STATE_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";


    public BeltatroBase(String clientID, String clientSecret, Context context) {
        if (Utils.isNullOrEmpty(clientID)) {
            throw new IllegalArgumentException("Client ID must not be null");
        }
        if (Utils.isNullOrEmpty(clientSecret)) {
            throw new IllegalArgumentException("Client Secret must not be null");
        }

        mClientId = clientID;
        mClientSecret = clientSecret;
        mRedirectUri = REDIRECT_URI_PROTOCOL_BASE + clientID + "://" + REDIRECT_URI_PATH;

        mContext = context;

        // These keys are the only names getUrl can resolve. An unknown name gives a null base URL.
        domainMap.put("oauth2", API_URL + "oauth2");
        domainMap.put("token", API_URL + "oauth2/token");
        domainMap.put("revoke", API_URL + "oauth2/revoke");
    }

    /**
     * Prompt the user to sign in to Beltatro.
     * This will launch a new activity to perform the authorization.
     *
     * @param scope the Beltatro scopes to authorize, formatted separated by spaces.
     */
    public void initiateBeltatroSignIn(Activity activity, String scope) {
        // Clearing the stored state makes getSignInUrl create a fresh random value for this
        // attempt. The callback must bring back exactly that value.
        resetState();

        // The sign-in page opens in whatever app handles ACTION_VIEW. The result comes back as an
        // intent to mRedirectUri, which handleSignInCallback consumes.
        Intent intent = new Intent(Intent.ACTION_VIEW, getSignInUrl(scope));
        activity.startActivity(intent);
    }

    private boolean isBeltatroInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled;
        try {
            pm.getPackageInfo("com.beltatro.android", PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }catch (PackageManager.NameNotFoundException e){
            appInstalled = false;
        }

        return appInstalled;

    }

    /**
     * Entry point into getting Beltatro access to the user.
     */
    public void initiateBeltatroSignIn(Activity activity) {
        initiateBeltatroSignIn(activity, null);
    }

    /**
     * Request Beltatro access be revoked.
     * @throws IOException
     */
    public boolean requestRevokeAccess() throws IOException, BeltatroHttpException {
        Map<String, String> params = new HashMap<>();
        // A stored token is required here. Without one, getBeltatroToken returns null and this line
        // throws NullPointerException.
        params.put("token", getBeltatroToken().getAccessToken());
        params.put("token_type_hint", "access_token");


        byte[] body = generateFormEncodedRequestBody(params);

        Map<String, String> headers = buildSignedApiCallHeaders();
        addBeltatroUserAgent(headers);

        HttpRequest request = new HttpRequest(
                HttpRequest.HttpMethod.POST,
                getUrl("revoke", null),
                headers,
                body,
                CONTENT_TYPE_APPLICATION_X_WWW_FORM_URLENCODED,
                body != null ? body.length : 0
        );


        // The response body is ignored. Returning true only means executeRequest returned without
        // throwing.
        getHttpClient().executeRequest(request, getHttpBodyConverter(), String.class);

        return true;
    }


    /**
     * Returns false for intents not aimed at the redirect URI. Throws when the intent is aimed at
     * it but the state does not match or no code was issued.
     */
    protected boolean isBeltatroSignInCallback(Intent intent)
            throws BeltatroAuthorizationCodeException {
        if (intent == null
                || intent.getData() == null
                || !Utils.matchUris(intent.getData(), Uri.parse(mRedirectUri))) {
            return false;
        }

        String uriState = intent.getData().getQueryParameter(PARAM_STATE);
        // getState never returns empty, because it creates a new value when none is stored. A
        // callback arriving with no stored state, or with no state parameter, therefore always
        // fails here.
        if (!getState().equals(uriState)) {
            throw new BeltatroAuthorizationCodeException(BeltatroAuthorizationCodeException
                    .AuthorizationCodeGrantErrorResponse.INVALID_STATE.getError());
        }

        String code = getAuthorizationCodeFromUri(intent.getData());

        // Without a code, the server's "error" parameter becomes the exception message. That
        // message may be null if the server sent none.
        if (Utils.isNullOrEmpty(code)) {
            String error = intent.getData().getQueryParameter(PARAM_ERROR);
            throw new BeltatroAuthorizationCodeException(error);
        }

        return true;
    }

    private String getAuthorizationCodeFromUri(Uri uri) {
        return uri.getQueryParameter(PARAM_CODE);
    }

    /**
     * To use in the callback after the user has authenticated with the SSO Flow
     * This performs the callback to get the Beltatro access token from the authorization code
     * received from Beltatro.
     *
     * @param intent the Intent that resumed the Activity
     * @return true if the intent was a valid Authorization Callback
     * @throws BeltatroAuthorizationCodeException
     */
    public boolean handleSignInCallback(Intent intent, AuthenticationCallback callback)
            throws BeltatroAuthorizationCodeException {
        if (isBeltatroSignInCallback(intent)) {
            authorizeAndAcquireTokensFromCallback(intent, callback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Processes the result of the SSO sign-in. Needs to be called from
     * {@link android.app.Activity#onActivityResult(int, int, android.content.Intent)}.
     *
     * @param requestCode the requestCode from onActivityResult
     * @param resultCode the resultCode from onActivityResult
     * @param data the intent from onActivityResult
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, AuthenticationCallback callback) {
        // Any other request code also reports a failure, so only results for REQUEST_CODE_SSO
        // should be passed in. A missing expiry extra is stored as 0.
        if (requestCode == REQUEST_CODE_SSO && resultCode == Activity.RESULT_OK) {
            String accessToken = data.getStringExtra(EXTRA_ACCESS_TOKEN);
            String refreshToken = data.getStringExtra(EXTRA_REFRESH_TOKEN);
            int expiresIn = data.getIntExtra(EXTRA_EXPIRES_IN, 0);

            setBeltatroToken(new BeltatroToken(accessToken, refreshToken, expiresIn));
            callback.onAuthenticationSuccess();
        } else {
            callback.onAuthenticationFailure(new BeltatroTokenException(BeltatroTokenException.TokensErrorResponse.INVALID_RESPONSE));
        }
    }
    protected void authorizeAndAcquireTokensFromCallback(final Intent intent,
                                                         final AuthenticationCallback callback)
            throws BeltatroAuthorizationCodeException {
        if (!isBeltatroSignInCallback(intent)) {
            throw new IllegalArgumentException("The intent does not contain a valid" +
                    " authentication callback.");
        }

        // The code is read before the data is cleared. After clearing, the same intent no longer
        // matches the redirect URI, so a redelivered intent cannot start a second exchange of the
        // code.
        String code = getAuthorizationCodeFromUri(intent.getData());
        if (intent != null) {
            intent.setData(null);
        }

        // The token exchange does network I/O, so it runs in doInBackground. The callback fires in
        // onPostExecute. On IOException no error is recorded, so onAuthenticationFailure receives
        // null.
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            BeltatroTokenException error;

            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    requestNewToken(params[0]);
                } catch (BeltatroTokenException e) {
                    this.error = e;
                    return false;
                } catch (IOException e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    if (result) {
                        callback.onAuthenticationSuccess();
                    } else {
                        callback.onAuthenticationFailure(error);
                    }
                }
            }
        };
        task.execute(code);
    }

    public BeltatroToken getBeltatroToken() {
        // A missing or empty stored string means no session, and null is returned.
        String tokenString = getPersistentData(SupportedKey.BELTATRO_TOKEN);
        if (Utils.isNullOrEmpty(tokenString)) {
            return null;
        } else {
            return new BeltatroToken(tokenString);
        }
    }

    public void setBeltatroToken(BeltatroToken t) {
        // t must not be null; its serialized form replaces any stored token.
        setPersistentData(SupportedKey.BELTATRO_TOKEN, t.toSerializedString());
    }

    public boolean hasBeltatroSession() {
        BeltatroToken token = getBeltatroToken();
        return token != null && !token.isTokenExpired();
    }


    protected <T> T apiCall(String apiName, HttpRequest.HttpMethod method,
                            Object outputBody, Class<T> returnType)
            throws BeltatroTokenException, BeltatroHttpException, IOException {
        BeltatroToken token = getBeltatroToken();
        if (token == null) {
            throw new BeltatroTokenException(BeltatroTokenException.TokensErrorResponse.INVALID_TOKEN);
        }

        // The refresh has to happen before the headers are built. buildSignedApiCallHeaders reads
        // the token from storage again and so picks up the new access token.
        if (token.willTokenSoonExpire()) {
            requestRefreshToken();
        }

        Map<String, String> headers = buildSignedApiCallHeaders();
        addBeltatroUserAgent(headers);

        byte[] body;
        if (outputBody == null) {
            // A null outputBody sends an empty JSON-typed body of length 0.
            body = new byte[]{};
        } else {
            body = getHttpBodyConverter().toBody(outputBody, UTF_8);
        }

        HttpRequest request =
                new HttpRequest(method, getUrl(apiName, null), headers, body,
                        CONTENT_TYPE_APPLICATION_JSON, body != null ? body.length : 0);

        HttpResponse<T> response =
                getHttpClient().executeRequest(request, getHttpBodyConverter(), returnType);
        return response.getBody();
    }

    protected <T> T formApiCall(String apiName, HttpRequest.HttpMethod method,
                            String parameters, Class<T> returnType)
            throws BeltatroTokenException, IOException,BeltatroHttpException{
        BeltatroToken token = getBeltatroToken();

        if (token == null) {
            throw new BeltatroTokenException(BeltatroTokenException.TokensErrorResponse.INVALID_TOKEN);
        }

        if (token.willTokenSoonExpire()) {
            requestRefreshToken();
        }

        Map<String, String> headers = buildSignedApiCallHeaders();
        addBeltatroUserAgent(headers);


        // parameters is appended after "?" exactly as given, so the caller must pass a ready query
        // string. No body is sent.
        HttpRequest request =
                new HttpRequest(method, getUrl(apiName, null) + "?" + parameters, headers, null,
                        CONTENT_TYPE_APPLICATION_X_WWW_FORM_URLENCODED, 0);

        HttpResponse<T> response =
                getHttpClient().executeRequest(request, getHttpBodyConverter(), returnType);
        return response.getBody();
    }


    /*----- A B S T R A C T S -----*/
    public abstract void clearAllPersistentData();

    public abstract void clearPersistentData(SupportedKey key);

    public abstract String getPersistentData(SupportedKey key);

    public abstract void setPersistentData(SupportedKey key, String value);

    // Builds the URL for the given endpoint key, appending the parameters as a query
    protected String getUrl(String apiName, Map<String, String> parameters) {
        // Parameter values are percent-encoded and appended in HashMap iteration order. For example
        // {"a":"1","b":"2 3"} gives ".../oauth2?a=1&b=2%203" or ".../oauth2?b=2%203&a=1".
        String url = domainMap.get(apiName);
        if(parameters != null && !parameters.isEmpty()) {
            boolean first = true;
            for (Map.Entry<String, String> item : parameters.entrySet()) {
                String separator = (first) ? "?" : "&";
                url += separator + item.getKey() + "="
                        + Uri.encode(item.getValue());
                first = false;
            }
        }
        Log.d(TAG, url);
        return url;
    }

    /**
     * Get the Beltatro sign-in URL with which to authorize a user.
     *
     * @param scope the scopes to request permission to, separated by spaces.
     * @return a Uri which can be used to log in the user.
     */
    private Uri getSignInUrl(String scope) {
        Map<String, String> param = new HashMap<>();
        param.put(PARAM_CLIENT_ID, mClientId);
        param.put(PARAM_STATE,getState());
        param.put(PARAM_REDIRECT_URI, mRedirectUri);
        // The version comes from the host app's own package, not from this SDK. Version name "2.1"
        // gives "beltatro-android-sdk-2.1".
        param.put(PARAM_SDK, SDK_TAG+getVersion());
        param.put(PARAM_RESPONSE_TYPE, "code");
        // Scope is sent only when it is non-empty.
        if (!Utils.isNullOrEmpty(scope)) {
            param.put(PARAM_SCOPE, scope);
        }

        return Uri.parse(getUrl("oauth2", param));
    }

    private String getVersion() {
        String unknown = "unknown-version";
        PackageInfo packageInfo;

        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return unknown;
        }

        // versionName may be null when the app declares none.
        return packageInfo.versionName;
    }

    /**
     * Creates the form body for the authorization token request.
     *
     * @param authorizationCode the code received that needs an authorization token in exchange
     *
     * @return the encoded request body
     */
    private byte[] buildTokenBody(String authorizationCode) {
        // An empty code is rejected before any request is built.
        if (Utils.isNullOrEmpty(authorizationCode)) {
            throw new IllegalArgumentException("Code can not be empty");
        }

        Map<String, String> params = new HashMap<>();
        params.put(PARAM_GRANT_TYPE, "authorization_code");
        params.put(PARAM_REDIRECT_URI, mRedirectUri);
        params.put(PARAM_CODE, authorizationCode);
        params.put(PARAM_CLIENT_ID, mClientId);
        params.put(PARAM_CLIENT_SECRET, mClientSecret);

        return generateFormEncodedRequestBody(params);
    }

    protected byte[] generateFormEncodedRequestBody(Map<String, String> params) {
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        String body = "";
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            // Keys and values are percent-encoded and joined in map iteration order.
            // {grant_type=refresh_token, client_id=a+b} becomes
            // "grant_type=refresh_token&client_id=a%2Bb".
            body += Uri.encode(pairs.getKey()) + "=" + Uri.encode(pairs.getValue());
            if (it.hasNext()) {
                body += "&";
            }
        }

        byte[] result;
        try {
            result = body.getBytes(UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            // requestNewToken and requestRefreshToken read body.length without a null check.
            result = null;
            Log.e(TAG, "Missing UTF-8 encoding", e);
        }

        return result;
    }

    private byte[] buildRefreshTokenBody() {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_GRANT_TYPE, "refresh_token");
        // getBeltatroToken must be non-null here. requestRefreshToken checks this before calling.
        params.put(PARAM_REFRESH_TOKEN, getBeltatroToken().getRefreshToken());
        params.put(PARAM_CLIENT_ID, mClientId);
        params.put(PARAM_CLIENT_SECRET, mClientSecret);

        return generateFormEncodedRequestBody(params);
    }

    /**
     * Calculates and returns the headers required for signed API calls.
     *
     * @return The headers for the API call
     */
    public Map<String, String> buildSignedApiCallHeaders() {
        /**
         * Format the authorization header
         */
        Map<String, String> headers = new HashMap<>();
        // The access token is read from storage at call time, so it reflects any refresh done just
        // before.
        headers.put("Authorization", " Bearer " + getBeltatroToken().getAccessToken());
        return headers;
    }

    /**
     * Adds the Beltatro User-Agent header.
     *
     * @param headers the headers map to be modified
     */
    protected void addBeltatroUserAgent(Map<String, String> headers) {
        String locale = Locale.getDefault().toString();
        Resources resources = mContext.getApplicationContext().getResources();
        // Example: "Beltatro/2.1 (Linux;  Android 13; en_US; Maker Model Build/XYZ;  Density/2.0)".
        // Density falls back to "unknown" when resources are null.
        headers.put("User-Agent", "Beltatro/" + getVersion() +
                " (Linux; " + " Android " + Build.VERSION.RELEASE + "; " + locale +
                "; " + Build.MANUFACTURER + " " + Build.MODEL + " Build/" + Build.DISPLAY +
                "; " + " Density/" + (resources != null ? resources.getDisplayMetrics().density : "unknown") + ")");
    }

    /**
     * Requests a new authorization token.
     *
     * @param authorizationCode the authorization code to exchange for a new authorization token
     *
     * @throws com.beltatro.android.client.exception.BeltatroTokenException
     * @throws java.io.IOException
     */
    void requestNewToken(String authorizationCode)
            throws BeltatroTokenException, IOException {
        Log.d(TAG, "Requesting new token.");
        byte[] body = buildTokenBody(authorizationCode);

        Map<String, String> headers = new HashMap<>();
        addBeltatroUserAgent(headers);

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST, getUrl("token", null), headers, body,
                CONTENT_TYPE_APPLICATION_X_WWW_FORM_URLENCODED, body.length);

        HttpResponse<TokenResponse> response = null;
        try {
            response = getHttpClient().executeRequest(request, new GsonHttpBodyConverter<TokenResponse>(), TokenResponse.class);
        } catch (BeltatroHttpException e) {
            Log.e(TAG, "Error when fetching new token", e);
            // parseBeltatroTokenError always throws, so updateBeltatroToken is reached only after a
            // successful request.
            parseBeltatroTokenError(e);
        }

        updateBeltatroToken(response);
    }

    /**
     * Requests a new authorization token using the refresh token in the current
     * token response.
     *
     * @throws com.beltatro.android.client.exception.BeltatroTokenException
     * @throws java.io.IOException
     */
    public void requestRefreshToken() throws BeltatroTokenException, IOException {
        Log.d(TAG, "Refreshing token.");
        byte[] body;
        // A refresh needs the stored refresh token, so no stored token means INVALID_TOKEN.
        if (getBeltatroToken() == null) {
            throw new BeltatroTokenException(BeltatroTokenException.TokensErrorResponse.INVALID_TOKEN);
        }

        /**
         * Requests a new token
         */
        body = buildRefreshTokenBody();

        Map<String, String> headers = new HashMap<>();
        addBeltatroUserAgent(headers);

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST, getUrl("token", null), headers, body,
                CONTENT_TYPE_APPLICATION_X_WWW_FORM_URLENCODED, body.length);

        HttpResponse<TokenResponse> response = null;
        try {
            response = getHttpClient()
                    .executeRequest(request, new GsonHttpBodyConverter<TokenResponse>(), TokenResponse.class);
        } catch (BeltatroHttpException e) {
            parseBeltatroTokenError(e);
        }

        updateBeltatroToken(response);
    }

    /**
     * Always throws. The exception message is parsed as JSON and its "error" field is used. For
     * example {"error":"invalid_grant"} gives BeltatroTokenException("invalid_grant"). A non-JSON
     * message, or one without "error", gives INVALID_REQUEST.
     */
    private void parseBeltatroTokenError(BeltatroHttpException e) throws BeltatroTokenException {
        try {
            String message = e.getMessage();
            JSONObject jsonObject = new JSONObject(message);
            throw new BeltatroTokenException(jsonObject.getString(PARAM_ERROR));
        } catch (JSONException ex) {
            throw new BeltatroTokenException(BeltatroTokenException.TokensErrorResponse.INVALID_REQUEST);
        }
    }

    protected void updateBeltatroToken(HttpResponse<TokenResponse> response) throws BeltatroTokenException {
        if (response == null) {
            throw new BeltatroTokenException(BeltatroTokenException.TokensErrorResponse.INVALID_RESPONSE);
        } else {
            TokenResponse token = response.getBody();

            // A response body that carries an error field is rejected before anything is stored.
            // On success the stored token is replaced entirely.
            if (!Utils.isNullOrEmpty(token.getError())) {
                throw new BeltatroTokenException(token.getError());
            }

            setBeltatroToken(new BeltatroToken(token.getAccessToken(),
                    token.getRefreshToken(), token.getExpiresIn()));
        }
    }

    protected HttpClient getHttpClient() {
        // Created on first use and then reused for the life of this instance.
        if (mHttpClient == null) {
            mHttpClient = new DefaultBeltatroHttpClient(mContext);
        }
        return mHttpClient;
    }

    protected HttpBodyConverter getHttpBodyConverter() {
        if (httpBodyConverter == null) {
            httpBodyConverter = new GsonHttpBodyConverter<>();
        }
        return httpBodyConverter;
    }

    /**
     * Reset all parameters expecting a response in the redirect.
     */
    private void resetState() {
        clearPersistentData(SupportedKey.STATE);
    }

    protected String getState() {
        String state = getPersistentData(SupportedKey.STATE);
        // A missing or empty state is replaced by a new random value and stored. Later calls
        // return the same value until resetState clears it.
        if (Utils.isNullOrEmpty(state)) {
            state = setState(randomString());
        }
        return state;
    }

    private String setState(String state) {
        setPersistentData(SupportedKey.STATE, state);
        return state;
    }

    private synchronized String randomString() {
        Random generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        // nextInt(24) yields 0 to 23, so the state is 24 to 47 characters long. Each character is
        // drawn from the 62 letters and digits in STATE_CHARACTERS by SecureRandom.
        for (int i = 24 + generator.nextInt(24); i > 0; --i)
            randomStringBuilder.append(STATE_CHARACTERS.charAt(generator.nextInt(STATE_CHARACTERS.length())));

        return randomStringBuilder.toString();
    }
}
