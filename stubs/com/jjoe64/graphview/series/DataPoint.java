// Stand-in for the GraphView library (com.jjoe64.graphview): a plain x/y point.
package com.jjoe64.graphview.series;

public class DataPoint implements DataPointInterface {
    private final double x;
    private final double y;

    public DataPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }
}
