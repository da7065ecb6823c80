/*
 * Picks one recovery action per playback failure from a fixed ladder in which each rung is used at
 * most once. The flags and startup counter persist across calls to next() until reset() clears
 * them, so reset() is needed before a new stream.
 */
package com.alsadex.streamoraplayer;

import java.util.Locale;

/** Single-recovery ladder for live and VOD streams. */
final class StreamRecovery {
    private static final int MAX_START_RETRIES = 3;

    enum Event {
        FORMAT,
        START_TIMEOUT,
        START_NETWORK,
        DECODER,
        VIDEO_FREEZE,
        STALL
    }

    enum Action {
        HLS,
        DIRECT,
        RECONNECT,
        SOFTWARE,
        FAIL
    }

    private int startupAttempts;
    private boolean formatChanged;
    private boolean reconnected;
    private boolean stallRetried;
    private boolean vodRetried;
    private boolean softwareTried;

    static boolean hasHlsSuffix(String url) {
        return url != null
                && url.toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }

    static boolean temporaryHttp(int code) {
        return code == 500 || code == 502 || code == 503
                || code == 504 || code == 408;
    }

    void reset() {
        startupAttempts = 0;
        formatChanged = false;
        reconnected = false;
        stallRetried = false;
        vodRetried = false;
        softwareTried = false;
    }

    Action next(
            Event event,
            boolean live,
            boolean directFallback,
            boolean started) {
        // VOD streams get one reconnect for any non-format event; a format error, or any failure
        // after that reconnect, ends in FAIL.
        if (!live) {
            if (event == Event.FORMAT || vodRetried) return Action.FAIL;
            vodRetried = true;
            return Action.RECONNECT;
        }
        if (event == Event.VIDEO_FREEZE) {
            // A frozen picture counts as a decoder problem until software
            // decoding has been tried, and as a stall afterwards.
            event = softwareTried ? Event.STALL : Event.DECODER;
        }
        if (event == Event.DECODER) {
            // Software decoding is tried at most once; before playback starts it also uses up a
            // startup attempt, so three earlier attempts rule it out.
            if (softwareTried || (!started
                    && startupAttempts >= MAX_START_RETRIES)) {
                return Action.FAIL;
            }
            softwareTried = true;
            if (!started) startupAttempts++;
            return Action.SOFTWARE;
        }
        // Once playback has started, or on any stall, one reconnect is allowed no matter which
        // startup rungs were already used.
        if (started || event == Event.STALL) {
            if (event == Event.FORMAT || stallRetried) return Action.FAIL;
            stallRetried = true;
            return Action.RECONNECT;
        }
        if (startupAttempts >= MAX_START_RETRIES) return Action.FAIL;
        // A timeout switches format only if no switch happened yet; otherwise it falls through to
        // the reconnect rung. For example, three START_TIMEOUT events before start give HLS (or
        // DIRECT), then RECONNECT, then FAIL.
        if (event == Event.FORMAT || (event == Event.START_TIMEOUT
                && !formatChanged)) {
            if (formatChanged) return Action.FAIL;
            formatChanged = true;
            startupAttempts++;
            return directFallback ? Action.DIRECT : Action.HLS;
        }
        if (reconnected) {
            return Action.FAIL;
        }
        reconnected = true;
        startupAttempts++;
        return Action.RECONNECT;
    }
}
