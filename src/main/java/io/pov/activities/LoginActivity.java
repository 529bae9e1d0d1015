/*
 * Signs the user in through Facebook sessions, a Google Plus client or the Beltatro API, and each
 * provider that yields an authenticated identity starts a LoginTask. The task gathers a token and
 * profile fields into an OauthInfo off the main thread and passes them to SessionManager.login. On
 * success, showFeedOrOnboarding sends the user to onboarding or the main feed and finishes this
 * activity. When linkWithProvider is not None, the task runs in linking mode: it sends the stored
 * OauthInfo of the existing provider together with a freshly fetched one for the linking provider.
 * The Facebook session is kept as the library's active session and is replaced with a new one
 * after a failed or closed login.
 */
package io.pov.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.beltatro.android.AuthenticationCallback;
import com.beltatro.android.BeltatroAPI;
import com.beltatro.android.client.exception.BeltatroAuthorizationCodeException;
import com.beltatro.android.client.models.User;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import io.pov.R;
import io.pov.data.SessionManager;
import io.pov.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends DefaultActivity
        implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    private final String TAG = LoginActivity.class.getSimpleName();
    private BeltatroAPI beltatro;
    private PlusClient googlePlusClient;
    /**
     * Bundle key under which pendingPublishReauthorization is written in onSaveInstanceState and
     * read back in onCreate when the activity is recreated.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * Passed to startResolutionForResult; onActivityResult reconnects the Google client only when
     * this code returns with RESULT_OK, and forwards every other result to the Facebook session.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * Read permission that openFacebookSession puts on every open request it builds.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("email");
    private boolean pendingPublishReauthorization = false;

    private SessionManager sessionManager;

    /**
     * Shared by all LoginTask instances: onPreExecute creates a dialog only when none is showing,
     * and onPostExecute dismisses it and nulls it, so overlapping tasks reuse one dialog.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Starts by allowing single sign-on; onSessionStateChange switches it to SUPPRESS_SSO after a
     * failed or closed session, so later opens through openFacebookSession skip single sign-on.
     */
    private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
    /**
     * None means a plain login; any other value makes LoginTask fetch a fresh token for this
     * provider and send it alongside the stored one.
     */
    private SessionManager.LoginProvider linkWithProvider = SessionManager.LoginProvider.None;

    private AuthenticationCallback beltatroAuthenticationCallback = new AuthenticationCallback() {
        @Override
        public void onAuthenticationSuccess() {
            Log.v(TAG, "Authentication succeeded!");
            // Passes linkWithProvider through, so a Beltatro sign-in also runs in linking mode
            // when one is set; the "" argument is ignored by doInBackground.
            new LoginTask(LoginActivity.this, SessionManager.LoginProvider.Beltatro, linkWithProvider)
                    .execute("");
        }

        @Override
        public void onAuthenticationFailure(Exception e) {
            Log.v(TAG, "Authentication failed", e);
            Toast.makeText(LoginActivity.this, "Login with Beltatro failed", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Added in onStart, removed in onStop and set on each open request, so session changes reach
     * onSessionStateChange only while the activity is started.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sessionManager = new SessionManager(this);

        // These scopes match the SCOPE string in getGoogleOauthInfo. The client does not connect
        // here; it connects only on the Google button or after a successful resolution.
        googlePlusClient = new PlusClient.Builder(this, this, this)
                .setScopes("https://www.googleapis.com/auth/plus.login",
                        "https://www.googleapis.com/auth/plus.me",
                        "https://www.googleapis.com/auth/userinfo.email")
                .build();

        if (savedInstanceState != null) {
            // As part of the init, preserve the state machine for auth.
            pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }

        // An existing active session is reused. Otherwise one is restored from saved state or
        // created fresh, and a session that loaded a cached token (CREATED_TOKEN_LOADED) is opened
        // at once, so a returning user needs no button press.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }

            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                openFacebookSession(session);
            }
        }

        // Built before onResume runs, which reads the launch intent through this object.
        beltatro = new BeltatroAPI(this, getString(R.string.beltatro_id), getString(R.string.beltatro_secret));

        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().addCallback(statusCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(statusCallback);
        }
    }

    // check if this activity has been called back from Beltatro
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Checked on every resume because the Beltatro sign-in result arrives as the intent that
            // brings this activity back.
            boolean isCallback = beltatro.handleSignInCallback(getIntent(), beltatroAuthenticationCallback);
            // The Beltatro sign-in result is delivered through the intent that brings this
            // activity back, so it is checked on every resume.
            Log.d(TAG, "Intent is " + (isCallback ? "" : "not") + " a Beltatro authentication callback");
        } catch (BeltatroAuthorizationCodeException e) {
            Log.v(TAG, "Beltatro authorization error", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed resolution does not match here and falls through to the Facebook
        // handler like any other result.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
            googlePlusClient.connect();
        } else {
            // Facebook
            Session.getActiveSession().onActivityResult(
                    this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        Session session = Session.getActiveSession();
        // Stored so that Session.restoreSession in onCreate can rebuild the session after
        // recreation.
        Session.saveSession(session, outState);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Back first returns from the login screen to the welcome screen; only from the welcome
        // screen does the default back action run.
        if (!isWelcomeScreenVisible()) {
            showWelcomeScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Without a resolution nothing is done and the client stays disconnected; if the
        // resolution intent cannot be sent, a plain reconnect is tried instead.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                googlePlusClient.connect();
            }
        }
    }

    @Override
    public void onConnected() {

        Log.v(TAG, "onConnected");
        // A server login runs only when no access token is stored or the stored user id is 0;
        // otherwise the stored session is used directly.
        String povioToken = sessionManager.getPovioAccessToken();
        if (povioToken == null || sessionManager.getUserId() == 0)
            new LoginTask(this, SessionManager.LoginProvider.Google, linkWithProvider).execute("");
        else {
            showFeedOrOnboarding();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // A failed login shows a message and swaps in a new active session with single sign-on
        // suppressed, so the next attempt starts from a fresh, unopened session.
        if (state == SessionState.CLOSED_LOGIN_FAILED) {
            Toast.makeText(getBaseContext(), "Facebook login failed. Please try again.", Toast.LENGTH_LONG).show();
            loginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
            Session.setActiveSession(new Session(this));
        } else if (state.isOpened()) {
            // In linking mode the main provider comes from the stored oauth provider value, and
            // linkWithProvider is the one whose token is fetched fresh.
            if (linkWithProvider != SessionManager.LoginProvider.None) {
                new LoginTask(this,
                        SessionManager.LoginProvider.getProvider(getSessionManager().getOauthProvider()),
                        linkWithProvider).execute("");
            } else {
                // check server based validity
                if (!sessionManager.isValid()) {
                    new LoginTask(this,
                            SessionManager.LoginProvider.Facebook,
                            SessionManager.LoginProvider.None).execute("");
                } else {
                    showFeedOrOnboarding();
                }
            }
        } else if (state.isClosed()) {
            // Any other closed state resets the session the same way as a failed login, but
            // without a message.
            loginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
            Session.setActiveSession(new Session(this));
        }
    }

    private void initiateFacebookSignup() {
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed is opened through openFacebookSession so
        // that PERMISSIONS and loginBehavior apply. A used session instead goes through
        // openActiveSession with the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            openFacebookSession(session);
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    private void openFacebookSession(Session session) {
        Session.OpenRequest openRequest = new Session.OpenRequest(this);
        openRequest.setCallback(statusCallback);
        openRequest.setPermissions(PERMISSIONS);
        openRequest.setLoginBehavior(loginBehavior);
        session.openForRead(openRequest);
    }

    private void refreshView() {

        // The Google button is hidden when Play services are unavailable, so onGoogleLoginClicked
        // can only be reached when the client can attempt a connection.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext()) != ConnectionResult.SUCCESS) {

            View button = findViewById(R.id.login_google);
            button.setVisibility(View.GONE);
        }
    }

    public void onLoginClicked(View v) {
        showLoginScreen();
    }

    public void onGoogleLoginClicked(View v) {
        // The outcome arrives asynchronously in onConnected or onConnectionFailed.
        googlePlusClient.connect();
    }

    public void onFacebookLoginClicked(View v) {
        initiateFacebookSignup();
    }

    public void onFacebookSignupClicked(View v) {
        initiateFacebookSignup();
    }

    public void onBeltatroSignupClicked(View v) {
        // The Beltatro scopes requested are basic profile and email, both read-only.
        beltatro.initiateBeltatroSignIn(this, "profile.basic.r profile.email.r");
    }

    public void onLoginBackClicked(View view) {
        showWelcomeScreen();
    }


    /**
     * Helper method to take user to onboard-screens or feed based on if they are new/existing
     * or to prompt to link account
     */
    private void showFeedOrOnboarding() {
        // Runs on every successful path, so the Google client is released before leaving or while
        // waiting for a link.
        googlePlusClient.disconnect();

        Intent intent = null;
        // A positive value means the server matched another provider's account: 1 maps to Facebook
        // and any other positive value to Google. No intent is built, so the activity stays open.
        if (sessionManager.getMatchingProvider() > 0) {
            // we need to get user to link with the matching provider
            // TODO: show the screen e.g show Google/Facebook LoginButton
            String providerName = "Google";
            if (sessionManager.getMatchingProvider() == 1) {
                providerName = "Facebook";
            }
            Toast.makeText(getApplicationContext(), "Ask user to link with " + providerName + " to continue", Toast.LENGTH_LONG).show();
        } else if (sessionManager.getIsNewUser() && !sessionManager.hasFriends()) {
            intent = new Intent(this, OnboardingActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("first_time", sessionManager.getIsNewUser());
        }

        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    private void showLoginScreen() {
        findViewById(R.id.welcome_screen).setVisibility(View.GONE);
        findViewById(R.id.login_screen).setVisibility(View.VISIBLE);
    }

    private void showWelcomeScreen() {
        findViewById(R.id.welcome_screen).setVisibility(View.VISIBLE);
        findViewById(R.id.login_screen).setVisibility(View.GONE);
    }

    private boolean isWelcomeScreenVisible() {
        return (findViewById(R.id.welcome_screen).getVisibility() == View.VISIBLE);
    }

    /**
     * Plain holder filled by the provider fetchers. Only the Facebook fetcher sets gender and
     * oauthExpireAt; the Google and Beltatro paths leave gender null and the expiry at 0.
     */
    public static class OauthInfo {
        public String oauthToken;
        public long oauthExpireAt;

        public String displayName;
        public String email, uid, gender;
    }

    /**
     * Declared as an inner class so it can reach progressDialog, sessionManager, googlePlusClient
     * and beltatro of the enclosing activity.
     */
    public class LoginTask extends AsyncTask<String, Integer, SessionManager.LoginResponse> {
        private Context context;
        private SessionManager.LoginProvider provider;
        private SessionManager.LoginProvider linkingProvider;

        public LoginTask(Context ctx, SessionManager.LoginProvider provider, SessionManager.LoginProvider linkingProvider) {
            context = ctx;
            this.provider = provider;
            this.linkingProvider = linkingProvider;
        }

        @Override
        protected SessionManager.LoginResponse doInBackground(String... param) {

            SessionManager.LoginResponse result;

            OauthInfo oauthInfo = null, linkingOauthInfo = null;

            try {
                // A plain login fetches info only for provider. Linking reuses the stored
                // OauthInfo and fetches fresh info for linkingProvider; only Facebook and Google
                // are accepted as linking providers, and any other value throws, which ends as a
                // Failed response.
                if (linkingProvider == SessionManager.LoginProvider.None) {
                    if (provider == SessionManager.LoginProvider.Facebook) {
                        oauthInfo = getFacebookOauthInfo();
                    } else if (provider == SessionManager.LoginProvider.Google) {
                        oauthInfo = getGoogleOauthInfo();
                    } else if (provider == SessionManager.LoginProvider.Beltatro) {
                        oauthInfo = getBeltatroOauthInfo();
                    }
                } else {
                    // We have to get the new token for linkingProvider and use it.
                    oauthInfo = getSessionManager().getOauthInfo();
                    if (linkingProvider == SessionManager.LoginProvider.Facebook) {
                        linkingOauthInfo = getFacebookOauthInfo();
                    } else if (linkingProvider == SessionManager.LoginProvider.Google) {
                        linkingOauthInfo = getGoogleOauthInfo();
                    } else {
                        throw new UnsupportedOperationException();
                    }
                }
                // The trailing true is passed through to SessionManager.login unchanged. Any
                // exception from the fetchers or the login is caught below, so onPostExecute
                // always receives a non-null response.
                result = sessionManager.login(
                        provider.getValue(),
                        oauthInfo,
                        sessionManager.getNotificationsToken(),
                        linkingProvider.getValue(),
                        linkingOauthInfo,
                        true);
            } catch (Exception ex) {
                Log.w(TAG, "Error fetching user info from oauth.", ex);
                // Failures become a response with a null second argument rather than an exception,
                // so the UI thread always decides what to show.
                result = new SessionManager.LoginResponse(SessionManager.LoginStatus.Failed, null);
            }

            return result;
        }

        @Override
        protected void onPostExecute(SessionManager.LoginResponse result) {

            // dismiss dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A failed login closes any active Facebook session, even when Google or Beltatro was
            // the provider used.
            if (result.Status == SessionManager.LoginStatus.Failed) {
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().close();
                }
                Toast.makeText(context, "Login to Povio failed. Please try again.", Toast.LENGTH_LONG).show();
            } else if (result.Status == SessionManager.LoginStatus.Success) {
                showFeedOrOnboarding();
            } else {
                // Any status other than Failed or Success only shows a generic message and leaves
                // the screen as it is.
                Toast.makeText(LoginActivity.this, "Unknown login error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(context,
                        context.getString(R.string.progress_dialog_please_wait),
                        context.getString(R.string.login_progress_dialog));
                progressDialog.setCancelable(true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // TODO: make a progress bar
        }

        private OauthInfo getFacebookOauthInfo() {

            OauthInfo oi;

            Session session = Session.getActiveSession();
            if (session == null) {
                oi = null;
            } else {
                // The Graph "/me" request runs synchronously, which is possible because this
                // method only runs from doInBackground on a worker thread.
                Request request = new Request(session, "/me");
                Response response = Request.executeAndWait(request);
                GraphUser me = response.getGraphObjectAs(GraphUser.class);

                oi = new OauthInfo();

                oi.displayName = me.getName();

                oi.uid = me.getId();
                oi.email = (String) me.getProperty("email");
                oi.gender = (String) me.getProperty("gender");

                oi.oauthToken = session.getAccessToken();
                // The expiry date is stored as epoch milliseconds from Date.getTime.
                oi.oauthExpireAt = session.getExpirationDate().getTime();
            }

            return oi;
        }

        /**
         * Any failure while reading the Beltatro profile or token is logged and rethrown wrapped
         * in an IOException, so doInBackground turns it into a Failed response.
         */
        private OauthInfo getBeltatroOauthInfo() throws IOException, GoogleAuthException, JSONException {
            OauthInfo oi;
            try {
                User beltatroUser = beltatro.getCurrentProfile();
                oi = new OauthInfo();
                oi.displayName = beltatroUser.getName();
                oi.email = beltatroUser.getEmail();
                oi.oauthToken = beltatro.getBeltatroToken().getAccessToken();
                oi.uid = beltatroUser.getId();
                return oi;
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        }

        /**
         * Needs a connected googlePlusClient. It makes two network calls: one for an access token
         * through GoogleAuthUtil, then one to the userinfo endpoint with that token as a Bearer
         * header to read the email. On any failure it revokes access, disconnects and returns null
         * instead of throwing.
         */
        private OauthInfo getGoogleOauthInfo() throws IOException, GoogleAuthException, JSONException {

            try {
                OauthInfo oi = new OauthInfo();
                Person person = googlePlusClient.getCurrentPerson();

                oi.uid = person.getId();
                oi.displayName = person.getDisplayName();

                String accountName = googlePlusClient.getAccountName();
                // GoogleAuthUtil takes "oauth2:" followed by space-separated scopes; these are the
                // same three scopes given to the client builder.
                String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email";

                oi.oauthToken = GoogleAuthUtil.getToken(
                        LoginActivity.this,
                        accountName,
                        SCOPE);

                URL url = new URL("https://www.googleapis.com/oauth2/v1/userinfo");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Authorization", "Bearer " + oi.oauthToken);
                InputStream inStream = urlConnection.getInputStream();

                // The whole response body is read into a string and parsed as JSON; getString
                // throws if the "email" field is absent, which leads to the catch below.
                oi.email = new JSONObject(CommonUtil.streamToString(inStream)).getString("email");
                return oi;

            } catch (Exception e) {
                googlePlusClient.revokeAccessAndDisconnect(null);

                e.printStackTrace();
                return null;
            }

        }
    }

}
