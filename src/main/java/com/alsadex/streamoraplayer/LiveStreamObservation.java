/*
 * Records what the primary stream request actually returned: its HTTP status, the payload kind
 * derived from its Content-Type header, and the kind sniffed from the first bytes of its body.
 * wrap() yields a data source factory whose sources delegate every call to an HTTP source and
 * report back through observe(). reset() bumps a generation counter, and each source captures the
 * counter when it opens. A report from a request opened before the latest reset is therefore
 * dropped. nonMedia() and describe() read the merged result.
 */
package com.alsadex.streamoraplayer;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Observes only the stream request's HTTP metadata and opening payload prefix. */
final class LiveStreamObservation {
    private static final int PREFIX_BYTES = 2048;
    private int generation;
    private String payload = "unknown";
    private String responseType = "unknown";
    private int responseCode = -1;

    synchronized void reset() {
        generation++;
        payload = "unknown";
        responseType = "unknown";
        responseCode = -1;
    }

    synchronized int generation() {
        return generation;
    }

    /**
     * A status outside 100 to 599 or a kind or type of "unknown" leaves that field as it was, so a
     * later partial report cannot erase an earlier finding.
     */
    synchronized void observe(int attempt, int code, String kind, String type) {
        if (attempt != generation) return;
        if (code >= 100 && code <= 599) responseCode = code;
        if (!kind.equals("unknown")) payload = kind;
        if (!type.equals("unknown")) responseType = type;
    }

    /**
     * The answer rests only on the kind sniffed from the body, because open() always reports the
     * payload as "unknown".
     */
    synchronized boolean nonMedia() {
        return "html".equals(payload) || "json".equals(payload);
    }

    synchronized String describe() {
        return "HTTP=" + (responseCode < 0 ? "none" : responseCode)
                + ", type=" + responseType + ", payload=" + payload;
    }

    DataSource.Factory wrap(DefaultHttpDataSource.Factory upstream, Uri streamUrl) {
        return () -> new DataSource() {
            private final DefaultHttpDataSource http = upstream.createDataSource();
            private final byte[] prefix = new byte[PREFIX_BYTES];
            private int generation;
            private int filled;
            private boolean primary;
            private String declaredType = "unknown";

            @Override
            public void addTransferListener(TransferListener listener) {
                http.addTransferListener(listener);
            }

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                // The generation is captured before opening, so every report from this request
                // carries the generation current when it started.
                generation = LiveStreamObservation.this.generation();
                // Only a request from offset zero for exactly the configured stream URL is
                // observed; range requests and other URLs pass through unrecorded.
                primary = dataSpec.position == 0 && streamUrl.equals(dataSpec.uri);
                filled = 0;
                declaredType = "unknown";
                final long size = http.open(dataSpec);
                if (primary) {
                    for (Map.Entry<String, List<String>> header : http.getResponseHeaders().entrySet()) {
                        if (header.getKey() != null
                                && header.getKey().equalsIgnoreCase("Content-Type")
                                && header.getValue() != null
                                && !header.getValue().isEmpty()) {
                            declaredType = StreamPayload.type(header.getValue().get(0));
                            break;
                        }
                    }
                    // Status and header type are reported right after open, with the payload left
                    // "unknown" so that an earlier sniffed kind is kept.
                    observe(generation, http.getResponseCode(), "unknown", declaredType);
                }
                return size;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                final int read = http.read(buffer, offset, length);
                // At most PREFIX_BYTES of the body are collected across reads. For example, reads
                // of 1500 and then 1000 bytes copy 1500 and then 548.
                if (primary && read > 0 && filled < prefix.length) {
                    final int copied = Math.min(read, prefix.length - filled);
                    System.arraycopy(buffer, offset, prefix, filled, copied);
                    filled += copied;
                    // The prefix is re-examined after each read, using all bytes gathered so far,
                    // until it yields a kind other than "unknown" or the buffer is full.
                    final String found = StreamPayload.prefix(prefix, filled);
                    if (!found.equals("unknown")) {
                        observe(generation, http.getResponseCode(), found, declaredType);
                        // Once a kind is recognised, the buffer is wiped and marked full, so no
                        // further bytes are copied or examined for this request.
                        Arrays.fill(prefix, (byte) 0);
                        filled = prefix.length;
                    }
                }
                return read;
            }

            @Override
            public Uri getUri() {
                return http.getUri();
            }

            @Override
            public Map<String, List<String>> getResponseHeaders() {
                return http.getResponseHeaders();
            }

            @Override
            public void close() throws IOException {
                try {
                    http.close();
                } finally {
                    // The prefix is wiped in finally, so it is cleared even when closing the
                    // HTTP source throws.
                    Arrays.fill(prefix, (byte) 0);
                }
            }
        };
    }
}
