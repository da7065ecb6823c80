/*
 * Robolectric tests that drive the browse screens of a Main built by the Screen helpers, then
 * check the pure layout and scroll arithmetic those screens use. The first test walks the live,
 * movie and series views through search, group filters, favourites, details and back navigation.
 * Other tests cover the wide three-pane layout, the loading skeleton and empty-state texts from
 * CatalogProgress, and dragging the DragScroll gutter. The last two feed fixed numbers to
 * ScrollGeometry, CatalogVisual and VodLayout. Each test builds its own activity, so no state
 * carries from one test to the next.
 */
package com.alsadex.streamoraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Opens Main on its home screen with the catalogue from Screen.provider(); the assertions
     * below rely on it holding three live channels plus the movie and series titles they name.
     */
    private static Main withCatalogue() throws Exception {
        return Screen.home(Screen.provider());
    }

    /**
     * Looks up the first DragScroll.Rows in the window on every call, so the count reflects
     * whatever list the last click rendered rather than a stale view.
     */
    private static int channels(Main main) {
        return Screen.all(main.getWindow().getDecorView(), DragScroll.Rows.class).get(0).getAdapter().getCount();
    }

    @Test
    public void viewsListSearchGroupAndFavouriteTheirRows() throws Exception {
        Main main = withCatalogue();
        View screen = main.getWindow().getDecorView();
        // The decor view is fetched again after the click because switching view re-renders the
        // window.
        Screen.described(screen, "Live TV").performClick();
        screen = main.getWindow().getDecorView();
        assertEquals("live", main.view);
        assertEquals(3, channels(main));

        EditText search = Screen.all(screen, EditText.class).get(0);
        // Typed in capitals, the search still narrows the three channels to one.
        search.setText("SPORT");
        assertEquals(1, channels(main));
        // The search is cleared first so the group filter is counted on its own.
        search.setText("");
        Screen.click(screen, "News");
        assertEquals(1, channels(main));
        // A channel without a group is listed under its first letter.
        Screen.click(screen, "M");
        assertEquals(1, channels(main));
        Screen.click(screen, "All groups");
        assertEquals(3, channels(main));

        // With All groups selected, row 0 is the News channel as a String[]; its element 0 is the
        // title used in the "Favourite <title>" description.
        DragScroll.Rows rows = Screen.all(screen, DragScroll.Rows.class).get(0);
        View first = rows.getAdapter().getView(0, null, rows);
        String[] news = (String[]) rows.getAdapter().getItem(0);
        Screen.described(first, "Favourite " + news[0]).performClick();
        assertTrue(main.favorite(news));
        Screen.described(screen, "Favourites").performClick();
        assertEquals(1, channels(main));
        // assertEquals on arrays falls back to equals, which is identity here, so the favourites
        // list holds the very same row array.
        assertEquals(news, Screen.all(main.getWindow().getDecorView(), DragScroll.Rows.class).get(0).getAdapter().getItem(0));

        // Back from a list returns to the home view before the movie grid is opened.
        main.onBackPressed();
        assertEquals("home", main.view);
        Screen.described(main.getWindow().getDecorView(), "Movies").performClick();
        screen = main.getWindow().getDecorView();
        for (String title : new String[] {"The Long Road (2021)", "Laugh Lines", "Quiet Harbour"}) {
            assertNotNull(title, Screen.described(screen, title));
        }
        // The Drama group hides "Laugh Lines", and clicking a poster opens a detail pane with a
        // Play button.
        Screen.click(screen, "Drama");
        assertNull(Screen.described(main.getWindow().getDecorView(), "Laugh Lines"));
        Screen.described(main.getWindow().getDecorView(), "The Long Road (2021)").performClick();
        assertNotNull(Screen.text(main.getWindow().getDecorView(), "Play"));

        main.onBackPressed();
        Screen.described(main.getWindow().getDecorView(), "Series").performClick();
        screen = main.getWindow().getDecorView();
        assertNotNull(Screen.text(screen, "Mystery Series"));
        // Choosing the Kids Series group shows Paper Planes episodes and hides the Harbour Lights
        // ones.
        Screen.click(screen, "Kids Series");
        assertNotNull(Screen.described(main.getWindow().getDecorView(), "Paper Planes S01E02"));
        assertNull(Screen.described(main.getWindow().getDecorView(), "Harbour Lights S01E01"));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void wideScreensShowTheThreeVodPanes() throws Exception {
        Main main = withCatalogue();
        main.browse("series");
        View screen = main.getWindow().getDecorView();
        assertNotNull(Screen.text(screen, "Choose a title to see it here."));
        View rail = (View) Screen.text(screen, "All groups").getParent();
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) rail).getOrientation());
        Screen.described(screen, "Harbour Lights S01E02").performClick();
        assertNotNull(Screen.text(main.getWindow().getDecorView(), "Play"));
        assertNull(Screen.text(main.getWindow().getDecorView(), "Choose a title to see it here."));
    }

    @Test
    public void loadingShowsTheSkeletonAndEmptyViewsExplainWhy() throws Exception {
        // With no provider and a device check under way, the movie view shows exactly one
        // skeleton; finish(NONE) plus render() swap it for the empty-library message.
        Main main = Screen.home(null);
        main.progress.checkDevice();
        main.browse("movie");
        assertEquals(1, Screen.all(main.getWindow().getDecorView(), CatalogSkeleton.class).size());
        main.progress.finish(CatalogProgress.Problem.NONE);
        main.render();
        View screen = main.getWindow().getDecorView();
        assertTrue(Screen.all(screen, CatalogSkeleton.class).isEmpty());
        assertNotNull(Screen.text(screen, "Your library is empty"));
        assertNotNull(Screen.text(screen, "Sync or add your authorized playlist from Home."));

        // A fresh CatalogProgress reports loading texts; after localRestored() the texts depend on
        // the flags, and after finish(SOURCE) they report that a playlist failed to open.
        CatalogProgress progress = new CatalogProgress();
        assertEquals("Loading channels…", progress.emptyTitle("live", true, true));
        assertEquals("Loading your library…", progress.emptyTitle("player", false, false));
        assertEquals("Your titles will appear here when loading finishes.", progress.emptyDetail(true, true, true));
        progress.localRestored();
        assertEquals("No matching titles", progress.emptyTitle("movie", true, true));
        assertEquals("Try a different search or group.", progress.emptyDetail(true, true, false));
        assertEquals("Try a different search or select All groups.", progress.emptyDetail(false, true, false));
        assertEquals("No favorites yet", progress.emptyTitle("movie", false, true));
        assertEquals("Tap the star beside a title to add it here.", progress.emptyDetail(false, false, true));
        progress.finish(CatalogProgress.Problem.SOURCE);
        assertEquals("Library not updated", progress.emptyTitle("series", true, true));
        assertEquals("An assigned playlist could not be opened. Check the link or tap Sync.",
                progress.emptyDetail(false, true, true));
        // Of the three flag sets tried, only (true, false, true) asks for a skeleton.
        assertTrue(CatalogVisual.skeleton(true, false, true));
        assertFalse(CatalogVisual.skeleton(true, true, true));
        assertFalse(CatalogVisual.skeleton(false, false, true));
    }

    @Test
    public void draggingTheThumbMovesTheList() {
        // A bare Activity hosts a 100-row list so the gutter has room to scroll.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragScroll.Rows rows = new DragScroll.Rows(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 100; i++) items.add("Row " + i);
        rows.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        // wrap returns a ViewGroup whose child 1 is the gutter; the list is measured and laid out
        // by hand at 400 by 600 after each gesture so its visible positions update.
        ViewGroup wrapped = (ViewGroup) DragScroll.wrap(rows);
        activity.setContentView(wrapped);
        layout(wrapped);
        assertEquals(0, rows.getFirstVisiblePosition());
        View gutter = wrapped.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Touching the bottom of the track jumps there; dragging back to the top returns.
        assertTrue(gutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 590, 0)));
        gutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 590, 0));
        layout(wrapped);
        assertTrue(rows.getLastVisiblePosition() == 99);
        // A press near the bottom dragged to y = 0 pulls the list back to row 0.
        gutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_DOWN, 10, 580, 0));
        gutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, 10, 0, 0));
        gutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 0, 0));
        layout(wrapped);
        assertEquals(0, rows.getFirstVisiblePosition());

        // Only IllegalArgumentException is caught, so if wrap accepts a plain View the
        // AssertionError escapes and the test fails.
        try {
            DragScroll.wrap(new View(activity));
            throw new AssertionError("a plain view has no scroll metrics");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 600);
    }

    @Test
    public void scrollGeometryMapsPositionsAndThumbs() {
        // Track 1000, minimum 38, 100 rows, 20 visible, at row 40: size = 1000 × 20 / 100 = 200,
        // travel = 800, top = 800 × 40 / (100 − 20) = 400; position() maps 400 back to 40 and
        // clamps to 0..80.
        ScrollGeometry.Thumb thumb = ScrollGeometry.measure(1000, 38, 100, 20, 40);
        assertEquals(200f, thumb.size, 0.01f);
        assertEquals(800f, thumb.travel, 0.01f);
        assertEquals(400f, thumb.top, 0.01f);
        assertEquals(40, thumb.position(400));
        assertEquals(0, thumb.position(-50));
        assertEquals(80, thumb.position(5000));
        // The minimum size wins over a tiny share, and positions past the end are clamped.
        ScrollGeometry.Thumb long_list = ScrollGeometry.measure(1000, 38, 100_000, 10, 999_999);
        assertEquals(38f, long_list.size, 0.01f);
        assertEquals(962f, long_list.top, 0.01f);
        // Nothing to scroll: a full-size thumb with no travel.
        ScrollGeometry.Thumb still = ScrollGeometry.measure(500, 38, 10, 10, 3);
        assertEquals(0f, still.travel, 0f);
        assertEquals(500f, still.size, 0f);
        assertEquals(0, still.position(100));
    }

    @Test
    public void catalogueAndVodLayoutBreakpoints() {
        // Edge insets step from 15 to 21 at 650 and to 30 at 900; columns stay between 2 and 6.
        assertEquals(15, CatalogVisual.edgeInset(649));
        assertEquals(21, CatalogVisual.edgeInset(650));
        assertEquals(21, CatalogVisual.edgeInset(899));
        assertEquals(30, CatalogVisual.edgeInset(900));
        assertEquals(2, CatalogVisual.columns(100));
        assertEquals(3, CatalogVisual.columns(348));
        assertEquals(6, CatalogVisual.columns(2000));
        assertEquals(116, CatalogVisual.posterHeight(348, 3));
        assertEquals(70, CatalogVisual.posterHeight(100, 2));
        assertEquals(92, CatalogVisual.posterHeight(160, 2));
        assertEquals(16f, CatalogVisual.typeSize(18), 0f);
        assertEquals(14f, CatalogVisual.typeSize(15), 0f);
        assertEquals(13f, CatalogVisual.typeSize(13), 0f);

        // Three panes need a width of at least 540, and the 600 by 600 case shows a square screen
        // is refused.
        assertTrue(VodLayout.threePanes(540, 400));
        assertFalse(VodLayout.threePanes(539, 400));
        assertFalse(VodLayout.threePanes(600, 600));
        assertEquals(112, VodLayout.railWidth(400));
        assertEquals(160, VodLayout.railWidth(800));
        assertEquals(205, VodLayout.railWidth(2000));
        // The wide card width subtracts railWidth(800), 160, and 50 more before taking 57 percent.
        assertEquals((800 - 160 - 50) * 57 / 100, VodLayout.cardWidth(800, true));
        assertEquals(130, VodLayout.cardWidth(150, false));
        assertEquals(324, VodLayout.cardWidth(360, false));
        assertEquals(142, VodLayout.previewHeight(360, 900, false));
        assertEquals(48, VodLayout.previewHeight(360, 200, false));
        assertEquals(141, VodLayout.previewHeight(800, 480, true));
        assertEquals(218, VodLayout.previewHeight(2000, 900, true));
    }
}
