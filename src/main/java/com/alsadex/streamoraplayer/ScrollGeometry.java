/*
 * Converts between a list's scroll position and a scrollbar thumb's offset and size; measure
 * builds the thumb, and Thumb.position maps a dragged offset back to a position.
 */
package com.alsadex.streamoraplayer;

final class ScrollGeometry {

    static final class Thumb {
        final float top, size, travel;
        final long limit;
        Thumb(float top, float size, float travel, long limit) {
            this.top = top; this.size = size; this.travel = travel; this.limit = limit;
        }
        long position(float thumbTop) {
            if (travel <= 0f) return 0;
            double fraction = Math.max(0d, Math.min(1d, thumbTop / travel));
            return Math.round(limit * fraction);
        }
    }

    static Thumb measure(float viewportPx, float minimumThumbPx, long items, long visible,
            long position) {
        float viewport = Math.max(0f, viewportPx);
        long count = Math.max(0L, items);
        long seen = Math.max(0L, visible);
        long limit = Math.max(0L, count - seen);
        if (limit == 0L || viewport <= 0f) return new Thumb(0f, viewport, 0f, 0L);
        // The thumb is the visible share of the viewport, raised to the minimum but capped at the
        // viewport: 1000 px with 20 of 100 items visible gives 200 px and travel 800, so position
        // 40 of limit 80 puts top at 400.
        float thumb = (float) Math.min(viewport,
                Math.max(minimumThumbPx, viewport * (seen / (double) count)));
        float travel = viewport - thumb;
        long clamped = Math.max(0L, Math.min(limit, position));
        float top = (float) (travel * (clamped / (double) limit));
        return new Thumb(top, thumb, travel, limit);
    }
}
