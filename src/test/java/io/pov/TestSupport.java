package io.pov;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Shared steps for the tests: waiting for background work to reach the main thread. */
public class TestSupport {

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets activities bind LocationService as Android would (Robolectric hands a null binder). */
    public static void serveLocationService() {
        boundLocationService().create();
    }

    /** The service that binding hands out, not yet created. */
    private static org.robolectric.android.controller.ServiceController<io.pov.activities.LocationService> boundLocationService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent intent = new android.content.Intent(app, io.pov.activities.LocationService.class);
        org.robolectric.android.controller.ServiceController<io.pov.activities.LocationService> service = org.robolectric.Robolectric.buildService(io.pov.activities.LocationService.class, intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        return service;
    }

    /**
     * A user made (or found again, by email) through the app's own login, SessionManager.login →
     * API.loginUser, against the stand-in server, as a Google sign-in; the session then holds this
     * user (sign in the device's owner last). The name comes from the email: "ann.x@..." → "Ann X".
     */
    public static io.pov.data.SessionManager signedIn(String email) {
        stub.server.StubServer.start();
        io.pov.activities.LoginActivity.OauthInfo info = new io.pov.activities.LoginActivity.OauthInfo();
        StringBuilder name = new StringBuilder();
        for (String part : email.split("@")[0].split("\\.")) {
            name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        info.uid = "google-" + email;
        info.displayName = name.toString();
        info.email = email;
        info.oauthToken = "oauth-" + email;
        io.pov.data.SessionManager session = new io.pov.data.SessionManager(org.robolectric.RuntimeEnvironment.getApplication());
        io.pov.data.SessionManager.LoginResponse response = session.login(io.pov.data.SessionManager.LoginProvider.Google.getValue(), info, null, true);
        org.junit.Assert.assertEquals(io.pov.data.SessionManager.LoginStatus.Success, response.Status);
        return session;
    }

    /**
     * MainActivity started and shown as the launcher starts it, with its LocationService, which (as
     * on a device, where binding creates it after the screen has resumed) sees a visible screen.
     */
    public static io.pov.activities.MainActivity startMain() {
        org.robolectric.android.controller.ServiceController<io.pov.activities.LocationService> service = boundLocationService();
        io.pov.activities.MainActivity main = org.robolectric.Robolectric.buildActivity(io.pov.activities.MainActivity.class).setup().get();
        service.create();
        return main;
    }

    /**
     * Puts back the app's static state as a new app process has it: Robolectric keeps static
     * fields from one test to the next, and the app keeps the feed, the user's id and flags there.
     */
    public static void newProcess() throws Exception {
        Object[][] fields = {
                {io.pov.ui.PovView.class, "currentUserId", 0},
                {io.pov.data.SessionManager.class, "userId", 0},
                {io.pov.data.PovManager.class, "feedPovs", new java.util.Vector<io.pov.data.Pov>()},
                {io.pov.fragments.FeedFragment.class, "endOfFeed", false},
                {io.pov.activities.DefaultActivity.class, "inviteModeLoaded", false},
                {io.pov.fragments.ContactsFragment.class, "hidePingedContacts", false}};
        for (Object[] f : fields) {
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
        noFacebookSession();
    }

    /** Makes two users friends through the app's API: a friend request and its acceptance. */
    public static void befriend(int userId, String token, int otherId, String otherToken) throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        io.pov.api.API.userFollowContact(ctx, otherId, token);
        org.json.JSONArray requests = io.pov.api.API.userFollowRequests(ctx, otherId, otherToken).getJSONArray("follow_requests");
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getInt("sender_id") == userId) {
                io.pov.api.API.userFollowRequestAccept(ctx, otherId, requests.getJSONObject(i).getInt("id"), otherToken);
            }
        }
    }

    /**
     * Another device's upload: a photo to everyone from the user with this token, sent as
     * PovUploaderService sends it (multipart POST /povs with the image and its timestamp).
     * Returns the pov's id.
     */
    public static int postPhoto(String token) throws Exception {
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        String boundary = "pov" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"timestamp\"\r\n\r\n"
                + System.currentTimeMillis() / 1000 + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"pov.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        body.write(jpeg.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                ctx.getString(R.string.api_url) + "/povs?access_token=" + token).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.getOutputStream().write(body.toByteArray());
        String response = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new org.json.JSONObject(response).getJSONObject("pov").getInt("id");
    }

    /** Makes the activity anew, as Android does on turning the phone, and lets that run. */
    public static void recreate(android.app.Activity activity) {
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many content observers of this fragment class are registered for this URI. */
    public static int observers(Class<?> fragment, android.net.Uri uri) {
        int n = 0;
        for (android.database.ContentObserver o : shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(uri)) {
            if (o.getClass().getEnclosingClass() == fragment) n++;
        }
        return n;
    }

    /** The first shown view under root with exactly this text, or null. */
    public static android.view.View findText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && root.isShown()
                && text.equals(((android.widget.TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of a list (the list's own child) that shows this text, as a finger would. */
    public static void tapRow(android.view.View root, String text) {
        android.view.View row = findText(root, text);
        if (row == null) fail("no row shows " + text);
        while (!(row.getParent() instanceof android.widget.AbsListView)) row = (android.view.View) row.getParent();
        android.widget.AbsListView list = (android.widget.AbsListView) row.getParent();
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
    }

    /** The first shown text field under root with this hint, or null. */
    public static android.widget.EditText findHint(android.view.View root, String hint) {
        if (root instanceof android.widget.EditText && root.isShown() && hint.contentEquals(((android.widget.EditText) root).getHint())) {
            return (android.widget.EditText) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.EditText found = findHint(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * No Facebook session, as on a new device: the SDK keeps its active session and its application
     * context (whose preferences hold its token cache) in statics, which Robolectric keeps from one
     * test to the next, and an earlier test's login screen may still install a session when its
     * callbacks run.
     */
    private static void noFacebookSession() {
        com.facebook.Session.setActiveSession(null);
        shadowOf(Looper.getMainLooper()).idle();
        com.facebook.Session.setActiveSession(null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.facebook.Session.class, "staticContext", null);
    }
}
