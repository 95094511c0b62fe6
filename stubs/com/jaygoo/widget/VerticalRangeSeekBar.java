// Stand-in for the RangeSeekBar library (com.jaygoo.widget): a vertical bar filled from the
// bottom up to its progress within its range, with the progress written at the thumb.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class VerticalRangeSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minProgress = 0, maxProgress = 100, progress;
    private DecimalFormat indicatorFormat = new DecimalFormat("0.##");

    public VerticalRangeSeekBar(Context context) {
        this(context, null);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        indicatorFormat = new DecimalFormat(pattern);
        invalidate();
    }

    /** The range; the progress is kept inside it. */
    public void setRange(float min, float max) {
        minProgress = min;
        maxProgress = max;
        setProgress(progress);
    }

    public void setProgress(float value) {
        progress = Math.max(minProgress, Math.min(maxProgress, value));
        invalidate();
    }

    public float getMinProgress() {
        return minProgress;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    /** One state: the progress and its label as drawn. */
    public SeekBarState[] getRangeSeekBarState() {
        SeekBarState state = new SeekBarState();
        state.value = progress;
        state.indicatorText = indicatorFormat.format(progress);
        return new SeekBarState[]{state};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float text = paint.getTextSize(), cx = getWidth() / 2f, top = text * 2, bottom = getHeight() - text;
        float fraction = maxProgress > minProgress ? (progress - minProgress) / (maxProgress - minProgress) : 0;
        float thumbY = bottom - (bottom - top) * fraction;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(text / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(cx, top, cx, bottom, paint);
        paint.setColor(Color.HSVToColor(new float[]{120 * fraction, 0.8f, 0.9f}));
        canvas.drawLine(cx, thumbY, cx, bottom, paint);
        canvas.drawCircle(cx, thumbY, text * 0.7f, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getRangeSeekBarState()[0].indicatorText, cx, thumbY - text, paint);
    }
}
