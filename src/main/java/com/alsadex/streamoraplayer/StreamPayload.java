/*
 * Classifies stream responses in two ways. type() maps an HTTP Content-Type header to a short
 * label, and prefix() checks a body's first bytes for playlist, HTML, JSON, MP4 or MPEG transport
 * stream signatures. Both return "unknown" when they cannot tell.
 */
package com.alsadex.streamoraplayer;

import java.util.Locale;

final class StreamPayload {
    static String type(String contentType) {
        if (contentType == null) return "unknown";
        // Drops any parameters after the first ';' and lowercases with ROOT. For example,
        // "Application/X-MpegURL; charset=utf-8" becomes "application/x-mpegurl", giving "hls";
        // unlisted types give "other".
        String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "application/vnd.apple.mpegurl":
            case "application/x-mpegurl":
            case "audio/mpegurl":
            case "audio/x-mpegurl": return "hls";
            case "video/mp2t": return "mpeg-ts";
            case "video/mp4": return "mp4";
            case "": return "unknown";
            case "text/html":
            case "application/xhtml+xml": return "html";
            case "application/json": return "json";
            case "text/plain": return "text";
            case "application/octet-stream": return "binary";
            default: return "other";
        }
    }
    /**
     * Case-insensitive ASCII match that folds only A–Z, so the prefix must be written in
     * lowercase. It returns false when fewer bytes than the prefix remain.
     */
    private static boolean starts(byte[] data, int used, int start, String prefix) {
        if (used - start < prefix.length()) return false;
        for (int i = 0; i < prefix.length(); ++i) {
            int c = data[start + i] & 0xff;
            if (c >= 'A' && c <= 'Z') c += 'a' - 'A';
            if (c != prefix.charAt(i)) return false;
        }
        return true;
    }
    static String prefix(byte[] data, int length) {
        // Bounds every read by both the array size and the given length.
        int used = Math.min(data.length, length);
        // Skips a UTF-8 byte-order mark and then leading whitespace before the text signatures are
        // tested.
        int start = used >= 3 && (data[0] & 0xff) == 0xef
            && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf ? 3 : 0;
        while (start < used && (data[start] == ' ' || data[start] == '\r'
                || data[start] == '\n' || data[start] == '\t')) ++start;
        if (starts(data, used, start, "#extm3u")) return "m3u";
        if (starts(data, used, start, "<!doctype html")
                || starts(data, used, start, "<html")
                || starts(data, used, start, "<head")
                || starts(data, used, start, "<body")) return "html";
        if (start < used && (data[start] == '{' || data[start] == '['))
            return "json";
        // The MP4 check looks for the box type at fixed offset 4, after the 4-byte size,
        // regardless of the BOM or whitespace skip.
        if (starts(data, used, 4, "ftyp")) return "mp4";
        // Tries each packet size and each offset within the first packet, and needs four 'G' sync
        // bytes one packet apart. For packet 188 at offset 0 it checks bytes 0, 188, 376 and 564,
        // so more than 564 bytes are needed; a match returns "ts188".
        for (int packet : new int[] { 188, 192, 204 }) {
            for (int offset = 0; offset < packet && offset + packet * 3 < used;
                    ++offset) {
                if (data[offset] == 'G'
                        && data[offset + packet] == 'G'
                        && data[offset + packet * 2] == 'G'
                        && data[offset + packet * 3] == 'G') return "ts" + packet;
            }
        }
        return "unknown";
    }
}
