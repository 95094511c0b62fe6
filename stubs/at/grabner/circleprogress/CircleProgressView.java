// Stand-in for the CircleProgressView library (at.grabner.circleprogress): a ring whose bar covers
// value/100 of the circle, with a text in the middle; while spinning, a short bar runs round instead.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private static final float MAX_VALUE = 100;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The unit is hidden, as the library's default is; only its typeface is kept.
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private String text;
    private float value, spinningBarLength = 42;
    private boolean spinning, showTextWhileSpinning;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public void setUnitTextTypeface(Typeface typeface) {
        unitPaint.setTypeface(typeface);
    }

    public void setShowTextWhileSpinning(boolean show) {
        showTextWhileSpinning = show;
    }

    public void setValue(float value) {
        this.value = Math.max(0, Math.min(MAX_VALUE, value));
        invalidate();
    }

    /** Length of the running bar, in degrees. */
    public void setSpinningBarLength(float degrees) {
        spinningBarLength = degrees;
    }

    public void setBarStrokeCap(Paint.Cap cap) {
        barPaint.setStrokeCap(cap);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()), stroke = size / 14;
        oval.set(stroke, stroke, size - stroke, size - stroke);
        oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        barPaint.setStrokeWidth(stroke);
        barPaint.setColor(0x33888888);
        canvas.drawArc(oval, 0, 360, false, barPaint);
        barPaint.setColor(0xFF1E88E5);
        if (spinning) {
            float start = (SystemClock.uptimeMillis() * 0.36f) % 360;
            canvas.drawArc(oval, start, spinningBarLength, false, barPaint);
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(oval, -90, 360 * value / MAX_VALUE, false, barPaint);
        }
        if (!spinning || showTextWhileSpinning) {
            String shown = text != null ? text : String.valueOf(Math.round(value));
            textPaint.setTextSize(size / 5);
            canvas.drawText(shown, oval.centerX(), oval.centerY() + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
