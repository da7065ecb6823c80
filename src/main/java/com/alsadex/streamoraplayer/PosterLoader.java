/*
 * Loads remote poster images into bitmaps off the main thread and hands them to callers on the
 * main thread. request serves a cached bitmap at once, skips URLs that failed recently, and
 * otherwise joins or starts a single download per URL on a small pool. finish records the outcome
 * under the same lock and posts the bitmap to every waiting callback. download fetches the bytes,
 * follows redirects itself, caps size and time, and decodes a downsampled bitmap.
 */
package com.alsadex.streamoraplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PosterLoader {

    /**
     * Runs on the caller's thread for a cache hit and on the main thread after a download; it is
     * never called when a load fails.
     */
    interface Result { void loaded(Bitmap image); }

    private static final int MAX_BYTES = 4 << 20;
    private static final long FAILED_TTL_MS = 45_000L;
    private static final int RETRY_RECT_MS = 250;
    /**
     * Measured in bitmap bytes, so the cache holds at most 12 << 20 bytes of decoded pixels rather
     * than a fixed number of entries.
     */
    private final LruCache<String, Bitmap> images =
            new LruCache<String, Bitmap>(12 << 20) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount(); }
            };
    /**
     * Maps a URL to the elapsedRealtime of its last failed download; request ignores entries older
     * than FAILED_TTL_MS.
     */
    private final LruCache<String, Long> failed = new LruCache<>(384);
    /**
     * A URL is a key here from the moment its task is submitted until finish or a rejection
     * removes it, which keeps it to one download at a time.
     */
    private final Map<String, List<Result>> pending = new HashMap<>();
    /**
     * Three downloads run at once and thirty more can wait; beyond that, execute throws
     * RejectedExecutionException.
     */
    final ThreadPoolExecutor tasks = new ThreadPoolExecutor(
            3, 3, 20L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(30));
    private final Handler main = new Handler(Looper.getMainLooper());

    PosterLoader() { tasks.allowCoreThreadTimeOut(true); }

    /**
     * Returns false only when the pool rejects the task while it is still running, and the
     * callback is not kept then. A repeat request for an in-flight URL joins its list, and
     * callbacks past the 96th are dropped.
     */
    synchronized boolean request(String url, Result result) {
        Bitmap cached = images.get(url);
        if (cached != null) { result.loaded(cached); return true; }
        Long failedAt = failed.get(url);
        if (failedAt != null
                && SystemClock.elapsedRealtime() - failedAt < FAILED_TTL_MS) return true;
        List<Result> waiting = pending.get(url);
        if (waiting != null) { if (waiting.size() < 96) waiting.add(result); return true; }
        waiting = new ArrayList<>(); waiting.add(result); pending.put(url, waiting);
        try { tasks.execute(() -> {
            Bitmap image = null;
            try { image = download(url); } catch (Exception ignored) {}
            finish(url, image);
        }); return true; } catch (RejectedExecutionException ex) {
            pending.remove(url); return tasks.isShutdown(); }
    }

    private void finish(String url, Bitmap image) {
        List<Result> subscribers;
        synchronized (this) {
            if (image == null) failed.put(url, SystemClock.elapsedRealtime());
            else { images.put(url, image); failed.remove(url); }
            subscribers = pending.remove(url);
        }
        if (subscribers == null || image == null) return;
        main.post(() -> { for (Result result : subscribers) result.loaded(image); });
    }

    void retryOnNextFrame(View view) { view.postInvalidateDelayed(RETRY_RECT_MS); }

    // Follows redirects by hand so that an HTTPS to HTTP downgrade can be refused.
    static Bitmap download(String value) throws Exception {
        URI url = Playlist.url(value);
        // Allows at most five connections, the first plus four redirects; if the fifth also
        // redirects, the loop ends and null is returned.
        for (int step = 0; step <= 4; step++) {
            HttpURLConnection con = (HttpURLConnection) url.toURL().openConnection();
            try {
                con.setInstanceFollowRedirects(false); con.setUseCaches(true);
                con.setConnectTimeout(5_000); con.setReadTimeout(7_000);
                con.setRequestProperty("Accept", "image/*,*/*;q=0.6");
                con.setRequestProperty("User-Agent", "Streamora/0.3");
                int code = con.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = con.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) return null;
                    URI next = Playlist.url(url.resolve(location.trim()).toString());
                    if ("https".equalsIgnoreCase(url.getScheme())
                            && !"https".equalsIgnoreCase(next.getScheme())) return null;
                    if (next.equals(url)) return null;
                    url = next; continue;
                }
                if (code != HttpURLConnection.HTTP_OK
                        || con.getContentLengthLong() > MAX_BYTES) return null;
                // The deadline is checked only between reads, so a single stalled read is bounded
                // by the read timeout instead.
                long deadline = SystemClock.elapsedRealtime() + 12_000L;
                try (InputStream input = con.getInputStream();
                     ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (data.size() + count > MAX_BYTES
                                || SystemClock.elapsedRealtime() > deadline) return null;
                        data.write(buffer, 0, count);
                    }
                    byte[] bytes = data.toByteArray();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth < 1 || bounds.outHeight < 1
                            || bounds.outWidth > 16000 || bounds.outHeight > 16000) return null;
                    bounds.inSampleSize = 1;
                    // Doubles the sample size until both sides fit 480 by 720: for 2000 by 3000 it
                    // goes 1, 2, 4, 8, because at 4 the width is still 500, giving about 250 by
                    // 375.
                    while (bounds.outWidth / bounds.inSampleSize > 480
                            || bounds.outHeight / bounds.inSampleSize > 720)
                        bounds.inSampleSize *= 2;
                    bounds.inJustDecodeBounds = false;
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                }
            } finally { con.disconnect(); }
        }
        return null;
    }
}
