/*
 * Tests the sponsored cards from the feed served by SponsorFeed. In the wide landscape layout the
 * cards appear inline in the live view; in portrait a Sponsored button opens them in a sheet. Both
 * tests wait for the cards, which load off the main thread. The parse test builds one feed of bad
 * and good banners to check each acceptance rule and the six-card limit.
 */
package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SponsorFeed;

@RunWith(RobolectricTestRunner.class)
public class SponsoredTest {
    /**
     * Cards are found by this content description: the title followed by ", sponsored, opens
     * browser".
     */
    private static final String CARD = "Streamora Premium, sponsored, opens browser";

    @Before
    public void feed() throws Exception {
        // The feed is started before each test, and every test here reads from it.
        SponsorFeed.start();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void theLiveViewShowsTheFeedsCards() throws Exception {
        Main main = Screen.home(null);
        main.browse("live");
        Screen.idleUntil(() -> Screen.described(main.getWindow().getDecorView(), CARD) != null);
        View screen = main.getWindow().getDecorView();
        assertNotNull(Screen.text(screen, "Sponsored"));
        assertNotNull(Screen.described(screen, "Match of the Week, sponsored, opens browser"));
        assertNotNull(Screen.described(screen, "Family Films, sponsored, opens browser"));
        // The feed in use gives exactly three cards.
        assertEquals(3, main.sponsored.cards.size());
        Screen.described(screen, CARD).performClick();
        // Tapping a card starts a viewer on the banner's link.
        assertEquals("https://sponsor-feed.example/premium",
                shadowOf(main).getNextStartedActivity().getData().toString());
        main.onBackPressed();
        main.onDestroy();
        // Destroying the activity closes the pane.
        assertTrue(main.sponsored.closed);
    }

    @Test
    public void portraitShowsTheSponsoredButton() throws Exception {
        Main main = Screen.home(null);
        main.browse("live");
        Screen.idleUntil(() -> Screen.text(main.getWindow().getDecorView(), "Sponsored") != null);
        // In portrait no card is in the main view until the sheet opens.
        assertEquals(null, Screen.described(main.getWindow().getDecorView(), CARD));
        Screen.click(main.getWindow().getDecorView(), "Sponsored");
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(Screen.described(sheet.getWindow().getDecorView(), CARD));
    }

    @Test
    public void parseKeepsSixSafeBannersFromTheFeedsOwnAssets() throws Exception {
        String good = "\"image\":\"https://sponsor-feed.example/iptvplayer/assets/a.png\",\"url\":\"https://x.example/\"";
        // The array starts with the number 1, which is not an object, and parse has to skip it.
        StringBuilder feed = new StringBuilder("{\"banners\":[1,");
        // Each entry breaks one rule: a blank title, a title of 111 characters, an image on
        // another host, an image outside the assets path, a dot-dot segment, a plain http link, an
        // explicit port, and user info in the link.
        String[] rejected = {
            "{\"title\":\" \"," + good + "}",
            "{\"title\":\"" + "t".repeat(111) + "\"," + good + "}",
            "{\"title\":\"other host\",\"image\":\"https://cdn.example/iptvplayer/assets/a.png\",\"url\":\"https://x.example/\"}",
            "{\"title\":\"outside assets\",\"image\":\"https://sponsor-feed.example/iptvplayer/a.png\",\"url\":\"https://x.example/\"}",
            "{\"title\":\"dot dot\",\"image\":\"https://sponsor-feed.example/iptvplayer/assets/../a.png\",\"url\":\"https://x.example/\"}",
            "{\"title\":\"plain http\",\"image\":\"https://sponsor-feed.example/iptvplayer/assets/a.png\",\"url\":\"http://x.example/\"}",
            "{\"title\":\"port\",\"image\":\"https://sponsor-feed.example:8443/iptvplayer/assets/a.png\",\"url\":\"https://x.example/\"}",
            "{\"title\":\"user\",\"image\":\"https://sponsor-feed.example/iptvplayer/assets/a.png\",\"url\":\"https://u@x.example/\"}",
        };
        for (String item : rejected) feed.append(item).append(',');
        // Eight valid cards follow with space-padded titles. Only six are kept, and they are
        // trimmed, so the first reads "Card 0".
        for (int i = 0; i < 8; i++) feed.append("{\"title\":\" Card ").append(i).append(" \",").append(good).append("},");
        // Removes the comma left after the last item before the array is closed.
        feed.setLength(feed.length() - 1);
        List<SponsoredPane.Item> items = SponsoredPane.parse(feed.append("]}").toString());
        assertEquals(6, items.size());
        assertEquals("Card 0", items.get(0).name);
        assertEquals("https://x.example/", items.get(0).link);
        // 110 characters is the longest title kept; the 111-character entry above was dropped.
        assertEquals("t".repeat(110), SponsoredPane.parse("{\"banners\":[{\"title\":\"" + "t".repeat(110)
                + "\"," + good + "}]}").get(0).name);
        // A feed with no banners key gives an empty list, not an error.
        assertTrue(SponsoredPane.parse("{\"other\":[]}").isEmpty());
    }
}
