/*
 * Shows saved speed-test samples from the static MainActivity.dataHistory in two tabs: a
 * swipe-to-delete list and a download line graph. Tab clicks swap which one is visible and which
 * icon is grayed. onCreate copies dataHistory into the local history list, renumbered from 1, and
 * fills the graph once. A delete removes the sample from dataHistory, saves it and rebuilds the
 * list copy; the graph keeps the points added in onCreate.
 */
package abdelrahman.wifianalyzerpro;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jjoe64.graphview.GraphView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class SpeedHistoryActivity extends Activity {

    /**
     * Static, so it is shared by every instance; each onCreate replaces it, and scrollToEnd's
     * posted runnable reads whichever is current when it runs.
     */
    private static WifiListAdapter2 adapter;
    /**
     * Holds copies of the dataHistory samples in the same order, so a list position is also a
     * dataHistory index.
     */
    ArrayList history;
    SwipeMenuListView historyList;
    ImageView backButton;
    RelativeLayout historyTab;
    RelativeLayout graphTab;
    ImageView historyIcon;
    ImageView graphIcon;
    GraphView graphView;
    /**
     * Stays null until onCreate allocates a one-slot array; ensureSeries and populateGraph must
     * not run before that.
     */
    LineGraphSeries[] series = null;
    /**
     * Running x coordinate that is never reset, so the first point gets x = 1.
     */
    private double xIndex = 0;

    /**
     * new BigDecimal(double) keeps the exact binary value before HALF_UP rounding, e.g.
     * roundTo(12.36, 1) = 12.4 and roundTo(12.34, 1) = 12.3; negative places throw.
     */
    public static double roundTo(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    private void scrollToEnd() {
        // Posted to the list's message queue, so selecting the last row happens after onCreate
        // finishes.
        historyList.post(new Runnable() {
            @Override
            public void run() {
                historyList.setSelection(adapter.getCount() - 1);
            }
        });
    }

    void ensureSeries() {

        // Creates the green download series only once and adds it to the graph with a visible
        // legend; later calls leave it unchanged.
        if (series[0] == null) {
            series[0] = new LineGraphSeries();
            series[0].setTitle(getString(R.string.download));
            series[0].setDrawDataPoints(true);
            series[0].setColor(Color.parseColor("#00FF00"));

            graphView.addSeries(series[0]);
            graphView.getLegendRenderer().setVisible(true);

        }

    }

    void populateGraph() {
        // Manual x bounds run from 0 to the sample count, with points at x 1 to count: three
        // samples give x = 1, 2, 3 in a 0–3 viewport. Each download is rounded to one decimal.
        graphView.getViewport().setXAxisBoundsManual(true);
        graphView.getViewport().setMinX(0);
        graphView.getViewport().setMaxX(MainActivity.dataHistory.size());

        for (int i = 0; i < MainActivity.dataHistory.size(); i++) {

            xIndex += 1.0f;
            Double download = ((SpeedSample) MainActivity.dataHistory.get(i)).getDownload();
            series[0].appendData(new DataPoint(xIndex, roundTo(download, 1)), false, MainActivity.dataHistory.size());
        }
    }

    /**
     * Appends without clearing, so callers must clear history first. Numbering restarts at 1 on
     * each call, so after deleting the second of three samples the old third becomes number 2.
     */
    void copyHistory() {
        for (int i = 0; i < MainActivity.dataHistory.size(); i++) {
            SpeedSample item = (SpeedSample) MainActivity.dataHistory.get(i);
            history.add(new SpeedSample(i + 1, item.ssid, item.download, item.channel, item.signal, item.ping, item.jitter, item.date, item.speed));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate is still called before finish(), as Activity requires, and the early
        // return skips all view setup.
        if (MainActivity.restartApp(this)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.speed_history);
        // Draws edge to edge; the insets listener pads the content view by the system-bar insets
        // so nothing sits under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
            return insets;
        });

        backButton = findViewById(R.id.speedBackButton);
        historyTab = findViewById(R.id.historyTab);
        graphTab = findViewById(R.id.graphTab);

        historyIcon = findViewById(R.id.historyIcon);
        graphIcon = findViewById(R.id.graphIcon);

        graphIcon.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);

        history = new ArrayList();
        // The adapter is given this same list object, which is later cleared and refilled in place
        // rather than replaced.
        adapter = new WifiListAdapter2(history, this);
        historyList = (com.baoyz.swipemenulistview.SwipeMenuListView) findViewById(R.id.speedHistory);
        historyList.setAdapter(adapter);


        graphView = (GraphView) findViewById(R.id.lineChart_download);
        graphView.setVisibility(View.GONE);

        historyTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                historyIcon.setColorFilter(null);
                graphIcon.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);

                historyList.setVisibility(View.VISIBLE);
                graphView.setVisibility(View.GONE);

            }
        });

        graphTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                historyIcon.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
                graphIcon.setColorFilter(null);

                graphView.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);

            }
        });

        copyHistory();

        scrollToEnd();

        // creating swipe menu items
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#E6C60000")));
                // set item width
                deleteItem.setWidth(120);
                // set a icon
                deleteItem.setIcon(R.drawable.trashcan);

                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };

        // set creator
        historyList.setMenuCreator(creator);

        // to delete records
        historyList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // position indexes dataHistory directly because history mirrors it in order; the
                // change is saved before the list is rebuilt.
                MainActivity.dataHistory.remove(position);
                MainActivity.saveDataHistory(SpeedHistoryActivity.this);

                history.clear();
                copyHistory();

                adapter.notifyDataSetChanged();

                historyList.invalidateViews();
                historyList.refreshDrawableState();

                Toast.makeText(SpeedHistoryActivity.this, getString(R.string.speed_record_deleted), Toast.LENGTH_SHORT).show();

                // Returning false lets the swipe menu close after the delete.
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });


        series = new LineGraphSeries[(1)];

        // -1 is the color int for opaque white, used for the grid and the vertical labels.
        graphView.getGridLabelRenderer().setGridColor(-1);
        graphView.getGridLabelRenderer().setHighlightZeroLines(true);
        graphView.getGridLabelRenderer().setVerticalLabelsColor(-1);
        graphView.getGridLabelRenderer().setVerticalLabelsVisible(true);
        graphView.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graphView.getGridLabelRenderer().setGridStyle(com.jjoe64.graphview.GridLabelRenderer.GridStyle.HORIZONTAL);
        graphView.getGridLabelRenderer().reloadStyles();

        graphView.getViewport().setBackgroundColor(Color.parseColor("#00000000"));

        graphView.getLegendRenderer().setTextColor(Color.parseColor("#96ffffff"));
        graphView.getLegendRenderer().setBackgroundColor(Color.argb(120, 0, 0, 0));
        graphView.getLegendRenderer().setFixedPosition(5, 5);

        // ensureSeries must come first, since populateGraph appends to series[0].
        ensureSeries();
        populateGraph();
    }
}
