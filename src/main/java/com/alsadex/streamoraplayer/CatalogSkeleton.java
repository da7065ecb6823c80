/*
 * Paints a loading placeholder: either two rows of poster cards with caption bars, or six list
 * rows of icon and text bars. Height comes from the same column and poster rules as the real grid.
 * While animations are on and the window has focus, a gradient sweeps across and each frame
 * schedules the next.
 */
package com.alsadex.streamoraplayer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

/** Placeholder shown while the catalogue loads, drawn as shapes only. */
final class CatalogSkeleton extends View {
    private final boolean posters;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    CatalogSkeleton(Context context, boolean posters) {
        super(context);
        this.posters = posters;
        density = context.getResources().getDisplayMetrics().density;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    private float dp(float value) {
        return value * density;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Subtracts 12dp for the two 6dp side margins. Example: 1080px at density 3 is 360dp →
        // 348dp, giving 3 columns and poster height 116, so (116 + 24) × 2 + 16 = 296dp.
        int dp = Math.max(1, Math.round(width / density) - 12);
        int height = posters
                ? (CatalogVisual.posterHeight(dp, CatalogVisual.columns(dp)) + 24) * 2 + 16 : 294;
        // resolveSize lets an exact or smaller parent limit override the computed height.
        setMeasuredDimension(width, resolveSize(Math.round(dp(height)), heightSpec));
    }

    private void shape(Canvas canvas, float left, float top, float width, float height,
            float radius) {
        if (width <= 0f || height <= 0f) return;
        canvas.drawRoundRect(left, top, left + width, top + height, dp(radius), dp(radius), ink);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        if (w <= dp(24f)) return;
        // areAnimatorsEnabled exists from API 26; older devices always animate when shown and
        // focused.
        boolean moving = (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled())
                && isShown() && hasWindowFocus();
        if (moving) {
            long elapsed = SystemClock.elapsedRealtime() % 1_600L;
            // Over each 1.6s cycle the gradient centre runs from −0.45w to 1.2w, so the 172dp-wide
            // highlight starts left of the view and ends past its right edge.
            float center = elapsed / 1_600f * w * 1.65f - w * 0.45f;
            ink.setShader(new LinearGradient(center - dp(86f), 0, center + dp(86f), dp(40f),
                    new int[] {0xffecdef5, 0xfff8f0fc, 0xffecdef5}, null,
                    Shader.TileMode.CLAMP));
        } else {
            // The shader must be cleared, because a set shader overrides the plain colour.
            ink.setShader(null);
            ink.setColor(0xffecdef5);
        }
        float side = dp(6f);
        float y = dp(10f);
        if (posters) {
            float free = w - side * 2f;
            // Recomputed from the drawn width, so the columns match what onMeasure assumed for the
            // same width.
            int dp = Math.round(free / density);
            int count = CatalogVisual.columns(dp);
            float gap = dp(7f);
            float width = (free - gap * (count - 1)) / count;
            float height = dp(CatalogVisual.posterHeight(dp, count));
            for (int row = 0; row < 2; row++) {
                float ry = y + row * (height + dp(24f));
                for (int column = 0; column < count; column++) {
                    float x = side + column * (width + gap);
                    shape(canvas, x, ry, width, height, 5f);
                    // Caption bars alternate between 74% and 59% of the card width by column.
                    shape(canvas, x + dp(3f), ry + height + dp(5f), width * (column % 2 == 0 ? .74f : .59f),
                            dp(7f), 3f);
                }
            }
        } else {
            for (int row = 0; row < 6; row++) {
                float ry = y + dp(47f) * row;
                shape(canvas, side + dp(4f), ry + dp(5f), dp(25f), dp(25f), 5f);
                shape(canvas, side + dp(40f), ry + dp(5f), (w - dp(77f)) * (row % 2 == 0 ? .74f : .59f),
                        dp(8f), 3f);
                shape(canvas, side + dp(40f), ry + dp(21f), (w - dp(77f)) * .43f, dp(6f), 3f);
                shape(canvas, w - dp(27f), ry + dp(9f), dp(11f), dp(11f), 4f);
            }
        }
        // Redraws continue only while moving; onWindowFocusChanged restarts them by invalidating
        // when focus returns.
        if (moving) postInvalidateOnAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) invalidate();
    }
}
