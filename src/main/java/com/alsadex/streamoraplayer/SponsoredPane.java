/*
 * Shows up to six sponsored banner cards fetched from a remote JSON feed next to or above the live
 * view. mount() attaches a panel and draws any cards already cached. It then starts a fetch on a
 * single background thread, at most about once a minute. The result is posted back through host.h,
 * replaces the card list only on success, and triggers a redraw when the host view is "live".
 * load() caps the body at 32,000 bytes and does not follow redirects. parse() keeps only entries
 * whose title and HTTPS URLs pass its checks. close() stops the executor and turns pending
 * callbacks into no-ops.
 */
package com.alsadex.streamoraplayer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sponsored banner panel loaded from a remote feed. */
final class SponsoredPane {
    static final String FEED =
        "https://sponsor-feed.example/iptvplayer/tv-banners.php";

    /**
     * One banner that passed validation in parse(): its display title, image URL and click-through
     * URL.
     */
    static final class Item {
        final String name;
        final String image;
        final String link;
        Item(String name, String image, String link) {
            this.name = name;
            this.image = image;
            this.link = link;
        }
    }

    final Main host;
    final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Starts empty, so the panel stays hidden until a fetch succeeds; a failed fetch keeps the
     * previous list.
     */
    List<Item> cards = Collections.emptyList();
    /**
     * busy is true from the moment a fetch is queued until its result is applied on the main
     * thread.
     */
    boolean busy;
    /**
     * Elapsed-realtime milliseconds of the last finished fetch attempt, or 0 if no attempt has
     * finished yet.
     */
    long checked;
    LinearLayout panel;
    boolean wide;
    /**
     * Set by close(). The posted result checks it first, so a fetch that finishes after close
     * changes nothing.
     */
    boolean closed;

    SponsoredPane(Main host) {
        this.host = host;
    }

    void mount(LinearLayout row, boolean landscape) {
        wide = landscape;
        panel = host.col();
        panel.setPadding(host.d(10), 0, host.d(10), 0);
        host.gap(panel, 0);
        // In landscape the panel takes weight 41 of the row's width at full height; in portrait it
        // spans the width.
        row.addView(panel, landscape
            ? new LinearLayout.LayoutParams(0, -1, 41f)
            : new LinearLayout.LayoutParams(-1, -2));
        redraw();
        long now = SystemClock.elapsedRealtime();
        // Skips the fetch while one is in flight or when the last one finished within 60,000 ms.
        // For example, checked 100,000 and now 150,000 gives 50,000, so no fetch starts. Since &&
        // binds tighter than ||, checked 0 always allows a fetch.
        if (busy || checked != 0 && now - checked <= 60_000) return;
        busy = true;
        network.execute(() -> {
            List<Item> loaded = null;
            try {
                // Any failure leaves loaded null, so the existing cards are kept.
                loaded = load();
            } catch (Exception ignored) {
            }
            List<Item> result = loaded;
            host.h.post(() -> {
                if (closed) return;
                busy = false;
                // The timestamp is updated after failures too, so a failed feed is not retried for
                // another minute.
                checked = SystemClock.elapsedRealtime();
                if (result != null) cards = result;
                // Redraws only while the host shows "live"; otherwise the new cards appear on the
                // next mount.
                if ("live".equals(host.view)) redraw();
            });
        });
    }

    /**
     * Rebuilds the panel from scratch each time and hides it entirely when there are no cards.
     */
    void redraw() {
        if (panel == null) return;
        panel.removeAllViews();
        panel.setVisibility(cards.isEmpty() ? View.GONE : View.VISIBLE);
        if (cards.isEmpty()) return;
        // Portrait shows a single button that opens the cards in a dialog. Card height there is
        // min(130, screenWidthDp/3), so a 360dp-wide screen gives 120dp.
        if (!wide) {
            TextView toggle = host.btn("Sponsored", false, 13, 42, 3, () -> {
                ScrollView sheet = new ScrollView(host);
                LinearLayout column = host.col();
                column.setPadding(host.d(10), 0, host.d(10), 0);
                sheet.addView(column);
                int width = Math.min(130,
                    host.getResources().getConfiguration().screenWidthDp / 3);
                addCards(column, width);
                new AlertDialog.Builder(host)
                    .setTitle("Sponsored").setView(sheet)
                    .setNegativeButton("Close", null).show();
            });
            panel.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        TextView title = host.t("Sponsored", 14, 0xff251c38, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(host.d(9), 0, host.d(9), 0);
        title.setBackground(host.bg(0xfff5eefc, 0xffbda5d2, 3));
        panel.addView(title, new LinearLayout.LayoutParams(-1, host.d(44)));
        host.gap(panel, 5);
        // Landscape card height is (screenHeightDp - 220)/4 - 3, clamped to 54..148. For example,
        // 600dp gives 92, and 400dp gives 42, which is raised to 54.
        int height = Math.max(54, Math.min(148,
            (host.getResources().getConfiguration().screenHeightDp - 220) / 4 - 3));
        ScrollView scroll = new ScrollView(host);
        LinearLayout column = host.col();
        scroll.addView(column);
        // Zero height with weight 1 gives the card list all the panel height left below the title.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        addCards(column, height);
    }

    /**
     * Each card is focusable, and its focused-state background lets D-pad users see the selection.
     * The title label shows until the poster bitmap arrives and is then hidden.
     */
    void addCards(LinearLayout column, int height) {
        for (Item item : cards) {
            FrameLayout card = new FrameLayout(host);
            card.setFocusable(true);
            card.setClickable(true);
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] { android.R.attr.state_focused },
                host.bg(0xffe7d1f8, 0xff653b88, 3));
            // A StateListDrawable uses the first state that matches, so this empty, catch-all
            // state must come after the focused state.
            states.addState(new int[] {}, host.bg(0xfffbf7fd, Color.TRANSPARENT, 3));
            card.setBackground(states);
            card.setContentDescription(item.name + ", sponsored, opens browser");
            ImageView poster = new ImageView(host);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            poster.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            TextView label = host.t(item.name, 13, 0xff251c38, true);
            label.setGravity(Gravity.CENTER);
            card.addView(label, new FrameLayout.LayoutParams(-1, -1));
            card.setOnClickListener(v -> {
                try {
                    // The banner link opens as a VIEW intent; without a handler the user gets a
                    // toast instead.
                    host.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(item.link)));
                } catch (ActivityNotFoundException ignored) {
                    host.toast("No browser is available.");
                }
            });
            LinearLayout.LayoutParams layout =
                new LinearLayout.LayoutParams(-1, host.d(height));
            layout.bottomMargin = host.d(5);
            column.addView(card, layout);
            host.posters.request(item.image, bitmap -> {
                poster.setImageBitmap(bitmap);
                label.setVisibility(View.GONE);
            });
        }
    }

    static URI https(String raw) {
        try {
            URI value = new URI(raw);
            return "https".equalsIgnoreCase(value.getScheme())
                && value.getHost() != null
                && value.getUserInfo() == null
                && (value.getPort() == -1 || value.getPort() == 443)
                && raw.length() <= 2_048 ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the "banners" array. A missing array gives an empty list, entries that are not objects
     * are skipped, and the loop stops after six accepted items.
     */
    static List<Item> parse(String body) throws Exception {
        JSONArray source = new JSONObject(body)
            .optJSONArray("banners");
        ArrayList<Item> result = new ArrayList<>();
        if (source == null) return result;
        for (int i = 0; i < source.length() && result.size() < 6; i++) {
            JSONObject banner = source.optJSONObject(i);
            if (banner == null) continue;
            String name = banner.optString("title").trim();
            URI image = https(banner.optString("image"));
            URI link = https(banner.optString("url"));
            // Requires a trimmed title of 1 to 110 chars, a valid image URL and a valid link, and
            // an image host equal to the feed's own host.
            if (name.isEmpty() || name.length() > 110 || image == null
                || link == null
                || !"sponsor-feed.example".equalsIgnoreCase(image.getHost())) {
                continue;
            }
            // The image path must start with the assets prefix and already be normalised.
            // "/iptvplayer/assets/../x.png" normalises to a different path, so it is dropped.
            String path = image.getPath();
            if (path == null || !path.startsWith("/iptvplayer/assets/")
                || !path.equals(image.normalize().getPath())) {
                continue;
            }
            result.add(new Item(name, image.toString(), link.toString()));
        }
        return result;
    }

    static List<Item> load() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(FEED)
            .openConnection();
        try {
            // Redirects are off, so only a direct 200 from the feed URL counts, with 6.5 s connect
            // and read timeouts.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6_500);
            connection.setReadTimeout(6_500);
            connection.setRequestProperty("Accept", "application/json");
            // A declared length over 32,000 is rejected up front. An unknown length reads as -1
            // and passes here, so the read loop still enforces the cap.
            if (connection.getResponseCode() != 200
                || connection.getContentLength() > 32_000) throw new IOException();
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4_096];
                for (;;) {
                    int count = input.read(buffer);
                    if (count == -1) break;
                    // The cap is checked before writing, so the buffer never exceeds 32,000 bytes;
                    // at 30,000 bytes, a full 4,096-byte read trips it.
                    if (output.size() + count > 32_000) throw new IOException();
                    output.write(buffer, 0, count);
                }
                return parse(new String(output.toByteArray(),
                    StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect();
        }
    }

    /**
     * Marks the pane closed, interrupts any running fetch, and drops the panel so redraw() becomes
     * a no-op.
     */
    void close() {
        closed = true;
        network.shutdownNow();
        panel = null;
    }
}
