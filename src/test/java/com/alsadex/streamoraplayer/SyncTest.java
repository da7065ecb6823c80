/*
 * Tests catalogue sync against a device server and the shared provider server, covering a refused
 * activation, an unreachable server, an unreadable playlist, the entitlement arithmetic and the
 * order of progress banners. The screen tests set the server and playlists preferences after setup
 * and then wait on main.busy, because sync runs on another thread. EntitlementPolicy and
 * CatalogProgress are called directly with hand-picked numbers.
 */
package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceServer;
import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private DeviceServer device;
    private ProviderServer provider;

    @Before
    public void servers() throws Exception {
        // A new device server for each test, closed in stop(), while the provider server is
        // shared.
        device = new DeviceServer();
        provider = Screen.provider();
    }

    @After
    public void stop() {
        device.close();
    }

    /**
     * The preferences are written after setup, so they take effect on the next reload or sync and
     * not on the first start.
     */
    private Main start(String server) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.pref.edit().putString("server", server).putString("playlists", provider.playlist()).apply();
        Screen.idleUntil(() -> !main.progress.loading());
        return main;
    }

    @Test
    public void reloadAgainstTheRefusingServerEndsNotActivated() {
        Main main = start(device.base);
        Dialog setup = ShadowDialog.getLatestDialog();
        View screen = setup.getWindow().getDecorView();
        Screen.click(screen, "Reload");
        // busy is set at once on click, before any sync result arrives.
        assertTrue(main.busy);
        assertTrue(Screen.text(screen, "Syncing…") != null);
        Screen.idleUntil(() -> !main.busy);

        assertEquals(Main.NOT_ACTIVATED, main.license);
        assertEquals("", main.id);
        assertEquals("", main.key);
        assertTrue(Screen.text(screen, "Not activated") != null);
        // Exactly two labels show "Waiting for sync…" once activation is refused.
        assertEquals(2, Screen.all(screen, TextView.class).stream()
                .filter(view -> "Waiting for sync…".contentEquals(view.getText())).count());
        // The Home playlist was read all the same, and nothing is left to report.
        assertEquals(3, main.catalog.get("live").size());
        assertEquals("", main.progress.banner());
        assertFalse(main.progress.loading());
        assertEquals(Main.NOT_ACTIVATED, main.pref.getString("license", ""));
    }

    @Test
    public void unreachableServerIsAConnectionProblemAndDropsAnExpiredLicence() {
        // Closing the device server before start leaves its address with nothing listening, which
        // is how the connection failure is made.
        device.close();
        Main main = start(device.base);
        // Seeds a cached entitlement whose token 10 falls well inside its own issue time, so it
        // cannot pass and is dropped to UNVERIFIED.
        main.pref.edit().putString("license", "Active · 30 days").putLong("ent_token", 10)
                .putLong("ent_issued", 1_000).putLong("ent_server", 2_000).putLong("ent_grace", 60)
                .putString("assigned", provider.base + "/unavailable/get.php").apply();
        main.manualSync();
        Screen.idleUntil(() -> !main.busy);
        assertEquals("Could not sync with Streamora. Tap Sync to retry.", main.progress.banner());
        // The three false flags choose the connection-problem wording of the empty screen.
        assertEquals("Check your connection, then tap Sync.", main.progress.emptyDetail(false, false, false));
        assertEquals(Main.UNVERIFIED, main.license);
        assertFalse(main.pref.contains("assigned"));
        // The Home playlist still loads; the dropped assigned link was never read.
        assertEquals(3, main.catalog.get("live").size());
    }

    @Test
    public void anUnreadablePlaylistIsASourceProblemAndKeepsTheLibrary() {
        Main main = start(device.base);
        main.manualSync();
        Screen.idleUntil(() -> !main.busy);
        // Records the title count after a good sync, to compare after the failing one.
        int titles = Main.flatten(main.catalog).size();
        main.pref.edit().putString("playlists", provider.playlist() + "\n" + provider.base + "/missing/get.php").apply();
        main.manualSync();
        Screen.idleUntil(() -> !main.busy);
        assertEquals("An assigned playlist could not load. Tap Sync to retry.", main.progress.banner());
        // A playlist that fails to load leaves the library as the last good sync had it.
        assertEquals(titles, Main.flatten(main.catalog).size());
    }

    @Test
    public void entitlementPolicyEdges() {
        // No cache or a zero token never counts; -1 is a lifetime entitlement.
        assertFalse(EntitlementPolicy.valid(false, -1, 100, 0, 50, 100, 0));
        assertFalse(EntitlementPolicy.valid(true, 0, 100, 0, 50, 100, 0));
        // The lifetime value -1 passes even with every other figure zero.
        assertTrue(EntitlementPolicy.valid(true, -1, 0, 0, 0, 0, 0));
        // Bad figures: other negatives, past year 9999, no issue time or grace, a server clock
        // more than 5 s before the issue time.
        assertFalse(EntitlementPolicy.valid(true, -2, 100, 0, 50, 100, 0));
        // 253402300800 is the first value past year 9999 named in the comment above.
        assertFalse(EntitlementPolicy.valid(true, 253402300800L, 100, 0, 50, 100, 0));
        assertFalse(EntitlementPolicy.valid(true, 1000, 0, 0, 50, 100, 0));
        assertFalse(EntitlementPolicy.valid(true, 1000, 100, 0, 0, 100, 0));
        // A server time of 94 is 6 s before the issue time of 100, past the 5 s allowed. The next
        // line, at exactly 5 s, passes.
        assertFalse(EntitlementPolicy.valid(true, 1000, 100, 0, 50, 94, 0));
        assertTrue(EntitlementPolicy.valid(true, 1000, 100, 0, 50, 95, 0));
        // The older clock counts: server age 100, local age 400, grace 50 need more than 450.
        assertFalse(EntitlementPolicy.valid(true, 450, 1000, 100, 50, 1100, 500));
        assertTrue(EntitlementPolicy.valid(true, 451, 1000, 100, 50, 1100, 500));
        // Server age 500 plus grace 50 makes 550, more than 451, while the local age is 0, so it
        // fails.
        assertFalse(EntitlementPolicy.valid(true, 451, 1000, 100, 50, 1500, 100));
        // A local clock that went back (a reboot) counts as age 0, not as negative.
        assertTrue(EntitlementPolicy.valid(true, 151, 1000, 900, 50, 1100, 10));
    }

    @Test
    public void progressOrdersPhasesRestoreAndProblems() {
        // A new progress starts in the loading state before any phase runs.
        CatalogProgress progress = new CatalogProgress();
        assertTrue(progress.loading());
        assertEquals("Loading your library…", progress.banner());
        progress.checkDevice();
        assertEquals("Syncing with your device…", progress.banner());
        progress.readPlaylists();
        assertEquals("Loading channels, movies and series…", progress.banner());
        progress.finish(CatalogProgress.Problem.SOURCE);
        // A problem reported before the local library is restored stays hidden behind the loading
        // banner until localRestored is called.
        assertEquals("Loading your library…", progress.banner());
        progress.localRestored();
        assertFalse(progress.loading());
        assertEquals("An assigned playlist could not load. Tap Sync to retry.", progress.banner());
        // A new sync clears the last problem; reading playlists keeps whatever is set.
        progress.checkDevice();
        progress.finish(CatalogProgress.Problem.NONE);
        assertEquals("", progress.banner());
        progress.finish(CatalogProgress.Problem.CONNECTION);
        // readPlaylists does not clear CONNECTION; only checkDevice clears a problem.
        progress.readPlaylists();
        progress.finish(CatalogProgress.Problem.CONNECTION);
        assertEquals("Could not sync with Streamora. Tap Sync to retry.", progress.banner());
    }
}
