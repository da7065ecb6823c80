/*
 * Checks the recording path from end to end: recording a live channel from the player, the
 * recorder's refusals and file naming, and the content provider that serves saved recordings. The
 * first test drives the real screen against the shared provider server, using toasts and a helper
 * that idles the looper to follow recording that runs on other threads. The other two call
 * TsRecorder, Main.recordingName and RecordingFiles directly. The provider test then checks that
 * content URIs resolve only well-named recordings and only for reading.
 */
package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private ProviderServer provider;

    @Before
    public void server() throws Exception {
        // One server is shared by every test class that asks for it, so nothing here needs to shut
        // it down.
        provider = Screen.provider();
    }

    @Test
    public void recordALiveChannelStopItAndOpenTheRecording() throws Exception {
        Main main = Screen.home(provider);
        String[] channel = main.catalog.get("live").get(0);
        main.play(channel);
        Screen.click(main.getWindow().getDecorView(), "Record");
        // Recording starts on another thread, so the test waits for the start toast rather than
        // asserting right away. The toast names the channel's first field.
        Screen.idleUntil(() -> ("Recording " + channel[0] + "…").equals(ShadowToast.getTextOfLatestToast()));
        Screen.click(main.getWindow().getDecorView(), "Stop");
        Screen.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Recording saved: "));
        // Once recording stops, the button that showed Stop reads Record again.
        assertNotNull(Screen.text(main.getWindow().getDecorView(), "Record"));

        List<File> files = main.recordingFiles();
        assertEquals(1, files.size());
        File file = files.get(0);
        // The file takes the channel name plus a 19-character stamp made only of digits, spaces
        // and dashes.
        assertTrue(file.getName(), file.getName().matches("Morning News HD [0-9 -]{19}\\.ts"));
        // 188 bytes is the MPEG-TS packet size. The recording must hold at least three whole
        // packets and no partial one.
        assertTrue(file.length() >= 3 * 188 && file.length() % 188 == 0);
        main.onBackPressed();
        main.onBackPressed();
        // The two back presses above must bring the screen back to where the Recordings button can
        // be found by its description.
        Screen.described(main.getWindow().getDecorView(), "Recordings").performClick();
        // Item 0 is the only recording, so it matches the file checked above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/mp2t", open.getType());
        // The viewer gets read access to the content URI through this grant flag and needs no file
        // path.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver resolver = main.getContentResolver();
        try (Cursor row = resolver.query(open.getData(), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The display name and size the provider reports must match the file on disk exactly.
            assertEquals(file.getName(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(open.getData(), "r");
                FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
            // 0x47 is the MPEG-TS sync byte, so reading through the descriptor returns the
            // stream's own first byte.
            assertEquals(0x47, input.read());
        }
    }

    @Test
    public void theRecorderRefusesWhatIsNotADirectTsStream() throws Exception {
        File directory = RuntimeEnvironment.getApplication().getCacheDir();
        File part = new File(directory, "a.part");
        File done = new File(directory, "a.ts");
        // The links run in step with the messages below. The playlist and the dropped link both
        // give the HLS refusal, and the image gives the could-not-open refusal.
        String[] links = {provider.playlist(), provider.base + "/dropped/1.ts", provider.base + "/nothing.png"};
        String[] messages = {"Recording needs a direct MPEG-TS live stream. HLS is not supported yet.",
                "Recording needs a direct MPEG-TS live stream. HLS is not supported yet.",
                "Stream could not be opened for recording."};
        for (int i = 0; i < links.length; i++) {
            try {
                // The start callback fails the test if a refused link ever reports that recording
                // began.
                new TsRecorder().record(Playlist.url(links[i]), part, done, () -> fail("started"));
                fail(links[i]);
            } catch (IOException refused) {
                assertEquals(messages[i], refused.getMessage());
            }
            // A refusal must leave no finished file behind.
            assertFalse(done.exists());
        }
        // A whole clip that ends by itself is saved; a recorder stopped first records nothing.
        boolean[] started = {false};
        assertTrue(new TsRecorder().record(Playlist.url(provider.base + "/movie/demo/demo/201.ts"),
                part, done, () -> started[0] = true));
        assertTrue(started[0]);
        // 58280 bytes is exactly 310 packets of 188, so the whole clip was copied with no trailing
        // partial packet.
        assertEquals(58280, done.length());
        TsRecorder stopped = new TsRecorder();
        stopped.stop();
        // A recorder stopped before record() starts returns false and never calls its start
        // callback.
        assertFalse(stopped.record(Playlist.url(provider.base + "/movie/demo/demo/201.ts"), part, done, () -> {}));
        // Colons, slashes and other punctuation become single spaces between words, and the stamp
        // follows.
        assertTrue(Main.recordingName("Sport: Arena / Live! 24/7", 0).matches("Sport Arena Live 24 7 [0-9 -]{19}"));
        // A title with no characters the name keeps falls back to the prefix "Recording".
        assertTrue(Main.recordingName("ÄÖ", 0).startsWith("Recording "));
    }

    @Test
    public void recordingFilesServeOnlyGoodNamesReadOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File directory = RecordingFiles.directory(app);
        // mkdirs must succeed, so the directory must not exist yet when the test starts.
        assertTrue(directory.mkdirs());
        File good = new File(directory, "News_1 2024-01-01.ts");
        // Each file holds one 188-byte packet. Only the first name has the .ts extension with no
        // other dot, so only it is served.
        for (File file : new File[] {good, new File(directory, "clip.mp4"), new File(directory, "a.b.ts")}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[188]);
            }
        }
        ContentResolver resolver = app.getContentResolver();
        Uri uri = RecordingFiles.uri(app, good);
        assertEquals("com.alsadex.streamoraplayer.recordings", uri.getAuthority());
        assertEquals("video/mp2t", resolver.getType(uri));
        Uri base = Uri.parse("content://com.alsadex.streamoraplayer.recordings/");
        // Refused URIs: a wrong extension, an extra dot, a file that does not exist, a nested
        // path, and an encoded "../" that appendPath keeps in a single segment.
        Uri[] bad = {base.buildUpon().appendPath("clip.mp4").build(), base.buildUpon().appendPath("a.b.ts").build(),
                base.buildUpon().appendPath("missing.ts").build(), base.buildUpon().appendPath("x")
                .appendPath("News_1 2024-01-01.ts").build(), base.buildUpon().appendPath("../" + good.getName()).build()};
        for (Uri refused : bad) {
            try (Cursor cursor = resolver.query(refused, null, null, null, null)) {
                // A refused URI gives an empty cursor, not null and not an exception.
                assertEquals(refused.toString(), 0, cursor.getCount());
            }
            try {
                resolver.openFileDescriptor(refused, "r").close();
                fail(refused.toString());
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
        // Every mode that could write is refused, even on the good URI.
        for (String mode : new String[] {"w", "rw", "wt"}) {
            try {
                resolver.openFileDescriptor(uri, mode).close();
                fail(mode);
            } catch (FileNotFoundException expected) {
                // read only
            }
        }
        try {
            resolver.insert(uri, new ContentValues());
            fail("insert");
        } catch (UnsupportedOperationException expected) {
            // read only
        }
        try {
            resolver.delete(uri, null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) {
            // read only
        }
        // The projection order is kept, and an unknown column comes back as null instead of
        // failing the query.
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.SIZE, "other"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(188, cursor.getLong(0));
            assertTrue(cursor.isNull(1));
        }
    }
}
