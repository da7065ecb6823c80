/*
 * Records an HTTP MPEG-TS stream into a part file and renames it to the final file once enough
 * data was written. connect() follows up to five redirects by hand. record() checks the first
 * three 188-byte packets before calling onStart, then copies whole packets until stop() is called,
 * the source ends, sync is lost or the size cap is reached. The volatile flag lets stop() come
 * from another thread; it is checked between packets.
 */
package com.alsadex.streamoraplayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/** Records a direct MPEG-TS source into a part file and renames it when done. */
final class TsRecorder {
    private static final int PACKET = 188;
    /**
     * Caps a recording at 1 GiB; the check runs before each packet, so the file can end up to one
     * packet past it.
     */
    private static final long LIMIT = 1024L * 1024 * 1024;
    private volatile boolean stopping;

    void stop() {
        stopping = true;
    }

    private HttpURLConnection connect(URI start) throws IOException {
        URI uri = start;
        // Remembers that the chain began on HTTPS so that a redirect down to plain HTTP is
        // refused.
        boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(6000);
            c.setReadTimeout(4500);
            c.setRequestProperty("Accept", "video/mp2t, application/octet-stream, */*");
            try {
                int code = c.getResponseCode();
                if (code == 200) return c;
                if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                    uri = Playlist.url(uri.resolve(c.getHeaderField("Location")).toString());
                    if (secure && "http".equalsIgnoreCase(uri.getScheme()))
                        throw new IOException("Insecure redirect.");
                    c.disconnect();
                    continue;
                }
                throw new IOException("Stream could not be opened for recording.");
            } catch (Exception e) {
                c.disconnect();
                throw new IOException("Stream could not be opened for recording.");
            }
        }
        throw new IOException("Too many redirects.");
    }

    boolean record(URI source,
            File partFile,
            File finalFile,
            Runnable onStart) throws IOException {
        if (stopping) return false;
        HttpURLConnection conn = connect(source);
        long written = 0;
        try (BufferedInputStream in = new BufferedInputStream(
                conn.getInputStream(), 32768);
                BufferedOutputStream out = new BufferedOutputStream(
                        new FileOutputStream(partFile), 32768)) {
            byte[] packet = new byte[PACKET];
            int found = 0;
            // 71 (0x47) is the MPEG-TS sync byte that every packet must start with.
            while (found < 3 && !stopping) {
                if (!packet(in, packet) || packet[0] != 71)
                    throw new IOException(
                            "Recording needs a direct MPEG-TS live stream. "
                                    + "HLS is not supported yet.");
                out.write(packet);
                written += PACKET;
                found++;
            }
            // The loop only ends early when stop() was called; in that case onStart never runs and
            // the part file is not renamed.
            if (found < 3) return false;
            onStart.run();
            while (!stopping && written < LIMIT && packet(in, packet)
                    && packet[0] == 71) {
                out.write(packet);
                written += PACKET;
            }
        } catch (IOException e) {
            // A disconnect after three valid packets ends the recording normally;
            // fewer packets, or an empty file while not stopping, is a stream failure.
            if (written < 3L * PACKET
                    || (!stopping && partFile.length() == 0)) throw e;
        } finally {
            conn.disconnect();
        }
        // The rename is attempted only after at least three packets; if renameTo fails, false is
        // returned and the part file stays where it is.
        return written >= 3L * PACKET && partFile.renameTo(finalFile);
    }

    /**
     * Reads until the buffer is full, because read may return fewer bytes than asked; returns
     * false if the stream ends first, dropping the partial packet.
     */
    static boolean packet(InputStream in, byte[] packet) throws IOException {
        int offset = 0;
        while (offset < packet.length) {
            int read = in.read(packet, offset, packet.length - offset);
            if (read < 0) return false;
            offset += read;
        }
        return true;
    }
}
