package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private ProviderServer provider;

    @Before
    public void server() throws Exception {
        provider = Screen.provider();
    }

    private Main home() throws Exception {
        Main main = Screen.home(null);
        Screen.described(main.getWindow().getDecorView(), "Playlists").performClick();
        return main;
    }

    private static TextView add(String link) {
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        EditText input = Screen.all(dialog, EditText.class).get(0);
        input.setText(link);
        Screen.click(dialog, "Add");
        // The status line is the last view of the dialog's own box, under the link field.
        ViewGroup box = (ViewGroup) input.getParent().getParent();
        return (TextView) box.getChildAt(box.getChildCount() - 1);
    }

    @Test
    public void addingTheProviderLinkBuildsAndSavesTheCatalogue() throws Exception {
        Main main = home();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView label = add(provider.playlist());
        Screen.idleUntil(() -> label.getText().toString().startsWith("Added"));
        assertEquals("Added 10 titles.", label.getText().toString());
        assertEquals("", Screen.all(dialog.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        assertEquals(1, Screen.all(dialog.getWindow().getDecorView(), ListView.class).get(0).getAdapter().getCount());
        assertEquals(provider.playlist(), main.pref.getString("playlists", ""));

        assertEquals(3, main.catalog.get("live").size());
        assertEquals(3, main.catalog.get("movie").size());
        assertEquals(4, main.catalog.get("series").size());
        for (String[] row : Main.flatten(main.catalog)) assertFalse(CatalogRules.accountEntry(row));
        for (String[] row : main.catalog.get("series")) {
            String cover = row[0].startsWith("Harbour") ? "/art/show1.png" : "/art/show2.png";
            assertEquals(provider.base + cover, row[4]);
        }
        Map<String, List<String[]>> saved = new CatalogStore(main.getFilesDir()).read();
        assertEquals(Arrays.asList("live", "movie", "series"), new ArrayList<>(saved.keySet()));
        assertArrayEquals(main.catalog.get("series").get(0), saved.get("series").get(0));

        // Adding the same link again replaces its titles instead of doubling them.
        TextView again = add(provider.playlist());
        Screen.idleUntil(() -> again.getText().toString().startsWith("Added"));
        assertEquals(10, Main.flatten(main.catalog).size());
    }

    @Test
    public void emptyInvalidOrUnreadableLinksSaveNothing() throws Exception {
        Main main = home();
        assertEquals("Enter a playlist link.", add("  ").getText().toString());
        assertEquals("This link is not valid. Use an http or https link.", add("ftp://host/list.m3u").getText().toString());
        assertEquals("This link is not valid. Use an http or https link.", add("http:///no-host").getText().toString());
        TextView missing = add(provider.base + "/missing/get.php");
        Screen.idleUntil(() -> missing.getText().toString().startsWith("This playlist"));
        assertFalse(main.pref.contains("playlists"));
        assertTrue(main.catalog.isEmpty());
    }

    @Test
    public void m3uEntriesGiveTitleGroupKindAndArtwork() throws Exception {
        List<String[]> rows = Playlist.parse(new BufferedReader(new StringReader(String.join("\n",
                "#EXTM3U",
                "#EXTINF:-1 tvg-logo=\"http://h/a.png\" group-title=\"News, World\",News, Live",
                "#EXTVLCOPT:http-user-agent=x",
                "",
                "http://h/live/u/p/1.ts",
                "http://h/orphan/2.ts",
                "#EXTINF:-1 tvg-name=\"Named\" GROUP-TITLE=\" Drama \",",
                "http://h/MOVIE/u/p/3.mkv?token=/series/",
                "#extinf:0,Episode S01E01",
                "http://h/series/u/p/4.mp4"))));
        assertEquals(3, rows.size());
        assertArrayEquals(new String[] {"News, Live", "News, World", "live", "http://h/live/u/p/1.ts",
                "http://h/a.png"}, rows.get(0));
        assertArrayEquals(new String[] {"Named", "Drama", "movie", "http://h/MOVIE/u/p/3.mkv?token=/series/", ""},
                rows.get(1));
        assertEquals("series", rows.get(2)[2]);
        assertEquals("Episode S01E01", rows.get(2)[0]);

        assertEquals("http://h/x", Playlist.url("  http://h/x ").toString());
        for (String bad : new String[] {null, "", "h/x", "ftp://h/x", "http://", "http://h/x y"}) {
            try {
                Playlist.url(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void catalogueStoreRoundTripsAndNormalisesShortRows() throws Exception {
        File directory = RuntimeEnvironment.getApplication().getFilesDir();
        CatalogStore store = new CatalogStore(directory);
        try {
            store.read();
            fail("a missing file is an error for the caller");
        } catch (IOException expected) {
            // Main treats it as an empty library.
        }
        LinkedHashMap<String, List<String[]>> catalogue = new LinkedHashMap<>();
        catalogue.put("series", new ArrayList<>(Arrays.<String[]>asList(new String[] {"Ä S01E01", "", "series", "u", "é"})));
        catalogue.put("live", new ArrayList<>());
        store.write(catalogue);
        Map<String, List<String[]>> read = store.read();
        assertEquals(Arrays.asList("series", "live"), new ArrayList<>(read.keySet()));
        assertArrayEquals(catalogue.get("series").get(0), read.get("series").get(0));

        try (FileOutputStream out = new FileOutputStream(new File(directory, "streamora-catalog-v1.json"))) {
            out.write("{\"live\":[[\"a\",\"b\",\"c\"],[\"a\",\"b\",\"c\",\"d\"],[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\"]]}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        List<String[]> rows = store.read().get("live");
        assertEquals(2, rows.size());
        assertArrayEquals(new String[] {"a", "b", "c", "d", ""}, rows.get(0));
        assertArrayEquals(new String[] {"1", "2", "3", "4", "5"}, rows.get(1));
    }

    @Test
    public void seriesArtworkEndpointAndTitleMatching() {
        assertEquals("http://h:8080/x/player_api.php?username=a+b&password=p%26q&action=get_series",
                SeriesArtworkSource.endpoint("http://h:8080/x/get.php?username=a%20b&password=p%26q&type=m3u").toString());
        assertEquals("https://h/player_api.php?username=u&password=p&action=get_series",
                SeriesArtworkSource.endpoint("https://h/series/u/p/12.mkv").toString());
        assertNull(SeriesArtworkSource.endpoint("http://h/series/u/p/12.mkv?x=1"));
        assertNull(SeriesArtworkSource.endpoint("http://h/get.php?username=u"));
        assertNull(SeriesArtworkSource.endpoint("http://h/get.php?username=u&username=v&password=p"));
        assertNull(SeriesArtworkSource.endpoint("ftp://h/get.php?username=u&password=p"));

        Map<String, String> covers = new HashMap<>();
        covers.put("harbour lights", "http://h/a.png");
        covers.put("\u0000paper planes", "http://h/b.png");
        assertEquals("http://h/a.png", SeriesArtworkSource.resolve(covers, "Harbour  Lights"));
        assertEquals("http://h/a.png", SeriesArtworkSource.resolve(covers, "Harbour Lights S02E10"));
        assertEquals("http://h/a.png", SeriesArtworkSource.resolve(covers, "Harbour Lights - 1x04"));
        assertEquals("http://h/b.png", SeriesArtworkSource.resolve(covers, "[EN] Paper Planes S01E01"));
        assertEquals("", SeriesArtworkSource.resolve(covers, "Other Show S01E01"));
        assertEquals("", SeriesArtworkSource.resolve(null, "Harbour Lights"));
    }

    @Test
    public void vodCatalogSharesArtMergesMetadataAndKeysGroups() {
        String[] first = {"Show S01E01", "Kids", "series", "http://h/series/u/p/1.mp4", "http://h/s.png"};
        String[] second = {"Show S01E02", "Kids", "series", "http://h/series/u/p/2.mp4", ""};
        String[] otherHost = {"Show S01E03", "Kids", "series", "http://other/series/u/p/3.mp4", ""};
        String[] otherGroup = {"Show S01E04", "Teens", "series", "http://h/series/u/p/4.mp4", ""};
        List<String[]> rows = Arrays.asList(first, second, otherHost, otherGroup);
        VodCatalog.shareSeriesArt(rows);
        assertEquals("http://h/s.png", second[4]);
        assertEquals("", otherHost[4]);
        assertEquals("", otherGroup[4]);

        String[] bare = {"Film", "", "movie", "http://h/movie/1.mp4", ""};
        String[] live = {"Channel", "", "live", "http://h/movie/1.mp4", ""};
        assertTrue(VodCatalog.lacksVodMetadata(Arrays.asList(bare, live)));
        assertFalse(VodCatalog.lacksVodMetadata(Arrays.<String[]>asList(live)));
        VodCatalog.mergeVodMetadata(Arrays.asList(bare, live), Arrays.<String[]>asList(
                new String[] {"Film (old)", "Drama", "movie", "http://h/movie/1.mp4", "http://h/f.png"},
                new String[] {"Film", "Comedy", "series", "http://h/movie/1.mp4", "http://h/x.png"}));
        assertArrayEquals(new String[] {"Film", "Drama", "movie", "http://h/movie/1.mp4", "http://h/f.png"}, bare);
        assertEquals("", live[1]);

        assertEquals("Drama", VodCatalog.browseKey(new String[] {"X", " Drama ", "movie", "", ""}));
        String series = VodCatalog.browseKey(new String[] {"Harbour Lights S01E02", "", "series", "", ""});
        assertEquals("Harbour Lights", VodCatalog.displayKey(series));
        assertEquals("Q", VodCatalog.displayKey(VodCatalog.browseKey(new String[] {"[EN] quiet", "", "movie", "", ""})));
        assertEquals("#", VodCatalog.displayKey(VodCatalog.browseKey(new String[] {"24 Hours", "", "live", "", ""})));
        // A generated key still selects its rows once trimmed the way CatalogRules compares.
        assertTrue(CatalogRules.matchesGroup(CatalogRules.groupKey(series), series));
        assertTrue(CatalogRules.matchesGroup(null, "anything"));
        assertFalse(CatalogRules.matchesGroup("Drama", "Comedy"));
    }
}
