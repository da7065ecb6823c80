/*
 * Holds back only a change from loading to playing, and only when the caller passes stable as
 * true.
 */
package com.alsadex.streamoraplayer;

/** Pure one-way stabilizer for the playback-state badge. */
final class PlaybackBadge {
    static final long REBUFFER_MS = 1200;

    static boolean delay(String before, boolean stable, String next) {
        return stable && "loading".equals(before) && "playing".equals(next);
    }
}
