/*
 * Draws a score gauge: a faint full track ring, then a glowing gradient arc starting at 12 o'clock
 * whose length is the score, then a centered title and an optional subtitle. setValues stores
 * clamped values and invalidates the view. onDraw recomputes all geometry from the current size
 * and density on every frame.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small ring gauge showing a 0..100 quality score with a title and optional subtitle in the center.
 */
public class QualityRingView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int progress = 0;
    private String title = "";
    private String subtitle = "";
    private float density;

    public QualityRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(0x22FFFFFF);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
        glowPaint.setMaskFilter(new BlurMaskFilter(6 * density, BlurMaskFilter.Blur.NORMAL));

        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);

        subtitlePaint.setColor(0xCCEEEEEE);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValues(int score, String title, String subtitle) {
        // Clamps the score to 0..100, so 130 becomes 100 and -5 becomes 0; null strings become
        // empty so onDraw's isEmpty checks never see null.
        this.progress = Math.max(0, Math.min(100, score));
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        invalidate();
    }

    /**
     * Scales each RGB channel by factor and keeps alpha as it is; 0xFF50A0F0 with 0.6 gives
     * channels 48, 96 and 144, that is 0xFF306090.
     */
    private static int dimColor(int color, float factor) {
        int a = (color >>> 24) & 0xFF;
        int r = Math.round(((color >>> 16) & 0xFF) * factor);
        int g = Math.round(((color >>> 8) & 0xFF) * factor);
        int b = Math.round((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float strokeWidth = 11 * density;
        float diameter = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius leaves half the stroke plus 8 dp inside the smaller side; a 200x160 px view
        // at density 2 has a 22 px stroke and a radius of 80 - (11 + 16) = 53.
        float radius = diameter / 2f - (strokeWidth / 2f + 8 * density);
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        ringPaint.setStrokeWidth(strokeWidth);
        canvas.drawArc(arcBounds, 0, 360, false, ringPaint);

        // The score maps linearly to degrees: 75 gives a 270-degree arc drawn clockwise from -90,
        // the top of the ring.
        float sweep = 360f * progress / 100f;
        if (sweep > 0f) {
            int base = SignalColorScale.colorForLevel(progress);
            // The gradient spans the whole circle and is dark at both ends, so a partial arc shows
            // only its start: at score 50 the arc goes from dark at the top to full base color by
            // the 0.30 stop.
            int dark = dimColor(base, 0.6f);
            // Sweep gradient across the arc (local coords: 0 deg = +x,
            // rotated -90 so the sweep seam sits at 12 o'clock).
            SweepGradient shader = new SweepGradient(cx, cy,
                new int[]{dark, base, base, dark},
                new float[]{0f, 0.30f, 0.70f, 1f});
            android.graphics.Matrix mtx = new android.graphics.Matrix();
            mtx.preRotate(-90f, cx, cy);
            shader.setLocalMatrix(mtx);

            progressPaint.setStrokeWidth(strokeWidth);
            progressPaint.setShader(shader);
            glowPaint.setStrokeWidth(strokeWidth);
            glowPaint.setShader(shader);

            // The blurred glow is drawn first so the sharp arc covers its center; both shaders are
            // then cleared so the reused paints carry no gradient into later draws.
            canvas.drawArc(arcBounds, -90, sweep, false, glowPaint);
            canvas.drawArc(arcBounds, -90, sweep, false, progressPaint);
            progressPaint.setShader(null);
            glowPaint.setShader(null);
        }

        // Text sizes follow the radius, so at radius 53 the title is about 45 px and the subtitle
        // about 13.8 px.
        titlePaint.setTextSize(radius * 0.85f);
        subtitlePaint.setTextSize(radius * 0.26f);

        Paint.FontMetrics fm = titlePaint.getFontMetrics();
        // Subtracting half of ascent plus descent centers the title glyphs on cy; a subtitle lifts
        // the title by 0.14 radius and sits 0.34 radius below the title baseline.
        float titleBaseline = cy - (fm.ascent + fm.descent) / 2f - (subtitle.isEmpty() ? 0 : radius * 0.14f);
        canvas.drawText(title, cx, titleBaseline, titlePaint);
        if (!subtitle.isEmpty()) {
            canvas.drawText(subtitle, cx, titleBaseline + radius * 0.34f, subtitlePaint);
        }
    }
}
