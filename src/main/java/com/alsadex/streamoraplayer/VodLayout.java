/*
 * Size rules for the movie/series screen; three panes need a landscape window at least 540 wide.
 */
package com.alsadex.streamoraplayer;

/** Movie/series screen breakpoints. */
final class VodLayout {
    static boolean threePanes(int width, int height) {
        return width >= 540 && width > height;
    }

    static int railWidth(int width) {
        // The rail is a fifth of the width, clamped to 112..205; for example, width 800 gives 160.
        return Math.min(205, Math.max(112, width / 5));
    }

    static int cardWidth(int width, boolean threePanes) {
        return Math.max(130, threePanes
                ? ((width - railWidth(width) - 50) * 57 / 100) : width - 36);
    }

    static int previewHeight(int width, int height, boolean threePanes) {
        int aspect = threePanes
                ? Math.max(70, (width - railWidth(width) - 54)
                        * 43 * 9 / 1600)
                : Math.max(48, height / 5);
        return Math.min(threePanes ? 218 : 142, aspect);
    }
}
