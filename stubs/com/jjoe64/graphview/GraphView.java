// Stand-in for the GraphView library (com.jjoe64.graphview): draws its series as lines on the
// viewport's x/y window, with grid lines, axis labels and a legend.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GraphView extends View {
    private static final int STEPS = 4;
    private final List<BaseSeries<?>> series = new ArrayList<>();
    private final Viewport viewport = new Viewport(this);
    private final GridLabelRenderer gridLabelRenderer = new GridLabelRenderer(this);
    private final LegendRenderer legendRenderer = new LegendRenderer(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final NumberFormat format = NumberFormat.getNumberInstance();

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        format.setMaximumFractionDigits(2);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void addSeries(BaseSeries<?> s) {
        series.add(s);
        s.onGraphViewAttached(this);
        invalidate();
    }

    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    public Viewport getViewport() {
        return viewport;
    }

    public GridLabelRenderer getGridLabelRenderer() {
        return gridLabelRenderer;
    }

    public LegendRenderer getLegendRenderer() {
        return legendRenderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Window: manual bounds, or the span of all points on an axis left automatic.
        double minX = viewport.minX, maxX = viewport.maxX, minY = viewport.minY, maxY = viewport.maxY;
        double[] span = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (BaseSeries<?> s : series) {
            for (Iterator<? extends DataPointInterface> it = s.getValues(-Double.MAX_VALUE, Double.MAX_VALUE); it.hasNext(); ) {
                DataPointInterface p = it.next();
                span[0] = Math.min(span[0], p.getX());
                span[1] = Math.max(span[1], p.getX());
                span[2] = Math.min(span[2], p.getY());
                span[3] = Math.max(span[3], p.getY());
            }
        }
        if (!viewport.xManual && span[0] <= span[1]) {
            minX = span[0];
            maxX = span[1];
        }
        if (!viewport.yManual && span[2] <= span[3]) {
            minY = span[2];
            maxY = span[3];
        }
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;

        GridLabelRenderer g = gridLabelRenderer;
        float text = paint.getTextSize();
        float left = g.verticalLabelsVisible ? text * 3 : 0, top = text / 2, right = getWidth() - text / 2;
        float bottom = getHeight() - (g.horizontalLabelsVisible ? text * 1.6f : 0);
        float w = right - left, h = bottom - top;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor(viewport.backgroundColor);
        canvas.drawRect(left, top, right, bottom, paint);

        for (int i = 0; i <= STEPS; i++) {
            float x = left + w * i / STEPS, y = bottom - h * i / STEPS;
            paint.setColor(g.gridColor);
            canvas.drawLine(left, y, right, y, paint);
            if (g.gridStyle == GridLabelRenderer.GridStyle.BOTH) canvas.drawLine(x, top, x, bottom, paint);
            if (g.verticalLabelsVisible) {
                paint.setColor(g.verticalLabelsColor);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(format.format(minY + (maxY - minY) * i / STEPS), left - text / 4, y + text / 3, paint);
            }
            if (g.horizontalLabelsVisible) {
                paint.setColor(g.horizontalLabelsColor);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(format.format(minX + (maxX - minX) * i / STEPS), x, bottom + text * 1.2f, paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
        if (g.highlightZeroLines) {
            paint.setColor(g.gridColor);
            paint.setStrokeWidth(3);
            float y0 = (float) (bottom - (0 - minY) / (maxY - minY) * h), x0 = (float) (left + (0 - minX) / (maxX - minX) * w);
            if (minY < 0 && maxY > 0) canvas.drawLine(left, y0, right, y0, paint);
            if (minX < 0 && maxX > 0) canvas.drawLine(x0, top, x0, bottom, paint);
        }

        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (BaseSeries<?> s : series) {
            boolean dots = s instanceof LineGraphSeries && ((LineGraphSeries<?>) s).isDrawDataPoints();
            paint.setColor(s.getColor());
            paint.setStrokeWidth(2 * density);
            float px = Float.NaN, py = Float.NaN;
            for (Iterator<? extends DataPointInterface> it = s.getValues(-Double.MAX_VALUE, Double.MAX_VALUE); it.hasNext(); ) {
                DataPointInterface p = it.next();
                float x = (float) (left + (p.getX() - minX) / (maxX - minX) * w);
                float y = (float) (bottom - (p.getY() - minY) / (maxY - minY) * h);
                if (!Float.isNaN(px)) canvas.drawLine(px, py, x, y, paint);
                if (dots) canvas.drawCircle(x, y, 4 * density, paint);
                px = x;
                py = y;
            }
        }
        canvas.restore();

        LegendRenderer legend = legendRenderer;
        if (legend.visible && !series.isEmpty()) {
            float line = text * 1.4f, boxWidth = 0;
            for (BaseSeries<?> s : series) boxWidth = Math.max(boxWidth, paint.measureText(title(s)));
            float lx = legend.fixedX, ly = legend.fixedY;
            paint.setColor(legend.backgroundColor);
            canvas.drawRect(lx, ly, lx + boxWidth + text * 2, ly + line * series.size() + text / 2, paint);
            for (int i = 0; i < series.size(); i++) {
                float rowTop = ly + line * i + text / 2;
                paint.setColor(series.get(i).getColor());
                canvas.drawRect(lx + text / 4, rowTop, lx + text, rowTop + text * 0.8f, paint);
                paint.setColor(legend.textColor);
                canvas.drawText(title(series.get(i)), lx + text * 1.5f, rowTop + text * 0.8f, paint);
            }
        }
    }

    private static String title(BaseSeries<?> s) {
        return s.getTitle() == null ? "" : s.getTitle();
    }
}
