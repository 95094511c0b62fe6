// Stand-in for the GraphView library (com.jjoe64.graphview): a titled, coloured list of points
// kept in x order, which redraws the graph it is on when points are appended.
package com.jjoe64.graphview.series;

import com.jjoe64.graphview.GraphView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseSeries<E extends DataPointInterface> {
    private final List<E> data = new ArrayList<>();
    private final List<GraphView> graphs = new ArrayList<>();
    private String title;
    private int color = 0xff0077cc;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Called by GraphView.addSeries, so appended points redraw that graph. */
    public void onGraphViewAttached(GraphView graphView) {
        graphs.add(graphView);
    }

    /** Points with from <= x <= until, in x order. */
    public Iterator<E> getValues(double from, double until) {
        List<E> out = new ArrayList<>();
        for (E e : data) if (e.getX() >= from && e.getX() <= until) out.add(e);
        return out.iterator();
    }

    /**
     * Adds a point after the last one; past maxDataPoints the oldest is dropped. scrollToEnd moves
     * every graph's viewport so that its right edge is the new point.
     */
    public void appendData(E dataPoint, boolean scrollToEnd, int maxDataPoints) {
        data.add(dataPoint);
        while (data.size() > maxDataPoints) data.remove(0);
        for (GraphView graph : graphs) {
            if (scrollToEnd) graph.getViewport().scrollToEnd(dataPoint.getX());
            graph.postInvalidate();
        }
    }
}
