/*
 * Tracks when distinct video frames last arrived, so that a caller polling with the current time
 * can spot either a frozen picture or a playback position that keeps advancing without new frames.
 * frame() records progress, while grace() and reset() move the baseline forward. frozen() and
 * audioOnlyAdvance() compare now against the later of the last frame and the last grace. Every
 * method is synchronized, so calls from several threads see one consistent state.
 */
package com.alsadex.streamoraplayer;

/** Wall-clock watch for stalled video frames on a live stream. */
final class LiveFrameWatch {
    private static final long FREEZE_MS = 8500;
    private static final int MIN_FRAMES = 20;

    private long latestTime;
    private long graceAt;
    private int frames;
    private long previousPts;
    private long clockBaseTime = Long.MIN_VALUE;
    private long clockBasePosition;

    synchronized void reset(long now) {
        latestTime = now;
        previousPts = Long.MIN_VALUE;
        frames = 0;
        graceAt = now;
        clockBaseTime = Long.MIN_VALUE;
    }

    synchronized void frame(long now, long presentationTime) {
        // A repeated presentation time is not a new frame, so it neither restarts the stall timer
        // nor counts.
        if (presentationTime == previousPts) return;
        previousPts = presentationTime;
        latestTime = now;
        // The count stops at MIN_FRAMES, so it only tells whether enough frames were seen.
        if (this.frames < MIN_FRAMES) this.frames++;
    }

    synchronized void grace(long now) {
        graceAt = now;
        clockBaseTime = Long.MIN_VALUE;
    }

    /** Reports a freeze once enough frames were seen and no new frame arrived for FREEZE_MS. */
    synchronized boolean frozen(long now, boolean videoVisual) {
        if (!videoVisual) {
            // While video is not visual, the wait keeps restarting, so a freeze can only be
            // reported while video is visual.
            grace(now);
            return false;
        }
        if (this.frames < MIN_FRAMES) return false;
        // For example, a last frame at 10000, a grace at 4000 and now at 18500 give 8500, which
        // counts as a freeze.
        return now - Math.max(latestTime, graceAt) >= FREEZE_MS;
    }

    /** Detects the playback position advancing steadily while no new video frames arrive. */
    synchronized boolean audioOnlyAdvance(long now, boolean videoVisual, long videoPosition) {
        if (!videoVisual || this.frames == 0) {
            clockBaseTime = Long.MIN_VALUE;
            return false;
        }
        final long baseline = Math.max(latestTime, graceAt);
        // The clock base restarts when it is unset or older than the last frame or grace. It also
        // restarts when the position went backwards or moved more than 1500 ms beyond wall time.
        if (
                clockBaseTime == Long.MIN_VALUE
                        || clockBaseTime < baseline
                        || videoPosition < clockBasePosition
                        || videoPosition - clockBasePosition > now - clockBaseTime + 1500
        ) {
            clockBaseTime = now;
            clockBasePosition = videoPosition;
            return false;
        }
        // For example, a base taken at 20000 with position 0, then position 4000 at 25500 with no
        // frame or grace since 20000, gives true.
        return now - baseline >= 5500 && videoPosition - clockBasePosition >= 3500;
    }
}
