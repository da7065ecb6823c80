/*
 * Draws one small line icon chosen by the kind string, on a 48×48 design grid scaled to the view's
 * shorter side and centred. Each draw resets the shared paint, then one switch branch emits the
 * shapes through the helpers, and unknown kinds use the default drawing.
 */
package com.alsadex.streamoraplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class Art extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final String kind;
    final int color;

    Art(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void line(Canvas c, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Takes flat x,y pairs: the first pair starts the path and each later pair adds a straight
     * segment, so the array needs an even length of at least two.
     */
    void path(Canvas c, float... p) {
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        c.drawPath(path, paint);
    }

    void rect(Canvas c, int l, int t, int r, int b, int radius) {
        c.drawRoundRect(l, t, r, b, radius, radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 96×144 view gives scale 2 and a vertical offset of (144 − 96) / 2 = 24, so
        // the 48-unit grid fills the width and sits centred in the height.
        float scale = Math.min(getWidth(), getHeight()) / 48f;
        canvas.save();
        canvas.translate((getWidth() - 48f * scale) / 2f, (getHeight() - 48f * scale) / 2f);
        canvas.scale(scale, scale);
        // Stroke settings are reset on every draw because the logo and rec branches switch the
        // shared paint to fill; the 2.5 width is in grid units and scales with the view.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        switch (kind) {
            case "logo":
                paint.setStyle(Paint.Style.FILL);
                path(canvas, 16, 10, 37, 24, 16, 38, 16, 10);
                break;
            case "series": rect(canvas, 7, 15, 36, 39, 4); path(canvas, 15, 9, 40, 9, 43, 13, 43, 33); path(canvas, 19, 21, 28, 27, 19, 33, 19, 21); break;
            case "live": rect(canvas, 5, 14, 43, 37, 5); path(canvas, 15, 6, 24, 14, 33, 6); line(canvas, 18, 42, 30, 42); path(canvas, 21, 20, 30, 25, 21, 30, 21, 20); break;
            case "copy": rect(canvas, 17, 15, 39, 41, 3); path(canvas, 11, 32, 8, 32, 8, 7, 29, 7, 29, 10); break;
            case "movie": rect(canvas, 8, 20, 40, 41, 4); path(canvas, 8, 20, 5, 12, 36, 5, 39, 13, 8, 20); line(canvas, 15, 10, 20, 16); line(canvas, 26, 8, 31, 14); path(canvas, 21, 25, 29, 30, 21, 35, 21, 25); break;
            case "fav": path(canvas, 24, 6, 29, 18, 42, 19, 32, 28, 35, 41, 24, 34, 13, 41, 16, 28, 6, 19, 19, 18, 24, 6); break;
            case "rec": canvas.drawCircle(24, 24, 18, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(24, 24, 7, paint); break;
            case "lists": line(canvas, 11, 13, 35, 13); line(canvas, 11, 22, 35, 22); line(canvas, 11, 31, 24, 31); path(canvas, 31, 28, 41, 34, 31, 40, 31, 28); break;
            default:
                canvas.drawCircle(24, 24, 10, paint);
                canvas.drawCircle(24, 24, 3, paint);
                // Eight radial strokes, each rotated a further 45° about the centre; save and
                // restore keep the rotations from adding up.
                for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45, 24, 24); line(canvas, 24, 8, 24, 13); canvas.restore(); }
                break;
        }
        canvas.restore();
    }
}
