/*
 * Drives taking, addressing and uploading a photo with Robolectric against the server. A shadow
 * camera hands PovGenerator a real JPEG, the capture screen picks recipients, and runUploader runs
 * the PovUploaderService intent the app started, since Robolectric only records started services.
 * Each test then checks the toast, the upload bar and the feed's top item, and, through API calls,
 * which users' feeds and notifications on the server got the photo. takePicture must come after
 * startMain: it waits for the expected request count before opening the camera.
 */
package io.pov;

import static io.pov.TestSupport.befriend;
import static io.pov.TestSupport.findText;
import static io.pov.TestSupport.signedIn;
import static io.pov.TestSupport.tapRow;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.pov.activities.CaptureActivity;
import io.pov.activities.FriendSelectorActivity;
import io.pov.activities.MainActivity;
import io.pov.activities.PovUploaderService;
import io.pov.api.API;
import io.pov.data.Contact;
import io.pov.data.Pov;
import io.pov.data.SessionManager;
import io.pov.util.PovGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;


/**
 * Job 14: a photo taken with the camera, sent to an asker, uploaded: "Upload complete" and the
 * photo on top of the feed; a failed upload offers retry and cancel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureUploadTest.CameraWithPicture.class, qualifiers = "h1600dp")
public class CaptureUploadTest {

    /** Robolectric's camera, but its picture is a real JPEG (ShadowCamera hands over no bytes). */
    @Implements(Camera.class)
    public static class CameraWithPicture extends ShadowCamera {
        /**
         * The jpeg callback is called at once on the calling thread with an 800×600 picture and a
         * null camera; the shutter and raw callbacks are ignored. In PovGenerator the short side
         * 600 is under POV_SIZE 640, so the sample size stays 1, there is no scaling, and the POV
         * is the centred 600×600 square starting at x = (800 - 600) / 2 = 100.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(jpeg(800, 600), null);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own suffix and
     * its own accounts.
     */
    private final String run = String.valueOf(System.nanoTime());

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void photoForAnAskerIsUploadedAndTopsTheFeed() throws Exception {
        SessionManager session = signedIn("bob" + run + "@example.com");
        int bobId = session.getUserId();
        String bobToken = session.getPovioAccessToken();
        session = signedIn("cid" + run + "@example.com");
        int cidId = session.getUserId();
        String cidToken = session.getPovioAccessToken();
        // The uploader signs in last, and the checks below expect the feed's top photo to be by
        // this user.
        session = signedIn("ann" + run + "@example.com");
        int annId = session.getUserId();
        befriend(bobId, bobToken, annId, session.getPovioAccessToken());
        befriend(cidId, cidToken, annId, session.getPovioAccessToken());
        TestSupport.postPhoto(cidToken);
        // The asker's id comes first: this one request is what takePicture(main, 1) waits for, and
        // the photo is expected to answer it.
        API.userMakePovRequest(app, bobId, annId, bobToken);

        MainActivity main = TestSupport.startMain();
        ActivityController<CaptureActivity> capture = takePicture(main, 1);
        View screen = capture.get().findViewById(R.id.capture_preview_list);
        View share = capture.get().findViewById(R.id.capture_share_button);

        // An extra friend from the selector, then the asker: a photo for askers drops the extras.
        tapRow(screen, app.getString(R.string.capture_add_friends));
        // Robolectric records started activities without launching them, so the friend selector is
        // built here from the intent the capture screen started.
        Intent selectorIntent = shadowOf(capture.get()).getNextStartedActivity();
        FriendSelectorActivity selector = Robolectric.buildActivity(FriendSelectorActivity.class, selectorIntent).setup().get();
        waitFor("friends to pick", () -> findText(selector.getWindow().getDecorView(), "Cid" + run) != null);
        tapRow(selector.getWindow().getDecorView(), "Cid" + run);
        // Going back sets the selector's result, and receiveResult hands it to the capture screen
        // as if the selector had returned.
        selector.onBackPressed();
        shadowOf(capture.get()).receiveResult(selectorIntent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        waitFor("cid as extra friend", () -> findText(screen, "Cid" + run) != null);
        tapRow(screen, "Bob" + run);
        // Choosing the asker while an extra friend is on the list must raise the warning toast.
        assertEquals(app.getString(R.string.requesters_extras_private_warning), ShadowToast.getTextOfLatestToast());

        share.performClick();
        // Sharing closes the capture screen at once; the upload itself only runs once runUploader
        // starts the service.
        assertTrue(capture.get().isFinishing());
        runUploader();
        waitFor("Upload complete", () -> "Upload complete".equals(ShadowToast.getTextOfLatestToast()));
        ListView feed = (ListView) main.findViewById(R.id.feed_list).findViewById(android.R.id.list);
        // The first item after the header views is the top of the feed.
        Pov top = (Pov) feed.getItemAtPosition(feed.getHeaderViewsCount());
        assertEquals(annId, top.author_id);
        assertEquals(View.GONE, main.findViewById(R.id.upload_wrapper).getVisibility());
        // Zero requests left means the one open request was answered by this photo.
        assertEquals(0, main.getNotificationsManager().getRequestsCount());
        // On the server: the photo answers bob's request; cid does not get it.
        JSONArray bobsFeed = API.userFeed(app, bobId, 0, 10, bobToken).getJSONArray("povs");
        // On the asker's server feed the newest photo must be this one, with the asker first in
        // its asked_by list.
        assertEquals(top.id, bobsFeed.getJSONObject(0).getInt("id"));
        assertEquals(bobId, bobsFeed.getJSONObject(0).getJSONArray("asked_by").getJSONObject(0).getInt("id"));
        assertFalse(feed(cidId, cidToken).contains(top.id));
    }

    @Test
    public void twoAskersChosenKeepTheExtraFriendsHidden() throws Exception {
        SessionManager session = signedIn("eve" + run + "@example.com");
        int eveId = session.getUserId();
        String eveToken = session.getPovioAccessToken();
        session = signedIn("fay" + run + "@example.com");
        int fayId = session.getUserId();
        String fayToken = session.getPovioAccessToken();
        session = signedIn("gus" + run + "@example.com");
        int gusId = session.getUserId();
        befriend(eveId, eveToken, gusId, session.getPovioAccessToken());
        befriend(fayId, fayToken, gusId, session.getPovioAccessToken());
        TestSupport.postPhoto(eveToken);
        API.userMakePovRequest(app, eveId, gusId, eveToken);
        API.userMakePovRequest(app, fayId, gusId, fayToken);

        // Two askers are waited for here, one from each friend.
        View screen = takePicture(TestSupport.startMain(), 2).get().findViewById(R.id.capture_preview_list);
        tapRow(screen, "Eve" + run);
        // Tapping one asker redraws the list, so the test waits for the other asker to show before
        // tapping it.
        waitFor("the list again", () -> findText(screen, "Fay" + run) != null);
        tapRow(screen, "Fay" + run);
        // Idling the main looper lets the second tap's updates run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(findText(screen, "Fay" + run) != null);
        // With both askers chosen, the add-friends row must be gone while the askers stay listed.
        assertTrue(findText(screen, app.getString(R.string.capture_add_friends)) == null);
    }

    @Test
    public void failedUploadOffersRetryAndCancel() throws Exception {
        SessionManager session = signedIn("oda" + run + "@example.com");
        int odaId = session.getUserId();
        String odaToken = session.getPovioAccessToken();
        session = signedIn("pia" + run + "@example.com");
        int piaId = session.getUserId();
        String piaToken = session.getPovioAccessToken();
        session = signedIn("ned" + run + "@example.com");
        befriend(odaId, odaToken, session.getUserId(), session.getPovioAccessToken());
        befriend(piaId, piaToken, session.getUserId(), session.getPovioAccessToken());
        MainActivity main = TestSupport.startMain();
        View bar = main.findViewById(R.id.upload_wrapper);

        // A picture the server refuses (no bytes), for an extra friend.
        File picture = PovGenerator.getPictureFile(app);
        Files.write(picture.toPath(), new byte[0]);
        Contact oda = new Contact(odaId, "Oda" + run, null, null, false, true, false, false, false, false);
        main.getPovManager().savePovForUpload(null, Arrays.asList(oda));
        main.getPovManager().uploadLastPov();
        runUploader();
        waitFor("Upload failed", () -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
        // The upload bar and both its buttons must all be showing.
        assertTrue(bar.isShown() && main.findViewById(R.id.upload_bar_retry).isShown() && main.findViewById(R.id.upload_bar_cancel).isShown());
        // The panel drawn on top of the bar is the one that shows them.
        ViewGroup uploadBar = (ViewGroup) ((ViewGroup) bar).getChildAt(0);
        // The last child of the bar's layout is drawn on top, so that panel must be the one
        // holding a visible retry button.
        assertTrue(uploadBar.getChildAt(uploadBar.getChildCount() - 1).findViewById(R.id.upload_bar_retry).isShown());

        // A valid 640×640 JPEG replaces the empty file before the retry, since the upload reads
        // the picture from getPictureFile.
        Files.write(picture.toPath(), jpeg(640, 640));
        main.findViewById(R.id.upload_bar_retry).performClick();
        runUploader();
        waitFor("Upload complete", () -> "Upload complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, bar.getVisibility());
        // The first photo of the local list is taken as the one just sent.
        int sent = main.getPovManager().getAll().get(0).id;
        assertTrue(feed(odaId, odaToken).contains(sent));
        // A photo to everyone with an extra friend: every friend sees it, and the extra friend is told.
        assertTrue(feed(piaId, piaToken).contains(sent));
        JSONArray notes = API.userNotifications(app, odaId, 0, odaToken).getJSONArray("notifications");
        boolean told = false;
        // told becomes true once any notification carries a pov with the sent id; |= keeps it true
        // over later items.
        for (int i = 0; i < notes.length(); i++) told |= notes.getJSONObject(i).has("pov") && notes.getJSONObject(i).getJSONObject("pov").getInt("id") == sent;
        assertTrue(told);

        // Once more, with no picture left: cancel drops the photo.
        main.getPovManager().savePovForUpload(null, null);
        main.getPovManager().uploadLastPov();
        runUploader();
        // The failed upload must bring back the bar with its cancel button.
        waitFor("retry and cancel", () -> main.findViewById(R.id.upload_bar_cancel).isShown());
        main.findViewById(R.id.upload_bar_cancel).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // Cancel must both hide the bar and drop the photo waiting for upload.
        assertFalse(main.getPovManager().hasPovForUpload());
    }

    /** Opens the camera from the feed once the asks have come in, and takes the picture. */
    private static ActivityController<CaptureActivity> takePicture(MainActivity main, int asks) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the delayed contacts fetch
        // The request count is checked before the camera button is pressed, so the capture screen
        // opens with all the asks to choose from.
        waitFor("the requests", () -> main.getNotificationsManager().getRequestsCount() == asks);
        main.findViewById(R.id.feed_capture_button).performClick();
        // The intent MainActivity started for the capture screen is taken and built by hand, with
        // window focus given after setup.
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the countdown
        // The hidden capture_wrapper is taken as the sign that the picture has been taken and the
        // recipient list shown.
        waitFor("the picture", () -> !capture.get().findViewById(R.id.capture_wrapper).isShown());
        return capture;
    }

    /** Runs the upload service that the app started, as Android would. */
    private void runUploader() {
        // Other services the app started are skipped; each getNextStartedService call removes the
        // intent it returns.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(PovUploaderService.class.getName()));
        // The service is created and sent one start command, with flags 0 and start id 1, as
        // Android would after startService.
        Robolectric.buildService(PovUploaderService.class, started).create().startCommand(0, 1);
    }

    /** The ids of the photos in the user's feed on the server. */
    private List<Integer> feed(int userId, String token) throws Exception {
        // Only the photos returned by this single call with 0 and 10 are listed, so a photo beyond
        // them counts as absent.
        JSONArray povs = API.userFeed(app, userId, 0, 10, token).getJSONArray("povs");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < povs.length(); i++) ids.add(povs.getJSONObject(i).getInt("id"));
        return ids;
    }

    /** A real JPEG, as a camera makes one. */
    private static byte[] jpeg(int width, int height) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // Red grows with x and green with y, e.g. x = 400 of 800 gives red 400 * 255 / 800 =
            // 127, so the picture has real content rather than a single colour.
            for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            // ImageIO.write can throw IOException, which the shadow's takePicture does not
            // declare, so failures are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
