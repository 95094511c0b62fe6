// Stand-in for the GraphView library (com.jjoe64.graphview): one x/y point of a series.
package com.jjoe64.graphview.series;

public interface DataPointInterface {
    double getX();

    double getY();
}
