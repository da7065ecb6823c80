/*
 * Builds and keeps up to date a full-screen activation dialog over the host activity. The dialog
 * has a header with the sync status, a panel with the activation-link button and the device ID and
 * key fields, a QR code of the activation URL, and Reload and Continue actions. show() builds the
 * view tree once and keeps references to the views that change. It then calls refresh(), which
 * rewrites their text and enabled state from the host's license, id, key and busy fields. The
 * dismiss listener drops those references, so refresh() does nothing until show() builds a new
 * dialog.
 */
package com.alsadex.streamoraplayer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

final class SetupScreen {
    private final Main host;
    private Dialog dialog;
    private TextView status;
    private TextView mac;
    private TextView key;
    private TextView toggleKey;
    private TextView copyMac;
    private TextView copyKey;
    private TextView reload;
    /**
     * Decides whether the Device Key field shows the real key or a mask. show() resets it to false
     * each time it builds a dialog, so a new dialog always opens with the key masked.
     */
    private boolean keyVisible = false;

    SetupScreen(Main host) { this.host = host; }

    void show() {
        // Nothing is built once the activity is finishing or destroyed, because a dialog cannot be
        // attached to it then.
        if (host.isFinishing() || host.isDestroyed()) return;
        // A second call while the dialog is visible only updates the existing views instead of
        // stacking another dialog.
        if (dialog != null && dialog.isShowing()) {
            refresh();
            return;
        }
        keyVisible = false;
        String setupUrl = host.activationUrl();
        // Landscape puts the two panels side by side, and screens under 425dp tall get smaller
        // sizes. For example, compact gives pad 10, so the container gets 16dp side padding and
        // 10dp vertical padding; otherwise it gets 24dp and 18dp.
        boolean wide = host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean compact = host.getResources().getConfiguration().screenHeightDp < 425;
        int pad = compact ? 10 : 18;
        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window has a transparent background and no dimming, so the gradient root view is the
        // only backdrop. The system bar colours are set to match it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setStatusBarColor(0xfffbf7fd);
        dialog.getWindow().setNavigationBarColor(Main.systemNavColor());
        dialog.getWindow().getDecorView().setSystemUiVisibility(Main.systemBarFlags());

        FrameLayout root = new FrameLayout(host);
        root.setBackground(host.gradient(0xffffe1c8, 0xffdff7f5, Color.TRANSPARENT, 0));
        ScrollView scroll = new ScrollView(host);
        // fillViewport stretches the centred container to full height when the content is short,
        // and the ScrollView lets it scroll on short screens.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout container = host.col();
        container.setGravity(Gravity.CENTER);
        container.setPadding(host.d(pad + 6), host.d(pad), host.d(pad + 6), host.d(pad));
        scroll.addView(container, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout top = host.row();
        TextView brand = host.t("KOSOVA IPTV PLAYER  /  DEVICE SETUP", 10, 0xff653b88, true);
        brand.setLetterSpacing(0.16f);
        // Both header children have weight 1, so the brand text and the right-aligned status split
        // the row evenly.
        top.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        // Starts empty; refresh() fills it in.
        status = host.t("", 12, 0xff653b88, true);
        status.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        top.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        container.addView(top);
        host.gap(container, compact ? 4 : 8);
        container.addView(host.t("Activate your player", compact ? 22 : 30, 0xff251c38, true));
        host.gap(container, compact ? 7 : 12);

        LinearLayout body = wide ? host.row() : host.col();
        body.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = host.col();
        left.setPadding(host.d(pad), host.d(pad), host.d(pad), host.d(pad));
        left.setBackground(host.gradient(0xfffffcfe, 0xffeee0fb, 0xffbda5d2, 14));
        left.addView(host.t("Open the portal to activate this device or manage playlists.",
                compact ? 12 : 14, 0xff251c38, false));
        host.gap(left, compact ? 3 : 6);
        TextView portal = host.btn("Open activation portal", false, compact ? 11 : 13, 44, 8,
                this::openPortal);
        portal.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        portal.setContentDescription(host.ui("Open the activation portal in a browser"));
        portal.setTextColor(0xff653b88);
        portal.setTextIsSelectable(false);
        left.addView(portal);
        host.gap(left, compact ? 4 : 7);
        // field() stores the created value and Copy views into the mac/copyMac fields, or into the
        // key/copyKey/toggleKey fields when the second argument is true.
        left.addView(field("MAC / Device ID", false));
        host.gap(left, 4);
        left.addView(field("Device Key", true));
        host.gap(left, compact ? 5 : 8);
        left.addView(host.t("Keep your Device Key private.", 11, 0xff534564, false));

        LinearLayout qr = host.col();
        qr.setGravity(Gravity.CENTER);
        qr.setPadding(host.d(pad), host.d(pad), host.d(pad), host.d(pad));
        qr.setBackground(host.gradient(0xfffffcfe, 0xffdff7f5, 0xffbda5d2, 14));
        qr.addView(host.brandMark(), new LinearLayout.LayoutParams(
                host.d(compact ? 37 : 47), host.d(compact ? 37 : 47)));
        host.gap(qr, compact ? 5 : 9);
        TextView scanText = host.t("Scan to activate", compact ? 15 : 18, 0xff251c38, true);
        scanText.setGravity(Gravity.CENTER);
        qr.addView(scanText);
        host.gap(qr, compact ? 5 : 8);
        ImageView qrImage = new ImageView(host);
        qrImage.setBackgroundColor(Color.WHITE);
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrImage.setContentDescription("QR code for the public Kosova IPTV Player activation page. It contains no Device Key.");
        // Encodes the activation URL at 325x325 with a 4-module quiet zone. It then copies the
        // BitMatrix row by row into an ARGB array at index y*width + x, with black for set modules
        // and white otherwise. The image is shown at 122dp or 154dp and scaled with FIT_CENTER.
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(setupUrl, BarcodeFormat.QR_CODE, 325, 325,
                    Collections.singletonMap(EncodeHintType.MARGIN, 4));
            int qrW = matrix.getWidth();
            int qrH = matrix.getHeight();
            int[] pixels = new int[qrW * qrH];
            for (int y = 0; y < qrH; y++) {
                int offset = y * qrW;
                for (int x = 0; x < qrW; x++) pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            qrImage.setImageBitmap(Bitmap.createBitmap(pixels, qrW, qrH, Bitmap.Config.ARGB_8888));
            int qrDp = compact ? 122 : 154;
            qr.addView(qrImage, new LinearLayout.LayoutParams(host.d(qrDp), host.d(qrDp)));
        } catch (WriterException ignored) {
            TextView fallback = host.t("Use the activation portal button instead.", 12,
                    0xff534564, false);
            fallback.setGravity(Gravity.CENTER);
            qr.addView(fallback);
        }
        // In landscape the weights 3:2 give the left panel three fifths of the row width, less its
        // 10dp end margin. In portrait the panels stack at full width.
        if (wide) {
            LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, -2, 3);
            leftLp.setMarginEnd(host.d(10));
            body.addView(left, leftLp);
            body.addView(qr, new LinearLayout.LayoutParams(0, -2, 2));
        } else {
            body.addView(left, new LinearLayout.LayoutParams(-1, -2));
            host.gap(body, 8);
            body.addView(qr, new LinearLayout.LayoutParams(-1, -2));
        }
        container.addView(body, new LinearLayout.LayoutParams(-1, -2));
        host.gap(container, compact ? 7 : 12);
        LinearLayout actions = host.row();
        // refresh() runs right after the sync is requested, so the status text and the Reload
        // enabled state show host.busy as it stands at that moment.
        reload = host.btn("Reload", false, 14, 44, 9, () -> {
            host.manualSync();
            refresh();
        });
        host.put(actions, reload, 9);
        // Records that setup was seen under two preference keys, then dismisses. The dismiss
        // listener clears the view references.
        host.put(actions, host.btn("Continue to player", true, 14, 44, 9, () -> {
            host.pref.edit().putBoolean("setup_seen", true)
                .putBoolean("setup_seen_v038", true).apply();
            close();
        }), 0);
        container.addView(actions);
        dialog.setContentView(root);
        // After these references are nulled, refresh() returns early, and the next show() builds a
        // fresh dialog instead of refreshing a dead one.
        dialog.setOnDismissListener(d -> {
            dialog = null;
            status = null;
            mac = null;
            key = null;
            copyMac = null;
            copyKey = null;
            reload = null;
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Sets the window to match parent in both directions after show(), so the dialog covers
        // the whole screen.
        dialog.getWindow().setLayout(-1, -1);
        refresh();
    }

    /**
     * Builds one labelled value row with a Copy button; when secret is true it also adds a
     * Show/Hide toggle. The value text starts empty and is filled by refresh().
     */
    private LinearLayout field(String label, boolean secret) {
        LinearLayout row = host.row();
        row.setBackground(host.bg(0xfffffbff, 0xffbda5d2, 8));
        row.setPadding(host.d(10), host.d(3), host.d(5), host.d(3));
        LinearLayout text = host.col();
        text.addView(host.t(label, 11, 0xff251c38, true));
        TextView value = host.t("", 15, 0xff251c38, true);
        value.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        text.addView(value);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // The button is created with an empty action and given its real listener afterwards,
        // because the lambda passes `copy` itself, and a local cannot be used inside its own
        // initializer.
        TextView copy = host.btn("Copy", false, 12, 44, 8, () -> {});
        copy.setContentDescription("Copy " + label);
        // The value is read at click time, so Copy always uses the latest synced MAC or key rather
        // than the value present when the row was built.
        copy.setOnClickListener(v -> host.copyField(label, secret ? host.key : host.mac(),
                secret, copy));
        if (secret) {
            toggleKey = host.btn("Show", false, 12, 44, 8, () -> {
                keyVisible = !keyVisible;
                refresh();
            });
            host.put(row, toggleKey, 5);
            key = value;
            copyKey = copy;
        } else {
            mac = value;
            copyMac = copy;
        }
        host.put(row, copy, 0);
        return row;
    }

    /**
     * Rewrites every changing view from the host's state and is a no-op once the dialog has been
     * dismissed. While host.busy is set, the status reads "Syncing…". Otherwise it shows the
     * license text up to the first " · ", so "Active · 30 days" shows as "Active".
     */
    void refresh() {
        if (dialog == null || status == null) return;
        String line = host.license;
        int separator = line.indexOf(" · ");
        status.setText(host.busy ? "Syncing…" : separator >= 0
                ? line.substring(0, separator) : line);
        // The field shows a placeholder while host.id is empty, even though the visible value
        // comes from host.mac().
        mac.setText(host.id.isEmpty() ? "Waiting for sync…" : host.mac());
        // Unless the key has been revealed, it is masked as eight dots regardless of its length.
        key.setText(host.key.isEmpty() ? "Waiting for sync…"
                : keyVisible ? host.key : "••••••••");
        // There is nothing to reveal or copy until a key exists, so the toggle and Copy buttons
        // are disabled until then.
        toggleKey.setEnabled(!host.key.isEmpty());
        toggleKey.setText(host.ui(keyVisible ? "Hide" : "Show"));
        toggleKey.setContentDescription(keyVisible ? "Hide device key" : "Show device key");
        copyMac.setEnabled(!host.id.isEmpty());
        copyKey.setEnabled(!host.key.isEmpty());
        // Alpha shows the disabled state: Copy buttons fade to 0.5 and Reload to 0.6.
        copyMac.setAlpha(copyMac.isEnabled() ? 1f : 0.5f);
        copyKey.setAlpha(copyKey.isEnabled() ? 1f : 0.5f);
        reload.setEnabled(!host.busy);
        reload.setAlpha(reload.isEnabled() ? 1f : 0.6f);
    }

    /**
     * Does nothing when no dialog exists. Dismissing triggers the listener that clears the view
     * references.
     */
    void close() { if (dialog != null) dialog.dismiss(); }

    private void openPortal() {
        // Opens the activation URL with a VIEW intent restricted to browsable handlers. If nothing
        // can handle it, a toast points the user to the QR code.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(host.activationUrl()));
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            host.startActivity(browser);
        } catch (ActivityNotFoundException ignored) {
            host.toast(host.ui("No browser available. Scan the QR code with another device."));
        }
    }
}
