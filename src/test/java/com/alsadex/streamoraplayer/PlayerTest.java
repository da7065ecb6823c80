/*
 * Playback through Main and MediaEngine. The display and the decoders are a device: ValidSurface
 * and the fake decoders below are test-side stand-ins for them (see README); the engine's code
 * runs unchanged.
 */
package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.ValidSurface.class)
public class PlayerTest {
    /** The display is a device: this SurfaceView hands out a valid Surface. */
    @Implements(SurfaceView.class)
    public static class ValidSurface extends ShadowSurfaceView {
        /**
         * Every callback method here does nothing and isCreating is false, so a caller gets a
         * usable Surface at once, with no creation callbacks ever arriving.
         */
        private final SurfaceHolder holder = new SurfaceHolder() {
            // A single Surface per shadow instance, backed by a SurfaceTexture with texture name
            // 0, is returned on each getSurface call.
            private final Surface surface = new Surface(new SurfaceTexture(0));
            @Override public void addCallback(Callback callback) {}
            @Override public void removeCallback(Callback callback) {}
            @Override public boolean isCreating() { return false; }
            @Override public void setType(int type) {}
            @Override public void setFixedSize(int width, int height) {}
            @Override public void setSizeFromLayout() {}
            @Override public void setFormat(int format) {}
            @Override public void setKeepScreenOn(boolean screenOn) {}
            @Override public Canvas lockCanvas() { return null; }
            @Override public Canvas lockCanvas(Rect dirty) { return null; }
            @Override public void unlockCanvasAndPost(Canvas canvas) {}
            // The frame is a fixed 160×120, because setFixedSize and setSizeFromLayout ignore
            // their arguments.
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 160, 120); }
            @Override public Surface getSurface() { return surface; }
        };

        @Override @Implementation
        protected SurfaceHolder getHolder() { return holder; }
    }

    private ProviderServer provider;
    /**
     * Collects "status: detail" strings from engines built by engine(); tests clear it between
     * engines so that idleUntil matches only the current engine's messages.
     */
    private final List<String> updates = new ArrayList<>();

    /** The decoders are the device too: one fake H.264 and one fake AAC decoder. */
    @Before
    public void device() throws Exception {
        provider = Screen.provider();
        // Clears MediaCodecUtil's cached decoder lookups, so the codecs registered below are found
        // instead of a result cached earlier.
        MediaCodecUtil.clearDecoderInfoCache();
        // H.264 at 1920×1080, High profile, level 5.1; output 1 is also what gives this codec its
        // color formats.
        decoder("fake.avc", MediaFormat.createVideoFormat("video/avc", 1920, 1080),
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51, 1);
        // AAC-LC, 48 kHz stereo, with level 0 and 4096-byte output writes.
        decoder("fake.aac", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2),
                CodecProfileLevel.AACObjectLC, 0, 4096);
    }

    /**
     * Registers the codec in ShadowMediaCodecList so capability queries find it, and a
     * ShadowMediaCodec decoder of the same name with 64 KiB buffers; output is both the size of
     * each output write and the switch for setting color formats.
     */
    private static void decoder(String name, MediaFormat format, int profile, int level, int output) {
        CodecProfileLevel levels = new CodecProfileLevel();
        levels.profile = profile;
        levels.level = level;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder
                .CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setProfileLevels(new CodecProfileLevel[] {levels});
        if (output == 1) capabilities.setColorFormats(new int[] {0x7f420888});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(capabilities.build()).build());
        // Each input buffer is consumed whole by moving its position to its limit, and min(output,
        // remaining) zero bytes are written out; for example, AAC with 4096 into a buffer with
        // 1000 bytes left writes 1000.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, output, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[Math.min(output, out.remaining())]);
        }));
    }

    @Test
    public void aChosenTitlePlaysPausesAndIsReleased() throws Exception {
        // Screen.home(provider) returns a Main whose catalogue comes from the provider server, and
        // the first movie row is played.
        Main main = Screen.home(provider);
        main.play(main.catalog.get("movie").get(0));
        assertEquals("player", main.view);
        // "loading" is checked before any idling, so it must be shown synchronously by play.
        assertTrue(Screen.text(main.getWindow().getDecorView(), "loading") != null);
        Screen.idleUntil(() -> Screen.text(main.getWindow().getDecorView(), "playing") != null);
        MediaEngine engine = main.engine;
        // The engine is kept in a local so it can still be checked after the back press sets
        // main.engine to null.
        Screen.idleUntil(() -> engine.isPlaying() && Screen.text(main.getWindow().getDecorView(), "Pause") != null);
        assertTrue(engine.canSeek());
        Screen.click(main.getWindow().getDecorView(), "Pause");
        assertFalse(engine.isPlaying());
        assertTrue(Screen.text(main.getWindow().getDecorView(), "Play") != null);
        // One click leaves 90 both in the playback_volume preference and in the engine.
        Screen.click(main.getWindow().getDecorView(), "Vol −");
        assertEquals(90, main.pref.getInt("playback_volume", 0));
        assertEquals(90, engine.volume());
        // Diagnostics copies the playback report to the clipboard, and the copied text must
        // contain first-frame=true.
        Screen.click(main.getWindow().getDecorView(), "Diagnostics");
        assertTrue(Screen.text(main.getWindow().getDecorView(), "Copied") != null);
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("first-frame=true"));
        // Back returns to the "movie" view and releases the engine; the first-frame entry is gone
        // from its diagnostics afterwards.
        main.onBackPressed();
        assertEquals("movie", main.view);
        assertNull(main.engine);
        assertFalse(engine.playbackDiagnostics().contains("first-frame"));
    }

    @Test
    public void theAndroidPlayerPlaysALiveChannel() throws Exception {
        // Every source gets 600,000 ms of media with a 100 ms preparation delay and a
        // video-rendering-start info at 300 ms, before the test waits for "playing".
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600_000, 100);
            info.scheduleInfoAtOffset(300, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        Main main = Screen.home(provider);
        main.play(main.catalog.get("live").get(0));
        // The button label shows the current state; clicking it switches live playback to the
        // Android player and stores live_system_player as true.
        Screen.click(main.getWindow().getDecorView(), "Android player: off");
        assertTrue(main.engine.prefersPlatform());
        assertTrue(main.pref.getBoolean("live_system_player", false));
        assertTrue(Screen.text(main.getWindow().getDecorView(), "Opening with the Android player…") != null);
        Screen.idleUntil(() -> Screen.text(main.getWindow().getDecorView(), "playing") != null);
        assertTrue(main.engine.playbackDiagnostics(), main.engine.playbackDiagnostics().contains("Android player active"));
        main.onBackPressed();
    }

    /**
     * Builds an engine directly on a provider path with a listener feeding updates, applies the
     * shared "streamora" preferences through configure, then starts it.
     */
    private MediaEngine engine(String path, boolean live) {
        MediaEngine engine = new MediaEngine(RuntimeEnvironment.getApplication(),
                Uri.parse(provider.base + path), live, (status, detail) -> updates.add(status + ": " + detail));
        engine.configure(RuntimeEnvironment.getApplication()
                .getSharedPreferences("streamora", 0), live, false);
        engine.start();
        return engine;
    }

    @Test
    public void aMissingStreamEndsAndABusyLiveOneIsRetried() {
        // A 404 ends as an error; toggle afterwards starts a new attempt, shown by "loading:
        // Connecting…".
        MediaEngine missing = engine("/movie/none.mp4", false);
        Screen.idleUntil(() -> updates.contains("error: This stream was not found (HTTP 404)."));
        updates.clear();
        missing.toggle();
        assertTrue(updates.toString(), updates.contains("loading: Connecting…"));
        missing.release();
        updates.clear();
        // A live stream answering 503 is both reported as an error and retried on the same URL,
        // and the diagnostics record HTTP=503.
        MediaEngine busy = engine("/unavailable/live.ts", true);
        Screen.idleUntil(() -> updates.contains("error: Provider server error (HTTP 503)."));
        assertTrue(updates.toString(), updates.contains("loading: Reconnecting to the same stream…"));
        assertTrue(busy.playbackDiagnostics().contains("HTTP=503"));
        busy.release();
    }

    @Test
    public void theBadgeHoldsBackPlayingAfterARebufferOnly() {
        // delay holds "playing" back only after "loading" with the middle flag true; an "error"
        // before it, a false flag or an "error" target give false.
        assertTrue(PlaybackBadge.delay("loading", true, "playing"));
        assertFalse(PlaybackBadge.delay("loading", false, "playing"));
        assertFalse(PlaybackBadge.delay("error", true, "playing"));
        assertFalse(PlaybackBadge.delay("loading", true, "error"));
    }

    @Test
    public void recoveryLadders() {
        // One StreamRecovery keeps its counts across events until reset, so a repeated event can
        // get a different action; the first boolean is true here and false for the vod instance.
        StreamRecovery live = new StreamRecovery();
        // Live start: one format switch, one reconnect, then the end.
        assertEquals(StreamRecovery.Action.HLS, live.next(StreamRecovery.Event.START_TIMEOUT, true, false, false));
        assertEquals(StreamRecovery.Action.RECONNECT, live.next(StreamRecovery.Event.START_TIMEOUT, true, false, false));
        assertEquals(StreamRecovery.Action.FAIL, live.next(StreamRecovery.Event.START_NETWORK, true, false, false));
        // Software decoding is tried once; a stall still gets its one reconnect.
        assertEquals(StreamRecovery.Action.SOFTWARE, live.next(StreamRecovery.Event.DECODER, true, false, false));
        assertEquals(StreamRecovery.Action.FAIL, live.next(StreamRecovery.Event.DECODER, true, false, false));
        assertEquals(StreamRecovery.Action.RECONNECT, live.next(StreamRecovery.Event.STALL, true, false, false));
        // With the last flag true, a second STALL fails because the one reconnect has been used.
        assertEquals(StreamRecovery.Action.FAIL, live.next(StreamRecovery.Event.STALL, true, false, true));
        live.reset();
        // With the second flag true, FORMAT gets DIRECT once and then FAIL.
        assertEquals(StreamRecovery.Action.DIRECT, live.next(StreamRecovery.Event.FORMAT, true, true, false));
        assertEquals(StreamRecovery.Action.FAIL, live.next(StreamRecovery.Event.FORMAT, true, true, false));
        live.reset();
        // A frozen picture tries software decoding once, then counts as a stall.
        assertEquals(StreamRecovery.Action.SOFTWARE, live.next(StreamRecovery.Event.VIDEO_FREEZE, true, false, true));
        assertEquals(StreamRecovery.Action.RECONNECT, live.next(StreamRecovery.Event.VIDEO_FREEZE, true, false, true));
        assertEquals(StreamRecovery.Action.FAIL, live.next(StreamRecovery.Event.DECODER, true, false, true));
        StreamRecovery vod = new StreamRecovery();
        // A vod FORMAT fails at once, while a STALL still gets one reconnect before DECODER fails.
        assertEquals(StreamRecovery.Action.FAIL, vod.next(StreamRecovery.Event.FORMAT, false, false, false));
        assertEquals(StreamRecovery.Action.RECONNECT, vod.next(StreamRecovery.Event.STALL, false, false, true));
        assertEquals(StreamRecovery.Action.FAIL, vod.next(StreamRecovery.Event.DECODER, false, false, true));
        // The suffix check ignores case but needs the string to end with .m3u8, so a query after
        // it fails.
        assertTrue(StreamRecovery.hasHlsSuffix("/a/INDEX.M3U8"));
        assertFalse(StreamRecovery.hasHlsSuffix("/a/index.m3u8?x"));
        // 408 counts as temporary and 404 does not.
        assertTrue(StreamRecovery.temporaryHttp(408));
        assertFalse(StreamRecovery.temporaryHttp(404));
    }

    @Test
    public void payloadTypesAndPrefixes() {
        // type lowercases and drops parameters after ';'; null or an empty base type gives
        // "unknown", and an unlisted type gives "other".
        assertEquals("hls", StreamPayload.type("Application/X-MpegURL; charset=utf-8"));
        assertEquals("mpeg-ts", StreamPayload.type("video/MP2T"));
        assertEquals("unknown", StreamPayload.type(null));
        assertEquals("unknown", StreamPayload.type(" ;x"));
        assertEquals("other", StreamPayload.type("video/webm"));
        // Leading byte order marks and whitespace are skipped before matching; "#EXTM" alone is
        // too short to match the m3u marker and gives "unknown".
        assertEquals("m3u", prefix("\uFEFF \n#EXTM3U\n"));
        assertEquals("html", prefix("  <!DOCTYPE HTML><html>"));
        assertEquals("json", prefix("\t{\"error\":1}"));
        assertEquals("mp4", prefix("\0\0\0\u0018ftypisom"));
        assertEquals("unknown", prefix("#EXTM"));
        // Four 188-byte packets with 'G' at offset 5 of the first three; three marks give
        // "unknown", and a fourth at 569 gives "ts188".
        byte[] ts = new byte[188 * 4];
        for (int at = 5; at < 188 * 3; at += 188) ts[at] = 'G';
        assertEquals("unknown", StreamPayload.prefix(ts, ts.length));
        ts[5 + 188 * 3] = 'G';
        assertEquals("ts188", StreamPayload.prefix(ts, ts.length));
        // A length of 569 ends just before the fourth mark at index 569, so only three count
        // again.
        assertEquals("unknown", StreamPayload.prefix(ts, 188 * 3 + 5));
    }

    /**
     * Encodes the text as UTF-8 and passes the whole byte length.
     */
    private static String prefix(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return StreamPayload.prefix(bytes, bytes.length);
    }

    @Test
    public void frameWatchSpotsFreezesAndAudioOnlyAdvance() {
        LiveFrameWatch watch = new LiveFrameWatch();
        watch.reset(0);
        // After nineteen calls at time 1000 with rising second values, frozen at 20,000 is still
        // false.
        for (int i = 0; i < 19; i++) watch.frame(1000, i);
        assertFalse(watch.frozen(20_000, true));
        watch.frame(1000, 19);
        watch.frame(1500, 19);
        // Two calls repeating the value 19 make frozen true at 9,500, but not with the flag false
        // and not at 17,999.
        assertTrue(watch.frozen(9_500, true));
        assertFalse(watch.frozen(9_499 + 1, false));
        assertFalse(watch.frozen(17_999, true));
        // Position advancing 3.5 s over 5.5 s of wall time with no new frame.
        watch.reset(20_000);
        watch.frame(20_000, 100);
        assertFalse(watch.audioOnlyAdvance(20_000, true, 0));
        assertTrue(watch.audioOnlyAdvance(25_500, true, 4_000));
        // grace at 25,600 suppresses the next report, so 31,100 gives false even though the
        // position reached 9,000.
        watch.grace(25_600);
        assertFalse(watch.audioOnlyAdvance(31_100, true, 9_000));
        assertFalse(watch.audioOnlyAdvance(31_200, false, 9_100));

        // An observation passed the generation from before reset is ignored, so describe still
        // reports none and unknown.
        LiveStreamObservation observation = new LiveStreamObservation();
        int old = observation.generation();
        observation.reset();
        observation.observe(old, 500, "html", "html");
        assertEquals("HTTP=none, type=unknown, payload=unknown", observation.describe());
        observation.observe(observation.generation(), 200, "json", "json");
        // A later 42 result with unknown types leaves the 200/json description in place, and json
        // counts as non-media.
        observation.observe(observation.generation(), 42, "unknown", "unknown");
        assertEquals("HTTP=200, type=json, payload=json", observation.describe());
        assertTrue(observation.nonMedia());
    }
}
