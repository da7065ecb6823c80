/*
 * Tests the settings dialog, the PIN lock and the helpers behind them. One test saves choices
 * through the dialog, then builds a MediaEngine from the same preferences and reads the player's
 * track limits through reflection. The PIN test goes through set, wrong entry, right entry, keep
 * and remove, all through the Settings button on the screen. The last test pins SettingsValues and
 * Main.unhex to fixed values.
 */
package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Settings is found by content description, and the dialog it opens is taken as the latest one
     * shown.
     */
    private static AlertDialog open(Main main) {
        Screen.described(main.getWindow().getDecorView(), "Settings").performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Finds a field by the start of its hint, so wording after that prefix can change, and fails
     * loudly if none matches.
     */
    private static EditText hinted(View root, String start) {
        for (EditText field : Screen.all(root, EditText.class)) {
            if (String.valueOf(field.getHint()).startsWith(start)) return field;
        }
        throw new AssertionError("no field " + start);
    }

    @Test
    public void savedChoicesReachTheNextEngine() throws Exception {
        Main main = Screen.home(null);
        AlertDialog settings = open(main);
        View box = settings.getWindow().getDecorView();
        Screen.click(box, "Data saver");
        for (CheckBox check : Screen.all(box, CheckBox.class)) {
            if (check.getText().toString().equals("Captions on")) check.setChecked(false);
        }
        hinted(box, "Caption size").setText("20");
        // The padded " sq " is saved as "sq", so the language is trimmed before storing.
        hinted(box, "Caption language").setText(" sq ");
        Screen.press(settings, AlertDialog.BUTTON_POSITIVE);
        assertEquals("data_saver", main.pref.getString("live_quality", ""));
        assertEquals("sq", main.pref.getString("caption_lang", ""));

        // Port 9 on localhost is never contacted. Only configure() and the layout are examined
        // here.
        MediaEngine engine = new MediaEngine(main, Uri.parse("http://127.0.0.1:9/live/1.ts"), true, (s, d) -> {});
        engine.configure(main.pref, true, true);
        // Child 1 of the engine layout is the captions view.
        TextView captions = (TextView) engine.layout.getChildAt(1);
        // The 20 sp setting is stored as pixels, so the expected size is 20 times the scaled
        // density.
        assertEquals(20f * main.getResources().getDisplayMetrics().scaledDensity, captions.getTextSize(), 0.01f);
        assertFalse(engine.captionOn());
        // Data saver is not auto quality, so the Android player is no longer the live default.
        assertFalse(engine.prefersPlatform());
        Field field = MediaEngine.class.getDeclaredField("player");
        field.setAccessible(true);
        ExoPlayer player = (ExoPlayer) field.get(engine);
        // With data saver chosen, configure caps video at 1,500,000 bit/s and a height of 480.
        assertEquals(1_500_000, player.getTrackSelectionParameters().maxVideoBitrate);
        assertEquals(480, player.getTrackSelectionParameters().maxVideoHeight);
        engine.release();

        // Out-of-range sizes are kept within 11..34.
        settings = open(main);
        hinted(settings.getWindow().getDecorView(), "Caption size").setText("99");
        Screen.press(settings, AlertDialog.BUTTON_POSITIVE);
        // 99 is above the range, so it is clamped to the top value of 34.
        assertEquals(34, main.pref.getInt("caption_size", 0));
    }

    @Test
    public void aPinLocksSettingsUntilTheRightOneOrItIsRemoved() throws Exception {
        Main main = Screen.home(null);
        AlertDialog settings = open(main);
        hinted(settings.getWindow().getDecorView(), "PIN to lock").setText("2468");
        Screen.press(settings, AlertDialog.BUTTON_POSITIVE);
        String salt = main.pref.getString("pin_salt", "");
        // 32 hex characters is 16 bytes, the same length salt() returns.
        assertEquals(32, salt.length());
        // The stored lock is 64 hex characters, or 32 bytes, and never holds the PIN in plain
        // text.
        assertEquals(64, main.pref.getString("pin_lock", "").length());
        assertFalse(main.pref.getString("pin_lock", "").contains("2468"));

        AlertDialog prompt = open(main);
        // While locked, Settings opens a prompt with a single field in place of the full dialog.
        assertEquals(1, Screen.all(prompt.getWindow().getDecorView(), EditText.class).size());
        Screen.all(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("0000");
        Screen.press(prompt, AlertDialog.BUTTON_POSITIVE);
        // A wrong PIN keeps the prompt as the latest dialog, so no settings dialog opens.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Wrong PIN. Settings stay locked.", ShadowToast.getTextOfLatestToast());

        prompt = open(main);
        Screen.all(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("2468");
        Screen.press(prompt, AlertDialog.BUTTON_POSITIVE);
        AlertDialog unlocked = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, unlocked);
        assertTrue(Screen.text(unlocked.getWindow().getDecorView(), "Live quality") != null);
        // Saving with the PIN field empty keeps the PIN.
        Screen.press(unlocked, AlertDialog.BUTTON_POSITIVE);
        // An unchanged salt shows that the PIN was not hashed again.
        assertEquals(salt, main.pref.getString("pin_salt", ""));

        prompt = open(main);
        Screen.all(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("2468");
        Screen.press(prompt, AlertDialog.BUTTON_POSITIVE);
        // The neutral button of the unlocked dialog removes the PIN, and the next open goes
        // straight to the settings.
        Screen.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(main.pref.contains("pin_lock"));
        assertTrue(Screen.text(open(main).getWindow().getDecorView(), "Live quality") != null);
    }

    @Test
    public void settingsValuesKnownVectors() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SettingsValues.digest("abc"));
        assertEquals("4a99557e4033c3539de2eb65472017cad5f9557f7a0625a09f1c3f6e2ba69c4c",
                SettingsValues.digest("é"));
        byte[] salt = new byte[16];
        for (int i = 0; i < salt.length; i++) salt[i] = (byte) i;
        char[] pin = "1234".toCharArray();
        assertEquals("cb311970a61b6645b73edf516f6c825e1db57b86e2134ba81a0765438bbf1e6c",
                SettingsValues.hex(SettingsValues.lock(pin, salt)));
        // lock() zeroes the PIN characters it was given, so the caller's array ends as four null
        // chars.
        assertArrayEquals(new char[4], pin);
        // Bytes are printed unsigned in two lowercase digits: -1 gives ff and -128 gives 80.
        assertEquals("00ff7f80", SettingsValues.hex(new byte[] {0, -1, 127, -128}));
        assertEquals(16, SettingsValues.salt().length);
        // unhex is the inverse of hex and gives back the signed bytes.
        assertArrayEquals(new byte[] {0, -1, 127, -128}, Main.unhex("00ff7f80"));
    }
}
