// Stand-in for the GraphView library (com.jjoe64.graphview): a series drawn as a line, optionally
// with a dot on every point.
package com.jjoe64.graphview.series;

public class LineGraphSeries<E extends DataPointInterface> extends BaseSeries<E> {
    private boolean drawDataPoints;

    public boolean isDrawDataPoints() {
        return drawDataPoints;
    }

    public void setDrawDataPoints(boolean drawDataPoints) {
        this.drawDataPoints = drawDataPoints;
    }
}
