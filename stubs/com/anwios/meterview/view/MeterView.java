// Stand-in for the MeterView library (com.anwios.meterview.view): a bar filled by where the value
// lies between min and max, coloured from red (empty) to green (full), optionally animated, with the
// value written on it as a whole number.
package com.anwios.meterview.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MeterView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minValue = 0, maxValue = 100, shown;
    private boolean positiveValue = true;
    private ValueAnimator animator;

    public MeterView(Context context) {
        this(context, null);
    }

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(3, 0, 0, Color.BLACK);
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    /** false: the range is negative (e.g. -90 to -10) and a smaller magnitude fills more. */
    public void setPositiveValue(boolean positiveValue) {
        this.positiveValue = positiveValue;
        invalidate();
    }

    public void setValue(float value, boolean animate) {
        if (animator != null) animator.cancel();
        if (!animate) {
            shown = value;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(shown, value);
        animator.setDuration(500);
        animator.addUpdateListener(a -> {
            shown = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Share of the bar that is filled, 0 to 1. */
    private float fraction() {
        float f = positiveValue
                ? (shown - minValue) / (maxValue - minValue)
                : (Math.abs(minValue) - Math.abs(shown)) / (Math.abs(minValue) - Math.abs(maxValue));
        return Float.isNaN(f) ? 0 : Math.max(0, Math.min(1, f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float f = fraction(), radius = getHeight() / 2f;
        paint.setColor(0x33888888);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        paint.setColor(Color.HSVToColor(new float[]{120 * f, 0.8f, 0.9f}));
        canvas.drawRoundRect(0, 0, getWidth() * f, getHeight(), radius, radius, paint);
        textPaint.setTextSize(getHeight() / 3f);
        float baseline = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f;
        canvas.drawText(String.valueOf(Math.round(shown)), getWidth() / 2f, baseline, textPaint);
    }
}
