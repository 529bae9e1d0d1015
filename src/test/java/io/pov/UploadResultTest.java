/*
 * Checks that an upload's result toast shows on whichever screen is open, FriendsActivity here,
 * and that the GPS-off prompt appears on the first start of MainActivity but not on the second.
 * The upload test writes a picture, queues it through the activity's PovManager, picks
 * PovUploaderService out of the started services and runs it by hand, then waits for the toast.
 */
package io.pov;

import static io.pov.TestSupport.signedIn;
import static io.pov.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;

import io.pov.activities.FriendsActivity;
import io.pov.activities.MainActivity;
import io.pov.activities.PovUploaderService;
import io.pov.util.PovGenerator;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 22: the upload result on any open screen; the GPS prompt. */
@RunWith(RobolectricTestRunner.class)
public class UploadResultTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        stub.server.StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TestSupport.newProcess();
        // MainActivity and FriendsActivity bind LocationService, which Robolectric would otherwise
        // answer with a null binder.
        TestSupport.serveLocationService();
    }

    @Test
    public void uploadResultReachesAnyOpenScreen() throws Exception {
        signedIn("jo.upload." + System.nanoTime() + "@example.com");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        // Writes a small JPEG to the file PovGenerator.getPictureFile names, so there is a picture
        // for the upload to send.
        try (FileOutputStream picture = new FileOutputStream(PovGenerator.getPictureFile(app))) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        }

        friends.getPovManager().savePovForUpload(null, null);
        friends.getPovManager().uploadLastPov();
        // Other screens and services also start services, so requests are taken from the queue and
        // dropped until the uploader's request is found.
        Intent upload;
        do upload = shadowOf(app).getNextStartedService();
        while (!upload.getComponent().getClassName().equals(PovUploaderService.class.getName()));
        // Robolectric does not run started services, so the uploader is created and started once
        // by hand.
        Robolectric.buildService(PovUploaderService.class, upload).create().startCommand(0, 1);
        // The result must show as a toast while FriendsActivity, not the capture screen, is open.
        waitFor("the upload's result", () -> "Upload complete".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gpsOffPromptsOnce() {
        signedIn("kay.gps." + System.nanoTime() + "@example.com");
        // Turns off the GPS provider before the activity starts, which is what brings up the
        // prompt.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        Robolectric.buildActivity(MainActivity.class).setup().get();
        // The prompt is already shown once setup() returns, so no wait is needed.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.gps_disabled_dialog), shadowOf(prompt).getMessage());
        // Declines with the negative button; idling the looper afterwards lets the click's
        // handlers run.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clears the remembered latest dialog, so a null below proves the second start showed no
        // prompt at all.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
