/*
 * The start (see README): starts the stand-ins of stubs/, points the app at them, runs Main under
 * Robolectric, taps Reload in Device setup as a new user would, prints the text that the screen
 * shows and saves a screenshot to target/start.png. It is not a test of the program.
 */
package com.alsadex.streamoraplayer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceServer;
import stubs.ProviderServer;
import stubs.SponsorFeed;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        try (DeviceServer device = new DeviceServer(); ProviderServer provider = new ProviderServer()) {
            SponsorFeed.start();
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            main.pref.edit().putString("server", device.base)
                    .putString("playlists", provider.playlist()).apply();
            // Waits for main.progress.loading() to turn false before looking at the screen.
            Screen.idleUntil(() -> !main.progress.loading());
            Dialog setup = ShadowDialog.getLatestDialog();
            // When a dialog is up, its window is the one searched, printed and drawn; otherwise
            // the activity's own window is used.
            View shown = setup != null && setup.isShowing() ? setup.getWindow().getDecorView()
                    : main.getWindow().getDecorView();
            TextView reload = Screen.text(shown, "Reload");
            // A screen without a Reload text is skipped, not treated as an error.
            if (reload != null) reload.performClick();
            // Waits for main.busy to clear so the printed text shows the outcome of the tap.
            Screen.idleUntil(() -> !main.busy);
            System.out.println("---- Home ----");
            print(main.getWindow().getDecorView());
            // This is a reference comparison, so the second section is printed only when shown
            // came from the dialog.
            if (shown != main.getWindow().getDecorView()) {
                System.out.println("---- Device setup (on top) ----");
                print(shown);
            }
            DisplayMetrics size = main.getResources().getDisplayMetrics();
            // Exact measure specs at the display's pixel size make the laid-out view fill the
            // whole bitmap below.
            shown.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
            shown.layout(0, 0, size.widthPixels, size.heightPixels);
            Bitmap picture = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
            shown.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        }
    }

    private static void print(View root) {
        for (TextView text : Screen.all(root, TextView.class)) {
            // Only visible, non-empty TextViews are printed, one text per line.
            if (text.isShown() && text.getText().length() > 0) System.out.println(text.getText());
        }
    }
}
