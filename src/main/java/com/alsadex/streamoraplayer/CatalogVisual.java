/*
 * Sizing rules in dp shared by the catalogue grid and its skeleton.
 */
package com.alsadex.streamoraplayer;

/** Shared catalogue sizing rules. */
final class CatalogVisual {
    static int edgeInset(int width) {
        return width >= 900 ? 30 : width >= 650 ? 21 : 15;
    }

    static float typeSize(int size) {
        if (size >= 18) {
            return size - 2;
        }
        if (size >= 14) {
            return size - 1;
        }
        return size;
    }

    static int columns(int width) {
        // One column per 89dp, kept between 2 and 6.
        return Math.max(2, Math.min(6, width / 89));
    }

    static int posterHeight(int width, int count) {
        // Column width after 6dp gaps, times 6/5, clamped to 70–116; 348dp over 3 columns gives
        // 134, clamped to 116.
        int art = (width - 6 * (count - 1)) * 6 / (5 * count);
        return Math.max(70, Math.min(116, art));
    }

    static boolean skeleton(boolean loading, boolean hasRows, boolean anyTab) {
        return loading && !hasRows && anyTab;
    }
}
