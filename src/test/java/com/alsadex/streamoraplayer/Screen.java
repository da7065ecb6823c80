package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ProviderServer;

/** Test helpers: find views in a tree and let the main looper and real threads run. */
final class Screen {
    private Screen() {}

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        }
        return found;
    }

    /** The first TextView showing exactly this text, or null. */
    static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().equals(text)) return view;
        }
        return null;
    }

    /** The first view with this content description, or null. */
    static View described(View root, String description) {
        for (View view : all(root, View.class)) {
            if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        return null;
    }

    static void click(View root, String text) {
        View view = text(root, text);
        assertTrue("no view shows " + text, view != null);
        // A label inside a tool button: the button takes the click.
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static ProviderServer provider;

    /** The provider stand-in, started once and shared: it keeps no state between requests. */
    static synchronized ProviderServer provider() throws IOException {
        if (provider == null) provider = new ProviderServer();
        return provider;
    }

    /**
     * Main after setup was seen; with a provider, started on its catalogue as a previous run
     * saved it.
     */
    static Main home(ProviderServer provider) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("streamora", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_seen", true).apply();
        if (provider != null) {
            new CatalogStore(app.getFilesDir()).write(Main.byKind(Main.prepare(provider.playlist(),
                    Playlist.read(provider.playlist())), new ArrayList<>()));
        }
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idleUntil(() -> !main.progress.loading());
        return main;
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in 10 ms steps, giving real threads time, until done or 30 s pass. */
    static void idleUntil(BooleanSupplier done) {
        for (int step = 0; step < 3000 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached in time", done.getAsBoolean());
    }
}
