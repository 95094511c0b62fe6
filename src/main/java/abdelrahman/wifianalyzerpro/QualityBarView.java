/*
 * Draws a pill-shaped horizontal score bar. setScore clamps the value to 0..100 and requests a
 * redraw. onDraw first paints a translucent full-width track, then a left-aligned fill whose width
 * is proportional to the score, shaded from a dimmed to the full SignalColorScale color. The
 * paints and the rect are reused on every frame.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin rounded horizontal bar, filled with a gradient up to the current
 * score in the color for that score.
 */
public class QualityBarView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One rect is reused for both the track and the fill, so drawing allocates no new rect.
     */
    private final RectF barRect = new RectF();

    private int score = 0; // 0..100

    public QualityBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // White at alpha 0x22, so the track shows the background through it.
        backgroundPaint.setColor(0x22FFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        float w = getWidth();
        float radius = h / 2f;

        barRect.set(0, 0, w, h);
        canvas.drawRoundRect(barRect, radius, radius, backgroundPaint);

        // For example, with width 300 and score 40 the fill is 120 px wide.
        float fillW = w * score / 100f;
        // The fill is skipped unless it is wider than the corner radius. With height 12 the radius
        // is 6, so a fill of 6 px or less is not drawn.
        if (fillW > radius) {
            int fillColor = SignalColorScale.colorForLevel(score);
            barPaint.setShader(new LinearGradient(0, 0, fillW, 0,
                    dimColor(fillColor, 0.78f), fillColor, Shader.TileMode.CLAMP));
            barRect.set(0, 0, fillW, h);
            canvas.drawRoundRect(barRect, radius, radius, barPaint);
            // The gradient is cleared so the paint does not keep a shader sized to the previous
            // fill.
            barPaint.setShader(null);
        }
    }

    public void setScore(int score) {
        // For example, 150 becomes 100 and -5 becomes 0.
        this.score = Math.max(0, Math.min(100, score));
        invalidate();
    }

    // scales the RGB channels by factor, keeping alpha
    private static int dimColor(int color, float factor) {
        int a = (color >>> 24) & 0xFF;
        int r = Math.round(((color >>> 16) & 0xFF) * factor);
        int g = Math.round(((color >>> 8) & 0xFF) * factor);
        int b = Math.round((color & 0xFF) * factor);
        // With factor 0.78, a channel of 200 becomes round(156.0) = 156; alpha is put back
        // unchanged.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
