/*
 * Decides from caller-supplied clock readings whether a cached entitlement is still valid; it
 * reads no clock of its own.
 */
package com.alsadex.streamoraplayer;

/** Pure, time-source-independent dual-clock entitlement cache policy. */
final class EntitlementPolicy {
    private EntitlementPolicy() {}

    static boolean valid(
            boolean cache,
            long token,
            long issued,
            long local,
            long grace,
            long server,
            long elapsed
    ) {
        if (!cache || token == 0L) return false;
        if (token == -1L) return true;
        if (token < 0L || token > 253402300799L || issued <= 0L || grace <= 0L || server + 5L < issued) {
            return false;
        }
        final long serverAge = Math.max(0L, server - issued);
        final long localAge = Math.max(0L, elapsed - local);
        // The older of the two clamped ages counts. For example, serverAge 100, localAge 400 and
        // grace 50 need a token above 450.
        return Math.max(serverAge, localAge) + grace < token;
    }
}
