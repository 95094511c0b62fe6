/*
 * Draws a signal-score gauge into a new bitmap and maps 0..100 levels to ARGB colors.
 * createGaugeBitmap paints a translucent card, an "i" badge and a ring whose arc length and color
 * follow the clamped total score, with the number in its centre. If enough width remains, it adds
 * four rows pairing an IconDrawer with a gradient bar and a value for signal, speed, congestion
 * and security. clampPercent, colorForLevel and scaleColor are shared by the ring and the rows, so
 * both use the same bands.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;

/**
 * Shared signal-strength color scale and gauge renderer.
 */
abstract class SignalColorScale {

    /** Clamps a percentage to the range 0..100. */
    private static int clampPercent(int value) {
        // Keeps arc sweeps and bar fills within a full circle or bar, for example -5 becomes 0 and
        // 130 becomes 100.
        if (value < 0) {
            return 0;
        }
        if (value > 100) {
            return 100;
        }
        return value;
    }
    
    /**
     * Color scale based on signal level:
     * - 0%-40%: RED (weak signal)
     * - 40%-60%: ORANGE (OK signal)
     * - 60%-80%: GREEN (Good signal)
     * - 80%-95%: CYAN (Very good signal)
     * - 95%-100%: VIOLET (Excellent signal)
     */
    static int colorForLevel(int level) {
        // Bands are tested in ascending order, so a boundary value falls in the higher band: 40 is
        // orange, 60 green, 80 cyan and 95 violet.
        if (level < 40) {
            return 0xFFFF6B6B;
        } else if (level < 60) {
            return 0xFFFFB347;
        } else if (level < 80) {
            return 0xFF35F2A0;
        } else if (level < 95) {
            return 0xFF26D6E6;
        } else {
            return 0xFFA779FF;
        }
    }


    private static int scaleColor(int color, float factor) {
        // Alpha is kept and each RGB channel is multiplied and rounded; for example 0xFFFF6B6B at
        // 0.60 gives red 153 and green and blue 64, so 0xFF994040. Callers pass factors below 1,
        // so each channel stays within 0..255 and no bits spill into the next channel.
        int alpha = (color >>> 24) & 0xFF;
        int red = Math.round(((color >>> 16) & 0xFF) * factor);
        int green = Math.round(((color >>> 8) & 0xFF) * factor);
        int blue = Math.round((color & 0xFF) * factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * createGaugeBitmap passes the row's vertical centre as top, so each drawer applies its own
     * vertical offset from that line. Drawers change style, stroke width and cap on the shared
     * paint and set whatever they need before each shape.
     */
    private interface IconDrawer {
        void draw(Canvas canvas, float left, float top, float size, Paint iconPaint);
    }

    private static final class WifiIcon implements IconDrawer {
        @Override
        public void draw(Canvas canvas, float left, float top, float size, Paint iconPaint) {
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(size * 0.12f);
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            float cx = left + size / 2f;
            float cy = top + size * 0.30f;
            float[] radii = { size * 0.22f, size * 0.44f, size * 0.66f };
            for (float radius : radii) {
                // Angles run clockwise from three o'clock, so a start of -135 with a 90 degree
                // sweep draws the upper quarter from up-left to up-right. Three concentric arcs
                // fan out above the dot at cy.
                canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -135f, 90f, false, iconPaint);
            }
            iconPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, size * 0.08f, iconPaint);
        }
    }

    private static final class DirectionalWifiIcon implements IconDrawer {
        @Override
        public void draw(Canvas canvas, float left, float top, float size, Paint iconPaint) {
            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(size * 0.11f);
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            float cx = left + size / 2f;
            float cy = top + size * 0.18f;
            float radius = size * 0.40f;
            // Starting at 180 and sweeping 180 degrees clockwise traces the upper half circle
            // through twelve o'clock.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 180f, 180f, false, iconPaint);

            // 225 degrees points up and to the left on a y-down canvas. The needle is three
            // quarters of the radius, so with size 16 the radius is 6.4 and the needle 4.8.
            double angle = Math.toRadians(225.0);
            float endX = (float)(cx + Math.cos(angle) * radius * 0.75f);
            float endY = (float)(cy + Math.sin(angle) * radius * 0.75f);
            canvas.drawLine(cx, cy, endX, endY, iconPaint);

            iconPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, size * 0.08f, iconPaint);
        }
    }

    private static final class BarsIcon implements IconDrawer {
        @Override
        public void draw(Canvas canvas, float left, float top, float size, Paint iconPaint) {
            iconPaint.setStyle(Paint.Style.FILL);
            float barWidth = size * 0.85f;
            float barHeight = size * 0.15f;
            float barsLeft = left + (size - barWidth) / 2.0f;
            float barsTop = top - size * 0.35f;
            for (int i = 0; i < 3; i++) {
                // Each bar is placed 1.5 bar heights below the previous one, and the inset grows
                // by 0.4 bar heights per row, so lower bars get shorter. With size 16 the bar
                // height is 2.4, the step 3.6 and the insets 0, 0.96 and 1.92.
                float y = barsTop + i * (barHeight * 0.5f + barHeight);
                float inset = i * barHeight * 0.4f;
                canvas.drawRoundRect(barsLeft + inset, y, barsLeft + barWidth - inset, y + barHeight,
                    barHeight / 2f, barHeight / 2f, iconPaint);
            }
        }
    }

    private static final class LockIcon implements IconDrawer {
        @Override
        public void draw(Canvas canvas, float left, float top, float size, Paint iconPaint) {
            float cx = left + size / 2f;
            float shackleRadius = size * 0.22f;
            float bodyTop = top - size * 0.08f;
            iconPaint.setStyle(Paint.Style.FILL);
            float bodyLeft = cx - size * 0.7f / 2f;
            float bodyRight = cx + size * 0.7f / 2f;
            canvas.drawRoundRect(bodyLeft, bodyTop, bodyRight, bodyTop + size * 0.50f,
                size * 0.10f, size * 0.10f, iconPaint);

            iconPaint.setStyle(Paint.Style.STROKE);
            iconPaint.setStrokeWidth(size * 0.11f);
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            // The oval spans 2r in both directions around bodyTop - 0.4r, and its upper half forms
            // the shackle rising above the body.
            canvas.drawArc(cx - shackleRadius, bodyTop - shackleRadius * 1.4f,
                cx + shackleRadius, bodyTop + shackleRadius * 0.6f, 180f, 180f, false, iconPaint);
        }
    }

    static Bitmap createGaugeBitmap(Context context, int widthPx, WifiScoreCalculator.ScoreResult score) {
        // No bitmap is produced for a null score or a non-positive width; callers get null. The
        // height is fixed at 170 dp, so 340 px at density 2.
        if (score == null || widthPx <= 0) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int heightPx = Math.round(170f * density);
        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x14FFFFFF);
        float borderRadius = 14f * density;
        canvas.drawRoundRect(0, 0, widthPx, heightPx, borderRadius, borderRadius, paint);

        float padding = 16f * density;
        float infoCx = widthPx - padding;
        float infoCy = padding;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x40FFFFFF);
        canvas.drawCircle(infoCx, infoCy, 9f * density, paint);
        Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoPaint.setColor(0xFFFFFFFF);
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(11f * density);
        infoPaint.setFakeBoldText(true);
        Paint.FontMetrics infoMetrics = infoPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyph
        // vertically on infoCy; the score and row values use the same formula.
        float infoBaseline = infoCy - (infoMetrics.ascent + infoMetrics.descent) / 2f;
        canvas.drawText("i", infoCx, infoBaseline, infoPaint);

        float ringSize = 128f * density;
        float ringStroke = 11f * density;
        float ringCx = padding + ringSize / 2f;
        float ringCy = heightPx / 2f;
        // The radius is reduced by half the stroke so the stroke's outer edge stays within the 128
        // dp ring size.
        float ringRadius = ringSize / 2f - ringStroke / 2f;
        RectF ringRect = new RectF(ringCx - ringRadius, ringCy - ringRadius,
            ringCx + ringRadius, ringCy + ringRadius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringStroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0x22FFFFFF);
        canvas.drawArc(ringRect, 0f, 360f, false, paint);

        int level = clampPercent(score.total);
        // The arc length is proportional to the score, for example a total of 73 sweeps 262.8
        // degrees and is colored green. A score of 0 leaves only the faint full track.
        float sweep = 360f * level / 100f;
        if (sweep > 0f) {
            int color = colorForLevel(level);
            int colorDark = scaleColor(color, 0.60f);
            // The dark-bright-bright-dark stops darken both ends of the arc. Rotating by -90
            // aligns the gradient's zero with twelve o'clock, where drawArc starts at -90.
            SweepGradient gradient = new SweepGradient(ringCx, ringCy,
                new int[]{colorDark, color, color, colorDark},
                new float[]{0f, 0.3f, 0.7f, 1f});
            Matrix matrix = new Matrix();
            matrix.preRotate(-90f, ringCx, ringCy);
            gradient.setLocalMatrix(matrix);
            paint.setShader(gradient);
            // The first pass with a blur draws a glow; the mask filter is cleared so the second
            // pass draws a sharp arc on top.
            paint.setMaskFilter(new BlurMaskFilter(6f * density, BlurMaskFilter.Blur.NORMAL));
            canvas.drawArc(ringRect, -90f, sweep, false, paint);
            paint.setMaskFilter(null);
            canvas.drawArc(ringRect, -90f, sweep, false, paint);
            paint.setShader(null);
        }

        Paint scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scorePaint.setColor(0xFFFFFFFF);
        scorePaint.setTextAlign(Paint.Align.CENTER);
        scorePaint.setTextSize(40f * density);
        scorePaint.setFakeBoldText(true);

        Paint ofPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ofPaint.setColor(0xAAEEEEEE);
        ofPaint.setTextAlign(Paint.Align.CENTER);
        ofPaint.setTextSize(10.5f * density);

        Paint.FontMetrics metrics = scorePaint.getFontMetrics();
        float scoreBaseline = ringCy - (metrics.ascent + metrics.descent) / 2f - 5f * density;
        canvas.drawText(String.valueOf(level), ringCx, scoreBaseline, scorePaint);
        canvas.drawText("/100", ringCx, scoreBaseline + 13f * density, ofPaint);

        float barsLeft = padding + ringSize + borderRadius;
        float barsRight = widthPx - padding;
        // The bars start after the ring plus a gap of one corner radius. If less than 60 dp is
        // left, only the ring is returned.
        if (barsRight - barsLeft < 60f * density) {
            return bitmap;
        }

        // Index i pairs each value with the icon at the same position.
        int[] values = { score.signal, score.speed, score.congestion, score.security };
        IconDrawer[] icons = {
            new WifiIcon(),
            new DirectionalWifiIcon(),
            new BarsIcon(),
            new LockIcon()
        };
        
        // Four equal rows share the height inside the top and bottom padding.
        float rowHeight = (heightPx - padding * 2f) / 4f;
        float labelWidth = 30f * density;
        float barHeight = 5.5f * density;
        float iconTextSize = 11f * density;

        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint barBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barBgPaint.setColor(0x22FFFFFF);
        Paint barFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTextSize(iconTextSize);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setFakeBoldText(true);

        for (int i = 0; i < 4; i++) {
            float rowCy = padding + i * rowHeight + rowHeight / 2f;
            int value = clampPercent(values[i]);
            int valueColor = colorForLevel(value);

            iconPaint.setColor(0xE6FFFFFF);
            IconDrawer icon = icons[i];
            // The icon is drawn in a square of the padding size at barsLeft, and the bar starts 8
            // dp past the icon's right edge.
            icon.draw(canvas, barsLeft, rowCy, padding, iconPaint);

            float barLeft = 8f * density + (barsLeft + padding);
            // The bar's right end leaves 30 dp plus 4 dp free for the right-aligned value drawn at
            // barsRight.
            float barRight = barsRight - labelWidth - 4f * density;
            float barTop = rowCy - barHeight / 2f;
            float barBottom = rowCy + barHeight / 2f;
            canvas.drawRoundRect(barLeft, barTop, barRight, barBottom,
                barHeight / 2f, barHeight / 2f, barBgPaint);

            // The fill is proportional to the value, so a 200 px bar at 45 gets a 90 px orange
            // fill. A value of 0 skips the fill.
            float fillWidth = (barRight - barLeft) * value / 100f;
            if (fillWidth > 0f) {
                // The gradient spans only the filled part, from 78% brightness at its left edge to
                // the full band color at its end.
                LinearGradient gradient = new LinearGradient(barLeft, rowCy, barLeft + fillWidth, rowCy,
                    scaleColor(valueColor, 0.78f), valueColor, Shader.TileMode.CLAMP);
                barFillPaint.setShader(gradient);
                canvas.drawRoundRect(barLeft, barTop, barLeft + fillWidth, barBottom,
                    barHeight / 2f, barHeight / 2f, barFillPaint);
                barFillPaint.setShader(null);
            }

            valuePaint.setColor(valueColor);
            Paint.FontMetrics rowMetrics = valuePaint.getFontMetrics();
            float rowBase = rowCy - (rowMetrics.ascent + rowMetrics.descent) / 2f;
            canvas.drawText(String.valueOf(value), barsRight, rowBase, valuePaint);
        }
        return bitmap;
    }
}
