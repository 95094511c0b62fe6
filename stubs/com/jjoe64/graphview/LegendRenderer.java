// Stand-in for the GraphView library (com.jjoe64.graphview): the box naming each series by colour.
package com.jjoe64.graphview;

public class LegendRenderer {
    private final GraphView graph;
    boolean visible;
    int textColor = 0xff000000;
    int backgroundColor = 0x96eeeeee;
    int fixedX, fixedY;

    LegendRenderer(GraphView graph) {
        this.graph = graph;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        graph.invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** Top-left corner of the legend box, in pixels from the graph's top-left. */
    public void setFixedPosition(int x, int y) {
        fixedX = x;
        fixedY = y;
    }
}
