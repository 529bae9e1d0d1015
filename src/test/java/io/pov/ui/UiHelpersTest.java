/*
 * Checks two things. CheatSheet.showCheatSheet shows at most the capped number of toasts for one
 * id and refuses empty text. RequestsCountDrawable paints a red badge with a white count into a
 * real bitmap.
 */
package io.pov.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import io.pov.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 24: the tooltip capped per id, and the count badge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the badge
public class UiHelpersTest {

    @Test
    public void cheatSheetShowsUpToItsCapAndBadgeIsRedWithWhiteCount() {
        Context app = RuntimeEnvironment.getApplication();
        View anchor = new View(app);
        // Empty text returns false and shows no toast, before any real call is made.
        assertFalse(CheatSheet.showCheatSheet(7, anchor, "", 2));
        assertEquals(0, ShadowToast.shownToastCount());
        // With a cap of 2 for id 7, calls one and two each show a toast with the text in
        // R.id.text. The third returns false and the count stays at 2.
        for (int shown = 1; shown <= 2; shown++) {
            assertTrue(CheatSheet.showCheatSheet(7, anchor, "Ask a friend", 2));
            assertEquals(shown, ShadowToast.shownToastCount());
            TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
            assertEquals("Ask a friend", text.getText().toString());
        }
        assertFalse(CheatSheet.showCheatSheet(7, anchor, "Ask a friend", 2));
        assertEquals(2, ShadowToast.shownToastCount());

        // A 40 by 30 bitmap has 1200 pixels, drawn with native graphics so the pixels can be read
        // back.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        new RequestsCountDrawable(app, "8").draw(new Canvas(bitmap));
        int red = 0, white = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // Only exact matches of rgb(204, 12, 21) count. Edge pixels blended by
                // antialiasing do not, so the thresholds below are low.
                if (p == Color.rgb(204, 12, 21)) red++;
                // White is any opaque pixel with each channel above 230, which lets the digit's
                // smoothed pixels count.
                if (Color.alpha(p) == 255 && Color.red(p) > 230 && Color.green(p) > 230 && Color.blue(p) > 230) white++;
            }
        }
        assertTrue("red badge: " + red, red > 20);
        assertTrue("white count: " + white, white > 3);
    }
}
