// Stand-in for the GraphView library (com.jjoe64.graphview): style of a graph's grid lines and
// axis labels.
package com.jjoe64.graphview;

public class GridLabelRenderer {
    public enum GridStyle { BOTH, HORIZONTAL }

    private final GraphView graph;
    int gridColor = 0xff888888;
    GridStyle gridStyle = GridStyle.BOTH;
    boolean highlightZeroLines = true;
    int horizontalLabelsColor = 0xff000000;
    int verticalLabelsColor = 0xff000000;
    boolean horizontalLabelsVisible = true;
    boolean verticalLabelsVisible = true;

    GridLabelRenderer(GraphView graph) {
        this.graph = graph;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setGridStyle(GridStyle style) {
        gridStyle = style;
    }

    public void setHighlightZeroLines(boolean highlight) {
        highlightZeroLines = highlight;
    }

    public void setHorizontalLabelsColor(int color) {
        horizontalLabelsColor = color;
    }

    public void setVerticalLabelsColor(int color) {
        verticalLabelsColor = color;
    }

    public void setHorizontalLabelsVisible(boolean visible) {
        horizontalLabelsVisible = visible;
    }

    public void setVerticalLabelsVisible(boolean visible) {
        verticalLabelsVisible = visible;
    }

    /** Applies the styles set so far: the graph is redrawn with them. */
    public void reloadStyles() {
        graph.invalidate();
    }
}
