/*
 * Plays one URI in a FrameLayout that holds a video SurfaceView and a caption TextView. Playback
 * runs on an ExoPlayer, or for live streams, when preferred, on a PlatformLive player that shares
 * the same surface. While platform is non-null, the Media3 listener callbacks return early and
 * controls are forwarded to it. Player callbacks and a one-second main-thread watchdog
 * (checkBuffer) detect start timeouts, stalls, frozen pictures and errors. Each goes through
 * recover, which asks StreamRecovery for the next action and re-prepares the player. configure
 * should run before start so that preferences, preferPlatform and caption settings are in place.
 */
package com.alsadex.streamoraplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Wraps Media3 and turns live playback failures into distinct recovery actions. */
final class MediaEngine implements Player.Listener {

    /**
     * Sent as the User-Agent on every HTTP request made through the data source factory built in
     * the constructor.
     */
    static final String AGENT = "Streamora/0.3.6";
    /**
     * Status values passed here are "loading", "playing", "error" and "idle", plus whatever
     * PlatformLive reports through its phase callback.
     */
    interface Ui { void update(String status, String detail); }

    /**
     * The view the host attaches; the surface is added first and the captions second, so captions
     * draw above the video.
     */
    final FrameLayout layout;
    private final Context context;
    private final Uri uri;
    /**
     * live selects buffer sizes, TS flags, the codec selector and frame watching; startsHls
     * records whether the path has an HLS suffix and is restored on every fresh Media3 start.
     */
    private final boolean live, startsHls;
    private final SurfaceView surface;
    private final TextView captions;
    private final ExoPlayer player;
    private final Ui ui;
    private final ProgressiveMediaSource.Factory directSource;
    private final HlsMediaSource.Factory liveHlsSource;
    /**
     * Holds escalation state across attempts; it is reset only by startMedia3, so recover's
     * re-prepares keep escalating.
     */
    private final StreamRecovery recovery = new StreamRecovery();
    /**
     * Reset on every prepare; for live streams it also wraps the HTTP factory, and diagnostics and
     * the non-media check read it.
     */
    private final LiveStreamObservation observation = new LiveStreamObservation();
    /**
     * Up to five lines of live attempt history for diagnostics, cleared on each fresh Media3
     * start.
     */
    private final ArrayList<String> attempts = new ArrayList<>();
    /**
     * everStarted survives recover's re-prepare and picks STALL over START_NETWORK; terminal stops
     * the watchdog and makes toggle restart; softwareRequested is the user's choice, which
     * softwarePreferred is reset to on a fresh start.
     */
    private boolean everStarted, terminal, hls, forceDirect, softwareRequested;
    /**
     * Volatile because the codec selector lambda reads it when the player picks decoders, off the
     * main thread where recover writes it.
     */
    private volatile boolean softwarePreferred;
    /**
     * Last Media3 error code, zero when none; cleared by prepare.
     */
    private int lastErrorCode;
    /**
     * Shown again when buffering happens before the first frame of an attempt.
     */
    private String startupMessage;
    private boolean captionOn = true;
    private boolean fit = true;
    /**
     * Bottom margin in raw pixels as passed to captionInset(int); it is not converted through px.
     */
    private int captionInset = 10;
    /**
     * Display density times 100, rounded and at least 1; a scale of 2.625 gives 263, so px(8) is
     * round(8 * 263 / 100) = 21.
     */
    private final int density;
    /**
     * UNKNOWN has zero dimensions, so resize does nothing until a real size is reported.
     */
    private VideoSize size = VideoSize.UNKNOWN;
    /**
     * playedFrame and startedMedia are per attempt and cleared in prepare; released is permanent.
     */
    private boolean playedFrame, startedMedia, released;
    /**
     * attemptStarted measures startup patience, lastBufferHead and lastBufferProgress measure
     * stalls, and waitingForPictureSince is -1 while no missing picture is being timed.
     */
    private long attemptStarted, lastBufferHead, lastBufferProgress, waitingForPictureSince = -1;
    private final LiveFrameWatch frameWatch = new LiveFrameWatch();
    /**
     * For live streams, every video frame about to be rendered reports the wall clock and its
     * presentation time to frameWatch.
     */
    private final VideoFrameMetadataListener frameListener =
            (presentationTimeUs, releaseTimeNs, format, mediaFormat) ->
                    frameWatch.frame(SystemClock.elapsedRealtime(), presentationTimeUs);
    /**
     * Posts to the main looper, so the watchdog runs on the same thread as the listener callbacks
     * and shares their fields without locking.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(monitor) cancels every pending check at once.
     */
    private final Runnable monitor = this::checkBuffer;
    private boolean preferPlatform;
    private SharedPreferences preferences;
    private PlatformLive platform;
    private String platformDiagnostic = "";

    /**
     * Builds the view tree, data sources and player without starting playback; start or retry
     * begins it.
     */
    MediaEngine(Context context, Uri uri, boolean live, Ui ui) {
        this.context = context;
        this.uri = uri;
        this.ui = ui;
        this.live = live;

        layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        // The surface fills the layout until resize gives it letterboxed dimensions.
        layout.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        float scale = context.getResources().getDisplayMetrics().density;
        // Stored as an integer hundredth-scale so px can round with integer arithmetic.
        density = Math.max(1, Math.round(scale * 100));
        captions = new TextView(context);
        captions.setTextColor(Color.WHITE);
        captions.setTypeface(null, Typeface.BOLD);
        captions.setGravity(Gravity.CENTER);
        captions.setMaxLines(4);
        captions.setShadowLayer(px(3), 0, px(1), Color.BLACK);
        captions.setPadding(px(8), px(4), px(8), px(4));
        GradientDrawable captionBox = new GradientDrawable();
        captionBox.setColor(0xE4121110);
        captionBox.setCornerRadius(px(5));
        captions.setBackground(captionBox);
        captions.setVisibility(View.GONE);
        // Added after the surface so captions sit on top of the video.
        layout.addView(captions, captionParams());
        layout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Reacts only to size changes, not to moves that keep width and height.
            if (r - l != orr - ol || b - t != ob - ot) resize();
        });

        // Live streams use smaller buffers; time thresholds take priority over size.
        DefaultLoadControl control = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(live ? 15_000 : 18_000,
                        live ? 35_000 : 48_000,
                        live ? 1_800 : 3_000,
                        live ? 3_500 : 6_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        // Redirects that switch between http and https are followed only when the original URI
        // uses http; for other schemes they are refused.
        DefaultHttpDataSource.Factory httpSource = new DefaultHttpDataSource.Factory()
                .setUserAgent(AGENT).setConnectTimeoutMs(10_000).setReadTimeoutMs(13_000)
                .setAllowCrossProtocolRedirects("http".equalsIgnoreCase(uri.getScheme()));
        // Access units are always detected; non-IDR keyframes are allowed only for direct files.
        int flags = (live ? 0 : DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)
                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS;
        DefaultExtractorsFactory extractors =
                new DefaultExtractorsFactory().setTsExtractorFlags(flags);
        // Live streams send their HTTP traffic through observation.wrap; DefaultDataSource still
        // handles non-HTTP schemes itself.
        DefaultDataSource.Factory factory = new DefaultDataSource.Factory(context,
                live ? observation.wrap(httpSource, uri) : httpSource);
        // Used when forceDirect is set, so the URI is read as a progressive file without type
        // inference.
        directSource = new ProgressiveMediaSource.Factory(factory, extractors);
        // Used for live HLS; the second argument exposes CEA-608 captions even when the playlist
        // does not declare them.
        liveHlsSource = new HlsMediaSource.Factory(factory)
                .setExtractorFactory(new DefaultHlsExtractorFactory(
                        DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS, true));
        // With decoder fallback, a decoder that fails to initialise is skipped in favour of the
        // next one in the list.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true);
        if (live) renderers.setMediaCodecSelector((mimeType, secure, tunneling) -> {
            List<MediaCodecInfo> decoders = MediaCodecSelector.DEFAULT
                    .getDecoderInfos(mimeType, secure, tunneling);
            // The default list is returned unchanged unless software decoding is preferred and the
            // request is for clear, non-tunnelled video.
            if (!softwarePreferred || secure || tunneling || !MimeTypes.isVideo(mimeType))
                return decoders;
            ArrayList<MediaCodecInfo> software = new ArrayList<>();
            for (MediaCodecInfo decoder : decoders) if (decoder.softwareOnly) software.add(decoder);
            // If the device has no software-only decoder, the full list is kept, so compatibility
            // mode never leaves video without a decoder.
            return software.isEmpty() ? decoders : software;
        });
        // The DefaultMediaSourceFactory serves the setMediaItem path in prepare, inferring the
        // source type from the URI or the MIME type set on the item.
        player = new ExoPlayer.Builder(context, renderers)
                .setLoadControl(control)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(factory, extractors))
                .build();
        player.addListener(this);
        if (live) player.setVideoFrameMetadataListener(frameListener);
        player.setVideoSurfaceView(surface);
        // The second argument makes the player handle audio focus.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        startsHls = StreamRecovery.hasHlsSuffix(uri.getPath());
        hls = startsHls;
    }

    /**
     * Records the mode before recover changes it, so each line describes the attempt that just
     * failed.
     */
    private void noteAttempt(String outcome) {
        if (!live || attempts.size() >= 5) return;
        attempts.add((hls ? "HLS" : "Direct") + " / " + outcome + " / " + observation.describe());
    }

    /**
     * Builds a multi-line text; while PlatformLive is active it returns early with only the
     * Android player lines, leaving out the Media3 attempts.
     */
    String playbackDiagnostics() {
        StringBuilder text = new StringBuilder("Streamora Android 0.3.30")
                .append(" | Android API ").append(Build.VERSION.SDK_INT);
        if (!platformDiagnostic.isEmpty()) text.append("\nAndroid player / ").append(platformDiagnostic);
        if (platform != null) {
            text.append("\nAndroid player active / playing=").append(platform.isPlaying());
            return text.toString();
        }
        for (String attempt : attempts) text.append('\n').append(attempt);
        text.append('\n').append(hls ? "HLS" : "Direct").append(" / ")
                .append(observation.describe());
        if (lastErrorCode != 0) text.append(" / error=").append(lastErrorCode);
        // Player track queries are skipped once the player has been released.
        if (!released) {
            Tracks tracks = player.getCurrentTracks();
            text.append(" / audio=").append(tracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
                    .append(" / video=").append(tracks.containsType(C.TRACK_TYPE_VIDEO))
                    .append(" / first-frame=").append(playedFrame);
        }
        return text.toString();
    }

    /**
     * Runs once per second on the main thread; every branch that calls recover returns without
     * rescheduling, because prepare schedules the next check itself.
     */
    private void checkBuffer() {
        if (released || terminal || !player.getPlayWhenReady()) return;
        long now = SystemClock.elapsedRealtime();
        int state = player.getPlaybackState();
        // Startup check, only until audio-only playback or a first frame marks the attempt as
        // started.
        if (!startedMedia && (state == Player.STATE_READY || state == Player.STATE_BUFFERING
                || (live && state == Player.STATE_IDLE))) {
            Tracks tracks = player.getCurrentTracks();
            if (player.isPlaying() && tracks.isTypeSelected(C.TRACK_TYPE_AUDIO)
                    && !tracks.containsType(C.TRACK_TYPE_VIDEO)) {
                // A radio or audio-only stream is valid; do not reconnect just because it has no picture.
                startedMedia = true;
                everStarted = true;
                ui.update("playing", "");
            } else {
                // Patience is 9 s for a live stream already READY, 14 s for a live stream
                // buffering or idle, and 30 s otherwise.
                long patience = live ? state == Player.STATE_READY ? 9_000 : 14_000 : 30_000;
                if (now - attemptStarted >= patience) {
                    // A ready live video still waits for its first frame while the
                    // surface is not valid or the layout is not shown.
                    boolean awaitingFirstFrame = live && state == Player.STATE_READY
                            && tracks.containsType(C.TRACK_TYPE_VIDEO);
                    // While the surface is invalid or the view hidden, the clock restarts and
                    // checks continue each second, so a backgrounded screen never triggers decoder
                    // recovery.
                    if (awaitingFirstFrame && (!surface.getHolder().getSurface().isValid()
                            || !layout.isShown())) {
                        attemptStarted = now;
                        timer.postDelayed(monitor, 1000);
                        return;
                    }
                    String detail = awaitingFirstFrame
                            ? "The live stream arrived, but no video frame started."
                            : "No video or audio started.";
                    // A READY live video with no picture counts as a decoder problem; anything
                    // else counts as a start timeout.
                    recover(awaitingFirstFrame ? StreamRecovery.Event.DECODER
                            : StreamRecovery.Event.START_TIMEOUT, detail);
                    return;
                }
            }
        }
        // Covers media that counts as started, as the audio-only branch allows, while a video
        // track is now present and the view is visible and focused but no frame has rendered.
        if (live && startedMedia && !playedFrame && state == Player.STATE_READY
                && player.isPlaying() && player.getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO)
                && layout.isShown() && layout.hasWindowFocus()
                && surface.getHolder().getSurface().isValid()) {
            if (waitingForPictureSince < 0) waitingForPictureSince = now;
            // Give the first frame a grace period before treating the picture as missing.
            if (now - waitingForPictureSince >= 5_500) {
                recover(StreamRecovery.Event.VIDEO_FREEZE,
                        "The picture did not start while audio was playing.");
                return;
            }
        } else {
            // Any condition failing restarts the grace period from zero next time.
            waitingForPictureSince = -1;
        }
        // Buffered data must grow by more than 250 ms to count as progress; moving from 10_000 to
        // 10_200 does not, and 18 s without progress triggers a stall recovery.
        if (state == Player.STATE_BUFFERING && startedMedia) {
            long buffered = player.getBufferedPosition();
            if (buffered > lastBufferHead + 250) {
                lastBufferHead = buffered;
                lastBufferProgress = now;
            }
            if (now - lastBufferProgress > 18_000) {
                recover(StreamRecovery.Event.STALL, "The stream stopped sending data.");
                return;
            }
        }
        boolean advancedAudioOnly = false;
        if (live) {
            boolean visiblePicture = playedFrame && state == Player.STATE_READY
                    && player.isPlaying() && player.getCurrentTracks()
                            .isTypeSelected(C.TRACK_TYPE_VIDEO)
                    && layout.isAttachedToWindow() && layout.isShown()
                    && layout.hasWindowFocus()
                    && surface.getHolder().getSurface().isValid();
            // Audio counts as advancing only while the picture is also expected to be visible, so
            // a hidden view never reads as a freeze.
            boolean audioAdvancing = visiblePicture
                    && player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO);
            advancedAudioOnly = frameWatch.audioOnlyAdvance(now, audioAdvancing,
                    player.getCurrentPosition());
            if (advancedAudioOnly) {
                // A frozen picture can go unnoticed by the data-stall watchdog while
                // audio continues, so playback position and picture progress are
                // compared separately.
                recover(StreamRecovery.Event.VIDEO_FREEZE,
                        "The picture froze while audio continued.");
                return;
            }
            if (frameWatch.frozen(now, visiblePicture)) {
                recover(StreamRecovery.Event.STALL, "The live picture stopped updating.");
                return;
            }
        }
        // Live streams are always rechecked; other media only until started or while buffering,
        // and an ended player is never rechecked.
        if (state != Player.STATE_ENDED && (live || !startedMedia
                || state == Player.STATE_BUFFERING)) {
            timer.postDelayed(monitor, 1000);
        }
    }

    /**
     * Turns one detected problem into the next recovery step, escalating through StreamRecovery's
     * state across calls.
     */
    private void recover(StreamRecovery.Event event, String detail) {
        noteAttempt(event.name());
        // Once software decoding is already preferred, a frozen picture is handled
        // as a stall instead of another decoder switch.
        StreamRecovery.Event adaptationEvent = event == StreamRecovery.Event.VIDEO_FREEZE &&
                softwarePreferred ? StreamRecovery.Event.STALL : event;
        StreamRecovery.Action action = recovery.next(adaptationEvent, live, hls, everStarted);
        // Software decoding is already in use, so a further software step has nothing left to
        // change and ends playback.
        if (action == StreamRecovery.Action.SOFTWARE && softwarePreferred)
            action = StreamRecovery.Action.FAIL;
        if (action == StreamRecovery.Action.FAIL) {
            // terminal stops the watchdog and makes toggle start over instead of resuming.
            terminal = true;
            timer.removeCallbacks(monitor);
            player.stop();
            ui.update("error", detail); return;
        }
        // Only a seekable non-live reconnect resumes; at 95_000 ms it reconnects and seeks back to
        // 95_000, while 0 means the default start position.
        long resumeAt = action == StreamRecovery.Action.RECONNECT && !live
                && player.isCurrentMediaItemSeekable() ? player.getCurrentPosition() : 0;
        // HLS and DIRECT switch the source builder that prepare uses; RECONNECT keeps the current
        // one.
        if (action == StreamRecovery.Action.HLS) { hls = true; forceDirect = false; }
        if (action == StreamRecovery.Action.DIRECT) { hls = false; forceDirect = true; }
        if (action == StreamRecovery.Action.SOFTWARE) softwarePreferred = true;
        String message = action == StreamRecovery.Action.SOFTWARE
                ? "Trying a compatible video decoder…" : action == StreamRecovery.Action.HLS
                ? "Trying HLS playback…" : action == StreamRecovery.Action.DIRECT
                ? "Trying direct playback…" : "Reconnecting to the same stream…";
        // The player is stopped first, so the old source and error are cleared before the new
        // preparation.
        player.stop();
        prepare(message);
        // The seek follows prepare because prepare replaces the media source.
        if (resumeAt > 0) player.seekTo(resumeAt);
    }

    /**
     * Live streams go to PlatformLive only when configure selected it; everything else starts
     * Media3.
     */
    void start() {
        if (live && preferPlatform) startPlatform(); else prepare("Connecting…");
    }

    /**
     * Needs configure to have supplied preferences; Media3 is stopped and detached from the
     * surface so PlatformLive can draw on the same SurfaceView.
     */
    private void startPlatform() {
        if (released || !live || preferences == null) return;
        timer.removeCallbacks(monitor);
        if (platform != null) platform.release();
        player.stop();
        player.clearVideoSurfaceView(surface); captions.setVisibility(View.GONE);
        terminal = false; platformDiagnostic = "";
        // On failure the Android player's reason is kept for the diagnostics and
        // playback falls back to Media3.
        platform = new PlatformLive(context, uri, surface, new PlatformLive.Callbacks() {
            @Override public void phase(String status, String detail) {
                // Callbacks are dropped after release or once platform has been cleared.
                if (!released && platform != null) ui.update(status, detail);
            }
            @Override public void size(VideoSize videoSize) {
                if (!released && platform != null) { size = videoSize; resize(); }
            }
            @Override public void caption(String text) {
                if (released || platform == null) return;
                captions.setText(text); captions.setVisibility(captionOn && text != null
                        && !text.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void failure(String detail) {
                if (released || platform == null) return;
                // platform is cleared before startMedia3, so it is not released twice and the
                // Media3 listener callbacks resume handling events.
                platform = null; platformDiagnostic = detail; startMedia3("Trying the second player…");
            }
        }, preferences);
        platform.start();
    }
    boolean prefersPlatform() { return preferPlatform; }
    /**
     * Applies the choice immediately with a fresh start.
     */
    void usePlatform(boolean value) { preferPlatform = value; retry(); }

    /**
     * A fresh start resets the source mode, recovery history and decoder preference to their
     * initial values, unlike recover's re-prepares.
     */
    private void startMedia3(String message) {
        if (platform != null) { platform.release(); platform = null; }
        player.stop(); player.setVideoSurfaceView(surface);
        hls = startsHls; forceDirect = false; everStarted = false;
        softwarePreferred = softwareRequested; recovery.reset(); attempts.clear(); prepare(message);
    }

    /**
     * Per-attempt reset shared by fresh starts and recoveries; the recovery history and
     * everStarted are kept.
     */
    private void prepare(String message) {
        observation.reset(); lastErrorCode = 0;
        startupMessage = message; ui.update("loading", message);
        terminal = false; playedFrame = false; startedMedia = false;
        waitingForPictureSince = -1;
        attemptStarted = SystemClock.elapsedRealtime();
        if (live) frameWatch.reset(attemptStarted);
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if (hls) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Live HLS uses the HLS factory, forceDirect the progressive factory, and anything else
        // goes through setMediaItem, tagged as M3U8 when hls is set.
        if (live && hls) player.setMediaSource(liveHlsSource.createMediaSource(item.build()));
        else if (forceDirect) player.setMediaSource(directSource.createMediaSource(item.build()));
        else player.setMediaItem(item.build());
        player.prepare(); player.play();
        scheduleMonitor();
    }

    /**
     * Letterboxes the surface to the video's shape, or fills the layout when fit is off; without a
     * known size and layout it keeps the current params.
     */
    private void resize() {
        if (size.height == 0 || size.width == 0 || layout.getWidth() == 0
                || layout.getHeight() == 0) return;
        if (!fit) {
            FrameLayout.LayoutParams current =
                    (FrameLayout.LayoutParams) surface.getLayoutParams();
            if (current.width != LayoutParams.MATCH_PARENT
                    || current.height != LayoutParams.MATCH_PARENT)
                surface.setLayoutParams(new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            return;
        }
        // The aspect ratio includes the pixel ratio; 1920x1080 with square pixels gives about
        // 1.778, so a 1080x1920 layout becomes 1080x608 and a 2400x1080 layout becomes 1920x1080.
        float media = (size.width * size.pixelWidthHeightRatio) / size.height;
        int width = layout.getWidth(), height = layout.getHeight();
        if ((float) width / height > media) width = Math.round(height * media);
        else height = Math.round(width / media);
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Params are set only when the size differs, avoiding a new layout pass when nothing
        // changed.
        if (width != current.width || height != current.height)
            surface.setLayoutParams(new FrameLayout.LayoutParams(width, height,
                    Gravity.CENTER));
    }

    void pause() {
        if (platform != null) platform.pause(); else if (!released) player.pause();
    }
    boolean isPlaying() {
        return platform != null ? platform.isPlaying() : !released && player.isPlaying();
    }
    /**
     * After a failure it starts a fresh attempt; otherwise playing, or waiting to play, pauses;
     * at the end it restarts from the default position.
     */
    void toggle() {
        if (platform != null) { platform.toggle(); return; }
        if (released) return;
        if (terminal || player.getPlayerError() != null) retry();
        else if (player.isPlaying() || player.getPlayWhenReady()) player.pause();
        else {
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
            player.play();
        }
    }
    /**
     * Does nothing after release; otherwise starts fresh with whichever player is preferred.
     */
    void retry() {
        if (!released) { if (live && preferPlatform) startPlatform(); else startMedia3("Connecting…"); }
    }

    boolean compatibilityMode() { return softwarePreferred; }
    /**
     * Also turns off the platform player so the decoder request takes effect in Media3.
     */
    void setCompatibilityMode(boolean enabled) {
        if (!live || released) return;
        softwareRequested = enabled; preferPlatform = false; retry();
    }

    /**
     * The listener and frame listener are removed before release, so no callback touches state
     * afterwards; repeated calls return at once.
     */
    void release() {
        if (released) return;
        released = true;
        if (platform != null) { platform.release(); platform = null; }
        timer.removeCallbacks(monitor);
        player.removeListener(this);
        if (live) player.clearVideoFrameMetadataListener(frameListener);
        player.clearVideoSurfaceView(surface); player.release();
    }

    /**
     * Live items, PlatformLive playback and unknown durations are never seekable.
     */
    boolean canSeek() {
        return platform == null && !released && player.isCurrentMediaItemSeekable()
                && !player.isCurrentMediaItemLive() && durationMs() > 0;
    }
    /**
     * Returns -1 when the duration is unknown, the item is live, PlatformLive is active or the
     * player is released.
     */
    long durationMs() {
        return platform == null && !released && player.getDuration() != C.TIME_UNSET &&
                !player.isCurrentMediaItemLive() ? player.getDuration() : -1;
    }
    long positionMs() {
        return platform != null ? platform.position() : !released ? Math.max(0, player.getCurrentPosition()) : 0;
    }
    long bufferedMs() { return !released ? Math.max(0, player.getBufferedPosition()) : 0; }
    /**
     * The target is clamped to the media; with a 60_000 ms duration, 75_000 goes to 60_000 and -5
     * goes to 0.
     */
    void seekTo(long ms) { if (canSeek()) player.seekTo(Math.max(0, Math.min(durationMs(), ms))); }
    void seek(int delta) { if (canSeek()) seekTo(positionMs() + delta); }

    /**
     * Converts dp to pixels with the hundredth-scale density.
     */
    private int px(int dp) { return Math.round(dp * density / 100f); }

    /**
     * New params are built on each call because the bottom inset can change.
     */
    private FrameLayout.LayoutParams captionParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(px(8), 0, px(8), captionInset);
        return params;
    }

    void captionInset(int value) {
        if (captionInset != value) { captionInset = value; captions.setLayoutParams(captionParams()); }
    }

    /**
     * Stores preferences for startPlatform. The system player default follows lowLatencyDefault
     * only when live quality is "auto" and the compatible decoder is off; a saved
     * live_system_player value overrides it.
     */
    void configure(SharedPreferences preferences, boolean live, boolean lowLatencyDefault) {
        this.preferences = preferences;
        boolean autoLiveQuality = "auto".equals(preferences.getString("live_quality", "auto"))
                && !preferences.getBoolean("live_compatible_decoder", false);
        preferPlatform = live && preferences.getBoolean("live_system_player",
                lowLatencyDefault && autoLiveQuality);
        // The stored size is clamped to 11 through 34 sp.
        captions.setTextSize(Math.max(11, Math.min(34,
                preferences.getInt("caption_size", 16))));
        captionOn = preferences.getBoolean("caption_enabled", true);
        String language = preferences.getString("caption_lang", "");
        TrackSelectionParameters.Builder selection = player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captionOn)
                .setPreferredTextLanguage(language == null || language.isEmpty() ? null : language);
        if (live) {
            softwareRequested = preferences.getBoolean("live_compatible_decoder", false);
            softwarePreferred = softwareRequested;
            String quality = preferences.getString("live_quality", "auto");
            // data_saver caps video at 854x480 and 1.5 Mbit/s; high forces the top supported
            // bitrate; other values leave selection alone.
            if ("data_saver".equals(quality))
                selection.setMaxVideoSize(854, 480).setMaxVideoBitrate(1_500_000);
            else if ("high".equals(quality))
                selection.setForceHighestSupportedBitrate(true);
        }
        player.setTrackSelectionParameters(selection.build());
        // Reapplies the saved volume and re-evaluates the caption text already on screen.
        volume(preferences.getInt("playback_volume", 100));
        applyCaptionVisibility();
    }

    int volume() { return platform != null ? platform.getVolume() : Math.round(player.getVolume() * 100); }
    void volume(int value) {
        if (platform != null) platform.setVolume(value);
        else if (!released) player.setVolume(Math.max(0, Math.min(value, 100)) / 100f);
    }
    void speed(float value) { if (!released) player.setPlaybackSpeed(value); }
    float speed() { return player.getPlaybackParameters().speed; }
    boolean fit() { return fit; }
    void fit(boolean value) { fit = value; resize(); }

    /**
     * The group is kept so chooseTrack can check that the track still exists before overriding it.
     */
    static final class TrackChoice {
        final TrackGroup group; final int index; final String label; final boolean selected;
        TrackChoice(TrackGroup group, int index, String label, boolean selected) {
            this.group = group; this.index = index; this.label = label; this.selected = selected;
        }
    }

    /**
     * PlatformLive supplies its own list; otherwise supported tracks of the type are listed in
     * player order with readable labels.
     */
    List<TrackChoice> tracks(int trackType) {
        if (platform != null) return platform.tracks(trackType);
        ArrayList<TrackChoice> result = new ArrayList<>();
        if (released) return result;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                String label = format.label;
                if (label == null || label.trim().isEmpty()) {
                    String language = format.language;
                    // The label falls back to the language's display name; an undetermined
                    // language gives an empty label, which becomes a number, so the third listed
                    // audio track with neither is "Audio 3".
                    label = language == null || language.equals(C.LANGUAGE_UNDETERMINED)
                            ? "" : Locale.forLanguageTag(language).getDisplayLanguage();
                }
                if (label.trim().isEmpty()) label = (trackType == C.TRACK_TYPE_AUDIO
                        ? "Audio " : "Subtitle ") + (result.size() + 1);
                result.add(new TrackChoice(group.getMediaTrackGroup(), index, label,
                        group.isTrackSelected(index)));
            }
        }
        return result;
    }

    boolean captionOn() { return captionOn; }

    /**
     * The flag enables or disables the whole track type given, and existing overrides of that type
     * are cleared first.
     */
    void chooseTrack(int trackType, TrackChoice choice, boolean enabled) {
        if (released) return;
        if (platform != null) {
            if (trackType == C.TRACK_TYPE_TEXT) captionOn = enabled;
            platform.choose(trackType, choice, enabled);
            return;
        }
        boolean textTrack = trackType == C.TRACK_TYPE_TEXT;
        TrackSelectionParameters.Builder selection = player.getTrackSelectionParameters()
                .buildUpon().clearOverridesOfType(trackType)
                .setTrackTypeDisabled(trackType, !enabled);
        if (choice != null) {
            boolean present = false;
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                // A choice from an older track list that is no longer present makes the call
                // return without changing any selection.
                if (group.getType() == trackType && group.getMediaTrackGroup().equals(choice.group)) {
                    present = true; break;
                }
            }
            if (!present) return;
            selection.addOverride(new TrackSelectionOverride(choice.group, choice.index));
        }
        if (textTrack) {
            captionOn = enabled;
            // Without a specific choice, also accept text tracks with no declared language.
            if (enabled && choice == null)
                selection.setSelectUndeterminedTextLanguage(true);
        }
        player.setTrackSelectionParameters(selection.build());
        // Captions refresh at once instead of waiting for the next cue change.
        if (textTrack) applyCaptionVisibility();
    }

    private void applyCaptionVisibility() {
        // Reconcile the visible text with Media3's current cue group on every caption change.
        onCues(player.getCurrentCues());
    }

    /**
     * While PlatformLive is active it drives captions through its own callback. Here nonempty cue
     * texts are joined with line breaks, and the view is hidden when there are none or captions
     * are off.
     */
    @Override public void onCues(CueGroup cues) {
        if (platform != null) return;
        ArrayList<CharSequence> lines = new ArrayList<>();
        if (captionOn) for (Cue cue : cues.cues) if (cue.text != null && cue.text.length() > 0)
            lines.add(cue.text);
        captions.setText(TextUtils.join("\n", lines));
        captions.setVisibility(lines.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override public void onVideoSizeChanged(VideoSize value) {
        // Video sizes from Media3 are ignored while PlatformLive reports its own.
        if (platform != null) return; size = value; resize();
    }
    /**
     * Pending checks are removed first, so at most one watchdog run is ever queued.
     */
    private void scheduleMonitor() {
        timer.removeCallbacks(monitor);
        if (!released && !terminal) timer.postDelayed(monitor, 1000);
    }
    @Override public void onPlayWhenReadyChanged(boolean ready, int reason) {
        if (platform != null) return;
        if (ready) {
            // Before media starts, the patience clock restarts on resume, so time spent paused
            // does not count as a failed start.
            if (!startedMedia) attemptStarted = SystemClock.elapsedRealtime();
            // The first sample after a pause must not be misread as a frozen picture.
            if (live) frameWatch.grace(SystemClock.elapsedRealtime());
            scheduleMonitor();
        }
        else { if (live) frameWatch.grace(SystemClock.elapsedRealtime()); timer.removeCallbacks(monitor); }
    }
    @Override public void onRenderedFirstFrame() {
        if (platform != null) return;
        // A rendered frame marks the attempt, and the stream, as started.
        playedFrame = true; startedMedia = true; everStarted = true; ui.update("playing", "");
    }
    @Override public void onPlaybackStateChanged(int state) {
        if (platform != null) return;
        // The watchdog is cancelled and rescheduled only for BUFFERING and READY; ENDED and IDLE
        // leave it stopped.
        timer.removeCallbacks(monitor);
        if (state == Player.STATE_BUFFERING) {
            // Sets the baseline that checkBuffer compares buffer growth against.
            lastBufferHead = player.getBufferedPosition();
            lastBufferProgress = SystemClock.elapsedRealtime();
            scheduleMonitor();
            ui.update("loading", playedFrame ? "Buffering…" : startupMessage);
        }
        if (state == Player.STATE_READY) {
            if (startedMedia) ui.update("playing", "");
            // Started non-live media in READY needs no further checks.
            if (live || !startedMedia) scheduleMonitor();
        }
        if (state == Player.STATE_ENDED) {
            // A live source that ends while it should still be playing is treated as a
            // closed connection and recovered instead of showing the end screen.
            if (live && player.getPlayWhenReady()) {
                // Posted so recover runs after this callback returns; it first confirms the player
                // is still ended and meant to play.
                timer.post(() -> {
                    if (released || terminal || player.getPlaybackState() != Player.STATE_ENDED
                            || !player.getPlayWhenReady()) return;
                    recover(everStarted ? StreamRecovery.Event.STALL
                            : StreamRecovery.Event.START_NETWORK,
                            "The provider closed the live stream.");
                });
            } else {
                // Non-live media, or a live stream the user paused, simply ends.
                ui.update("idle", "Stream ended. Tap Play to start again.");
            }
        }
    }

    /**
     * Classifies a Media3 error into a terminal message or a recovery event, starting with HTTP
     * status codes found in the cause chain.
     */
    @Override public void onPlayerError(PlaybackException error) {
        if (platform != null) return;
        timer.removeCallbacks(monitor);
        int errorCode = error.errorCode;
        lastErrorCode = errorCode;
        // Classify the HTTP status carried by the error's cause chain.
        Throwable cause = error;
        // At most ten causes are followed, which bounds the walk even on a cyclic chain.
        for (int step = 0; step < 10 && cause != null; step++, cause = cause.getCause()) {
            if (!(cause instanceof HttpDataSource.InvalidResponseCodeException)) continue;
            int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            observation.observe(observation.generation(), status,
                    "unknown", "unknown");
            String detail = status == 401 || status == 403
                    ? "Provider refused access" : status == 404 || status == 410
                    ? "This stream was not found" : status == 429
                    ? "Provider rate limit" : "Provider server error";
            detail += " (HTTP " + status + ").";
            // For live streams, a status that StreamRecovery counts as temporary is retried;
            // everything else ends playback with the status in the message.
            if (live && StreamRecovery.temporaryHttp(status))
                recover(everStarted ? StreamRecovery.Event.STALL
                        : StreamRecovery.Event.START_NETWORK, detail);
            else { terminal = true; ui.update("error", detail); }
            return;
        }
        boolean format = errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;
        // Any error goes to the generic handling below when it is not a parsing or content-type
        // error, when media has already started, or when the stream is not live; only a live
        // format error before any start skips it.
        if (!format && errorCode != PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE
                || everStarted || !live) {
            boolean network = errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
            // Decoder errors occupy the 4000 to 4999 code range.
            if (live && network) recover(everStarted ? StreamRecovery.Event.STALL
                    : StreamRecovery.Event.START_NETWORK,
                    "Could not connect to the live stream.");
            else if (live && errorCode >= 4000 && errorCode < 5000) {
                recover(StreamRecovery.Event.DECODER,
                        "This device could not decode the stream.");
            } else if (live && errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                recover(StreamRecovery.Event.STALL, "The live stream moved ahead.");
            } else {
                terminal = true;
                if (network) ui.update("error", "Could not connect to the stream provider.");
                else if (errorCode >= 4000 && errorCode < 5000)
                    ui.update("error", "This device could not decode the stream.");
                else ui.update("error", "Could not play the stream (" + error.getErrorCodeName() + ").");
            }
            return;
        }
        // A server can answer with a successful HTML or JSON body; stop instead of
        // retrying when the response is not a playable media container.
        if (observation.nonMedia()) {
            terminal = true;
            noteAttempt("NON_MEDIA");
            ui.update("error", "The provider returned a page instead of a live stream.");
            return;
        }
        // Otherwise a format problem is handed to recovery, which can switch between HLS and
        // direct playback.
        recover(StreamRecovery.Event.FORMAT, "This device could not read the stream format.");
    }
}
