/*
 * Wraps a scrollable list or pane in a horizontal row with a 28dp gutter that paints a track and
 * thumb and turns drags into scroll positions. The Metrics interface gives the gutter range,
 * extent and offset, plus a moveTo that takes ScrollGeometry's position values. The gutter redraws
 * on the target's scroll and layout events and, during a drag, draws from a snapshot thumb instead
 * of re-measuring.
 */
package com.alsadex.streamoraplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * Draggable scroll handle for scroll and list views. Thumb math is kept in
 * {@link ScrollGeometry}; this class owns view metrics, pointer state, and painting.
 */
final class DragScroll {
    /** Places a draggable vertical handle beside a scrollable view. */
    static View wrap(View target) {
        // Only types implementing Metrics, such as Rows and Pane, can be wrapped; anything else
        // throws.
        if (!(target instanceof Metrics)) throw new IllegalArgumentException("unsupported scroll target");
        target.setVerticalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(target.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 gives the target all the space left after the gutter; -1 is
        // match-parent height.
        row.addView(target, new LinearLayout.LayoutParams(0, -1, 1));
        Gutter gutter = new Gutter(target, (Metrics) target);
        row.addView(gutter, new LinearLayout.LayoutParams(gutter.dp(28), -1));
        return row;
    }

    private interface Metrics {
        int range();
        int extent();
        int offset();
        void moveTo(long position);
    }

    static final class Rows extends ListView implements Metrics {
        Rows(Context context) { super(context); setSmoothScrollbarEnabled(true); }
        /**
         * Smooth scrollbar mode makes the ListView report range and offset in hundredths of a row,
         * the same units moveTo decodes.
         */
        @Override public int range() { return computeVerticalScrollRange(); }
        @Override public int extent() { return computeVerticalScrollExtent(); }
        @Override public int offset() { return computeVerticalScrollOffset(); }
        @Override public void moveTo(long position) {
            if (getCount() == 0) return;
            long maximum = Math.max(0, (long) getCount() - 1);
            // A position is a row index times 100 plus the percentage scrolled into that row.
            int index = (int) Math.min(maximum, position / 100L);
            // A row that is off screen borrows the first visible child's height; with no children
            // the height is 0 and the row is aligned flush.
            View view = getChildAt(index - getFirstVisiblePosition());
            if (view == null) view = getChildAt(0);
            int height = view == null ? 0 : view.getHeight() + getDividerHeight();
            long within = position % 100L;
            // Example: position 1234 with a 200px row (divider included) gives index 12, within 34
            // and desired 68, so row 12 is placed 68px above the top.
            int desired = (int) Math.round(within * height / 100.0);
            // setSelectionFromTop has positive-down semantics: a positive value
            // aligns the target below the top. Scrolling downward therefore
            // moves content upward, i.e. a negative selection offset.
            setSelectionFromTop(index, -desired);
        }
    }

    static final class Pane extends ScrollView implements Metrics {
        Pane(Context context) { super(context); }
        @Override public int range() { return computeVerticalScrollRange(); }
        @Override public int extent() { return computeVerticalScrollExtent(); }
        @Override public int offset() { return getScrollY(); }
        @Override public void moveTo(long position) { scrollTo(0, (int) position); }
    }

    private static final class Gutter extends View {
        private final View target;
        private final Metrics metrics;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final ViewTreeObserver.OnScrollChangedListener observer =
                () -> postInvalidateOnAnimation();
        private final ViewTreeObserver.OnGlobalLayoutListener layoutObserver =
                () -> postInvalidateOnAnimation();
        /**
         * Holds the observer the listeners were added to, so they are removed from that same
         * instance; a dead observer is skipped because removing from it fails.
         */
        private ViewTreeObserver observed;
        /**
         * Snapshot of the thumb taken at touch-down and moved with the finger; onDraw uses it
         * while dragging so the thumb follows the finger rather than fresh metrics.
         */
        private ScrollGeometry.Thumb dragModel;
        private boolean dragging;
        /**
         * Distance from the thumb's top to the finger at grab time, kept constant through the
         * drag.
         */
        private float hold;
        private int pointer = MotionEvent.INVALID_POINTER_ID;

        Gutter(View target, Metrics metrics) {
            super(target.getContext());
            this.target = target;
            this.metrics = metrics;
            setContentDescription("Drag to scroll");
            setFocusable(false);
        }

        int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
        private float pad() { return dp(4); }

        private ScrollGeometry.Thumb model() {
            // The track is the view height less 4dp at each end, and thumb top values are relative
            // to it.
            return ScrollGeometry.measure(getHeight() - pad() * 2f, dp(38), metrics.range(),
                    metrics.extent(), metrics.offset());
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            observed = target.getViewTreeObserver();
            observed.addOnScrollChangedListener(observer);
            observed.addOnGlobalLayoutListener(layoutObserver);
        }

        @Override protected void onDetachedFromWindow() {
            if (observed != null && observed.isAlive()) {
                observed.removeOnScrollChangedListener(observer);
                observed.removeOnGlobalLayoutListener(layoutObserver);
            }
            observed = null;
            // Ends any drag so the parent's interception lock is released before detach.
            finish();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            ScrollGeometry.Thumb value = dragging ? dragModel : model();
            // No track or thumb is drawn when the thumb has no room to travel.
            if (value == null || value.travel <= 0f) return;
            float center = getWidth() / 2f;
            float left = center - dp(3), right = center + dp(3);
            float top = pad() + value.top;
            paint.setColor(0xff2d323c);
            box.set(left, pad(), right, getHeight() - pad());
            canvas.drawRoundRect(box, dp(7), dp(7), paint);
            paint.setColor(dragging ? 0xffffc879 : 0xff858a96);
            box.set(left, top, right, top + value.size);
            canvas.drawRoundRect(box, dp(7), dp(7), paint);
            paint.setColor(dragging ? 0x663d210a : 0x66313744);
            for (int i = -1; i <= 1; i++) {
                canvas.drawCircle(center, top + value.size / 2f + dp(4) * i, dp(1), paint);
            }
        }

        private void move(float y) {
            if (dragModel == null) return;
            // Clamps the thumb top to 0..travel after removing the padding and grab offset.
            // Example: pad 12px, hold 20px and finger at 200px give top 168 before clamping.
            float top = Math.max(0f, Math.min(dragModel.travel, y - pad() - hold));
            long position = dragModel.position(top);
            dragModel = new ScrollGeometry.Thumb(top, dragModel.size, dragModel.travel, dragModel.limit);
            metrics.moveTo(position);
            invalidate();
        }

        private void finish() {
            if (!dragging) return;
            dragging = false;
            pointer = MotionEvent.INVALID_POINTER_ID;
            dragModel = null;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            postInvalidateOnAnimation();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ScrollGeometry.Thumb value = model();
                    // Declines the gesture when disabled or when nothing can scroll, letting the
                    // event go elsewhere.
                    if (!isEnabled() || value.limit == 0L || value.travel <= 0f) return false;
                    dragModel = value;
                    dragging = true;
                    pointer = event.getPointerId(0);
                    float local = event.getY() - pad() - value.top;
                    // Grabbing the thumb keeps the finger's offset within it; touching the track
                    // centres the thumb on the finger and jumps there at once.
                    hold = local >= 0f && local <= value.size ? local : value.size / 2f;
                    // Stops a scrolling parent from taking over the vertical drag.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    if (local < 0f || local > value.size) move(event.getY());
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) return false;
                    // Follows only the pointer that started the drag; -1 means it is gone and the
                    // event is ignored.
                    int index = event.findPointerIndex(pointer);
                    if (index >= 0) move(event.getY(index));
                    return true;
                case MotionEvent.ACTION_UP:
                    // Applies the lift position before finish clears the snapshot.
                    if (dragging) move(event.getY());
                    finish();
                    return true;
                case MotionEvent.ACTION_CANCEL: finish(); return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting a second finger does not end the drag; only lifting the tracked one
                    // does.
                    if (event.getPointerId(event.getActionIndex()) == pointer) finish();
                    return true;
                default: return dragging;
            }
        }

        @Override public boolean onGenericMotionEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
                // Mouse-wheel scrolling over the gutter is forwarded to the target.
                return target.dispatchGenericMotionEvent(event);
            }
            return super.onGenericMotionEvent(event);
        }
    }
}
