// Stand-in for the GraphView library (com.jjoe64.graphview): the visible x/y window of a graph.
// An axis not set manually spans its series' data.
package com.jjoe64.graphview;

public class Viewport {
    private final GraphView graph;
    double minX, maxX, minY, maxY;
    boolean xManual, yManual;
    int backgroundColor;

    Viewport(GraphView graph) {
        this.graph = graph;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        graph.invalidate();
    }

    public void setMinX(double value) {
        minX = value;
        graph.invalidate();
    }

    public void setMaxX(double value) {
        maxX = value;
        graph.invalidate();
    }

    public void setMinY(double value) {
        minY = value;
        graph.invalidate();
    }

    public void setMaxY(double value) {
        maxY = value;
        graph.invalidate();
    }

    public void setXAxisBoundsManual(boolean manual) {
        xManual = manual;
    }

    public void setYAxisBoundsManual(boolean manual) {
        yManual = manual;
    }

    /** Keeps the manual x width and moves the window so that it ends at lastX. */
    public void scrollToEnd(double lastX) {
        if (!xManual) return;
        minX = lastX - (maxX - minX);
        maxX = lastX;
    }
}
