/*
 * Drives a first launch of Main under Robolectric: it waits for loading to end, checks the home
 * tabs, then finds the setup dialog, decodes its QR image with ZXing and compares the text with
 * main.activationUrl(). Clicking "Continue to player" must close the dialog and store both setup
 * flags in main.pref. A second activity is then built and must show home without a new dialog,
 * which holds when the latest dialog is still the first one.
 */
package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    @Test
    public void firstStartShowsHomeAndSetupUntilContinued() throws Exception {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // The home labels appear only once loading ends, so the main looper is idled until
        // progress reports it is no longer loading.
        Screen.idleUntil(() -> !main.progress.loading());
        View home = main.getWindow().getDecorView();
        assertNotNull(Screen.text(home, "Live TV"));
        assertNotNull(Screen.text(home, "Movies"));
        assertNotNull(Screen.text(home, "Series"));
        assertNotNull(Screen.described(home, "Playlists"));

        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing());
        View screen = setup.getWindow().getDecorView();
        assertNotNull(Screen.text(screen, "Activate your player"));
        ImageView qr = null;
        // If several images match, the last one wins; if none does, qr stays null and the cast
        // below throws.
        for (ImageView image : Screen.all(screen, ImageView.class)) {
            if (String.valueOf(image.getContentDescription()).startsWith("QR code")) qr = image;
        }
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Pixels are copied as ARGB ints with a stride equal to the width, so the array holds
        // exactly width × height values in row order.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // RGBLuminanceSource turns the ARGB pixels into grey levels, HybridBinarizer thresholds
        // them, and QRCodeReader decodes the result.
        String encoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(main.activationUrl(), encoded);

        Screen.click(screen, "Continue to player");
        assertFalse(setup.isShowing());
        assertTrue(main.pref.getBoolean("setup_seen", false));
        assertTrue(main.pref.getBoolean("setup_seen_v038", false));
        controller.pause().stop().destroy();

        Main again = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(Screen.text(again.getWindow().getDecorView(), "Live TV"));
        // The second launch left the latest dialog unchanged because setup_seen was kept in shared
        // preferences.
        assertSame(setup, ShadowDialog.getLatestDialog());
    }
}
