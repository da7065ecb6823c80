/*
 * Plays a live URI through the platform MediaPlayer drawn on a SurfaceView, and reports phases,
 * video size, caption text and failures through Callbacks. start() registers for surface events
 * and arms a one-second watchdog. The player is built once a valid surface exists, and its
 * listeners ignore events after it is released or replaced. check() fails playback when no start
 * shows within its limit, when buffering lasts too long, or when the position stops changing.
 * fail() releases everything before reporting, so an instance reports at most one failure and
 * cannot be reopened.
 */
package com.alsadex.streamoraplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.VideoSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Plays a live stream through the platform MediaPlayer with a stall watchdog. */
final class PlatformLive implements SurfaceHolder.Callback {
    /**
     * Phase names sent here are "loading" and "playing". A failure carries a short reason such as
     * "open", "ended" or "clock-stalled".
     */
    interface Callbacks {
        void phase(String phase, String detail);
        void size(VideoSize size);
        void caption(String text);
        void failure(String reason);
    }

    private final Context context;
    private final Uri uri;
    private final SurfaceView surface;
    private final Callbacks callbacks;
    /**
     * The handler is bound to the main looper, so every watchdog check runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean caption;
    private final String captionLanguage;
    private MediaPlayer livePlayer;
    private int volume;
    /**
     * Records whether playback is wanted; the watchdog, the start call and the "playing" phase act
     * only while it is true.
     */
    private boolean wanted;

    private boolean prepared;
    private boolean released;
    private boolean hasVideo;
    private boolean hasAudio;
    /**
     * openingAt and lastPosAt are elapsed-realtime marks for the start and stalled-clock limits.
     * bufferingAt is -1 whenever no buffering is in progress.
     */
    private boolean gotSize; private boolean firstFrame; private long openingAt; private long lastPosAt; private int lastPos; private long bufferingAt = -1;

    PlatformLive(
            Context context,
            Uri uri,
            SurfaceView surface,
            Callbacks callbacks,
            SharedPreferences preferences
    ) {
        this.context = context;
        this.uri = uri;
        this.surface = surface;
        this.callbacks = callbacks;
        // These preferences are read only once; later changes arrive through choose() and
        // setVolume().
        caption = preferences.getBoolean("caption_enabled", true);
        captionLanguage = preferences.getString("caption_lang", "");
        volume = preferences.getInt("playback_volume", 100);
    }

    /**
     * With captions off, any selected text track is deselected and the shown caption is cleared.
     * Otherwise the first text track matching the preferred language is chosen. Failing a match,
     * the current selection is kept, and failing that, the first text track is used.
     */
    private void configureCaptions(MediaPlayer player) {
        try {
            final int selected = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            if (!caption) {
                if (selected >= 0) player.deselectTrack(selected);
                callbacks.caption("");
                return;
            }
            final MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
            String preferred = "";
            try {
                // Yields a three-letter language code, so a track reporting "eng" can match a
                // preference of "en".
                preferred = Locale.forLanguageTag(captionLanguage).getISO3Language();
            } catch (RuntimeException ignored) {
                // Keep the explicit BCP-47 value as an exact opaque preference below.
            }
            int any = -1;
            int match = -1;
            for (int index = 0; index < tracks.length; index++) {
                if (tracks[index].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) continue;
                if (any < 0) any = index;
                final String language = tracks[index].getLanguage();
                if (!captionLanguage.isEmpty() && (
                        captionLanguage.equalsIgnoreCase(language)
                                || (!preferred.isEmpty() && preferred.equalsIgnoreCase(language))
                )) {
                    match = index;
                    break;
                }
            }
            // For example, with no language match, nothing selected and text tracks at indexes 2
            // and 4, track 2 is selected.
            final int target = match >= 0 ? match : (selected >= 0 ? selected : any);
            if (target >= 0 && target != selected) player.selectTrack(target);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Every listener checks this, so events from a released or replaced player are dropped.
     */
    private boolean same(MediaPlayer player) {
        return !released && player == livePlayer;
    }

    void start() {
        wanted = true;
        // The start limit counts from here, not from when the player is built.
        openingAt = SystemClock.elapsedRealtime();
        callbacks.phase("loading", "Opening with the Android player…");
        surface.getHolder().addCallback(this);
        schedule();
        // If the surface is not ready yet, surfaceCreated() opens the player later.
        if (surface.getHolder().getSurface().isValid()) open();
    }

    private void open() {
        // At most one player is built per instance, never after release and never without a valid
        // surface.
        if (livePlayer != null || released || !surface.getHolder().getSurface().isValid()) {
            return;
        }
        try {
            final MediaPlayer player = new MediaPlayer();
            // The player is stored before any listener is set, so same() recognises its callbacks.
            livePlayer = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            player.setDisplay(surface.getHolder());
            player.setOnPreparedListener(changed -> {
                if (!same(changed)) return;
                prepared = true;
                // The stalled-clock window opens at prepare, because position checks only apply to
                // a prepared player.
                lastPosAt = SystemClock.elapsedRealtime();
                refreshTracks();
                setVolume(volume);
                try {
                    configureCaptions(changed);
                    if (wanted) changed.start();
                    // An audio-only stream has no video rendering start to wait for, so it is
                    // reported playing right after it starts.
                    if (wanted && hasAudio && !hasVideo && !gotSize) {
                        callbacks.phase("playing", "");
                    }
                } catch (RuntimeException ignored) {
                    // A failure while starting or setting up captions ends the session with the
                    // reason "prepare".
                    fail("prepare");
                }
            });
            player.setOnVideoSizeChangedListener((changed, width, height) -> {
                if (same(changed) && width > 0 && height > 0) {
                    hasVideo = true;
                    gotSize = true;
                    callbacks.size(new VideoSize(width, height));
                }
            });
            player.setOnTimedTextListener((changed, text) -> {
                if (same(changed)) callbacks.caption(caption && text != null ? text.getText() : "");
            });
            player.setOnInfoListener((changed, event, extra) -> {
                if (!same(changed)) return true;
                if (event == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    firstFrame = true;
                    if (wanted) callbacks.phase("playing", "");
                } else if (event == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // Buffering start opens a 12500 ms limit that the watchdog checks. Buffering
                    // end clears that limit and restarts the stalled-clock window, so buffered
                    // time is not counted as a stall.
                    bufferingAt = SystemClock.elapsedRealtime();
                    if (wanted) callbacks.phase("loading", "Buffering…");
                } else if (event == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    bufferingAt = -1;
                    lastPosAt = SystemClock.elapsedRealtime();
                    if (wanted && (firstFrame || (hasAudio && !hasVideo))) {
                        callbacks.phase("playing", "");
                    }
                }
                return true;
            });
            player.setOnErrorListener((changed, what, extra) -> {
                if (same(changed)) fail(what + ":" + extra);
                // Returning true marks the error as handled, so the platform does not go on to
                // call the completion listener.
                return true;
            });
            player.setOnCompletionListener(changed -> {
                // Reaching the end of a live stream while playback is wanted counts as a failure.
                if (same(changed) && wanted) fail("ended");
            });
            player.setDataSource(
                    context,
                    uri,
                    Collections.singletonMap("User-Agent", MediaEngine.AGENT)
            );
            // Preparation is asynchronous; the result arrives in the prepared or error listener.
            player.prepareAsync();
        } catch (Exception ignored) {
            // Any setup error, including a rejected data source, fails with the reason "open".
            fail("open");
        }
    }

    private void refreshTracks() {
        // Track info is read only after prepare, and these flags only ever change from false to
        // true.
        if (!prepared || livePlayer == null) return;
        try {
            final MediaPlayer.TrackInfo[] tracks = livePlayer.getTrackInfo();
            for (MediaPlayer.TrackInfo track : tracks) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) hasVideo = true;
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) hasAudio = true;
            }
        } catch (RuntimeException ignored) {}
    }

    private void schedule() {
        // Removing any pending post first keeps at most one watchdog queued, however often this is
        // called.
        handler.removeCallbacks(watchdog);
        if (!released && wanted) handler.postDelayed(watchdog, 1000);
    }

    private void check() {
        if (released || !wanted) return;
        final long now = SystemClock.elapsedRealtime();
        // Without a surface, both timers restart at now, so time spent with no surface never
        // causes a timeout.
        if (!surface.getHolder().getSurface().isValid()) {
            openingAt = now;
            lastPosAt = now;
            schedule();
            return;
        }
        refreshTracks();
        // Playback counts as started after the first rendered frame, or once the player is
        // prepared with audio and no video track.
        final boolean started = prepared && (firstFrame || (!hasVideo && hasAudio));
        // For example, a player opened at 1000 ms and still not started at 11500 ms fails with
        // "first-frame-timeout".
        if (!started && now - openingAt >= 10500) {
            fail("first-frame-timeout");
            return;
        }
        if (bufferingAt >= 0 && now - bufferingAt >= 12500) {
            fail("buffer-timeout");
            return;
        }
        final int position = position();
        // Any change of position, forward or back, counts as progress.
        if (position != lastPos) {
            lastPos = position;
            lastPosAt = now;
        }
        // A position unchanged for 12500 ms while playback is wanted fails with "clock-stalled". A
        // lastPosAt of 0 means no mark has been taken yet, so the check is skipped.
        if (prepared && lastPosAt > 0 && now - lastPosAt >= 12500) {
            fail("clock-stalled");
            return;
        }
        schedule();
    }

    private void fail(String reason) {
        // Releasing before the callback runs means any later fail() call returns at once.
        if (released) return;
        release();
        callbacks.failure(reason);
    }

    int position() {
        try {
            // Returns 0 before prepare, after release, or when the player throws.
            return released || !prepared ? 0 : livePlayer.getCurrentPosition();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    boolean isPlaying() {
        try {
            return !released && prepared && livePlayer.isPlaying();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void changePause(boolean shouldPlay) {
        if (released) return;
        wanted = shouldPlay;
        if (shouldPlay) {
            // Resuming restarts both timers and drops any buffering mark, so time spent paused is
            // not counted.
            openingAt = lastPosAt = SystemClock.elapsedRealtime();
            bufferingAt = -1;
        }
        try {
            // Before prepare, only wanted changes; the prepared listener starts the player if
            // playback is still wanted then.
            if (prepared) {
                if (shouldPlay) livePlayer.start();
                else if (livePlayer.isPlaying()) livePlayer.pause();
            }
        } catch (RuntimeException ignored) {}
        if (shouldPlay && prepared && (firstFrame || (hasAudio && !hasVideo))) {
            callbacks.phase("playing", "");
        }
        // When pausing, this only removes the pending watchdog, because schedule() posts nothing
        // while playback is not wanted.
        schedule();
    }

    void pause() {
        changePause(false);
    }

    void toggle() {
        changePause(!wanted);
    }
    /**
     * Clamps the value to 0 to 100 and applies it as a gain of volume/100 on both channels, so 75
     * becomes 0.75. The value is stored even when there is no player.
     */
    void setVolume(int value) { volume = Math.min(100, Math.max(0, value)); if (livePlayer != null) try { final float gain=volume/100f; livePlayer.setVolume(gain,gain);} catch(RuntimeException ignored){} }
    int getVolume() { return volume; }

    /**
     * Lists audio or text tracks by their index in the player's track list. A track with no
     * language, or with "und", is labelled by its position in the result, for example "Audio 2".
     */
    List<MediaEngine.TrackChoice> tracks(int type) { final List<MediaEngine.TrackChoice> result = new ArrayList<>();
        if (!prepared || released) return result; try { final MediaPlayer.TrackInfo[] all = livePlayer.getTrackInfo(); for (int i=0;i<all.length;i++) { final int kind = all[i].getTrackType();
            final boolean audio = type == C.TRACK_TYPE_AUDIO && kind == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO; final boolean text = type == C.TRACK_TYPE_TEXT && kind == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT; if (!audio && !text) continue;
            String label = all[i].getLanguage(); if (label == null || label.equals("und")) label = (audio ? "Audio " : "Subtitle ") + (result.size()+1);
            result.add(new MediaEngine.TrackChoice(null, i, label, livePlayer.getSelectedTrack(kind) == i));
        }} catch (RuntimeException ignored) {} return result; }
    /**
     * A text choice also sets the caption flag used by the timed-text listener. Deselecting text
     * deselects the current text track and clears the shown caption.
     */
    void choose(int type, MediaEngine.TrackChoice choice, boolean selected) { if (!prepared || released) return; if (type == C.TRACK_TYPE_TEXT) caption = selected; try { if (choice != null && selected) livePlayer.selectTrack(choice.index); else if (type == C.TRACK_TYPE_TEXT && !selected) { final int old=livePlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT); if(old>=0){livePlayer.deselectTrack(old);} callbacks.caption(""); } } catch (RuntimeException ignored) {} }

    void release() {
        // Runs only once. livePlayer is cleared before the player is released, so listener calls
        // that arrive later fail the same() check.
        if (released) return;
        released = true;
        handler.removeCallbacks(watchdog);
        surface.getHolder().removeCallback(this);
        if (livePlayer != null) {
            final MediaPlayer player = livePlayer;
            livePlayer = null;
            player.setOnErrorListener(null);
            player.setOnCompletionListener(null);
            player.release();
        }
    }

    private final Runnable watchdog = this::check;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new surface either opens the first player or reattaches the display to the existing
        // one; a failed reattach ends playback with the reason "surface".
        if (released) return;
        if (livePlayer == null) open();
        else try { livePlayer.setDisplay(holder); } catch (RuntimeException ignored) { fail("surface"); }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the display is detached; while no valid surface exists, the watchdog keeps
        // restarting its timers.
        if (!released && livePlayer != null) try { livePlayer.setDisplay(null); } catch (RuntimeException ignored) {}
    }
}
