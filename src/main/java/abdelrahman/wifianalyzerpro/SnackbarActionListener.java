package abdelrahman.wifianalyzerpro;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.material.snackbar.Snackbar;

/**
 * Share action for the screenshot snackbar. The activity's selectedTabType value picks which view is
 * captured: 0 the network list, 1 the channel ratings, 2 the channel graph, 3 the signal chart.
 * Values other than 0 to 3 share nothing.
 */
class SnackbarActionListener implements View.OnClickListener {
    final MenuItemClickListener menuListener;

    SnackbarActionListener(MenuItemClickListener listener) {
        this.menuListener = listener;
    }

    @Override
    public void onClick(View v) {
        try {
            if (menuListener.activity.selectedTabType == 1) {
                View rootView = menuListener.activity.viewPager.findViewById(R.id.channelsLayout);
                Bitmap bitmap = menuListener.activity.captureView(rootView, rootView.getWidth(), rootView.getHeight());
                menuListener.activity.shareBitmap(bitmap);
            } else if (menuListener.activity.selectedTabType == 2) {
                View rootView = menuListener.activity.viewPager.findViewById(R.id.accessPointView);
                Bitmap bitmap = menuListener.activity.captureView(rootView, rootView.getWidth(), rootView.getHeight());
                menuListener.activity.shareBitmap(bitmap);
            } else if (menuListener.activity.selectedTabType == 3) {
                ScrollView rootView = menuListener.activity.viewPager.findViewById(R.id.chart);
                // Value 3 captures R.id.chart by default. A bandCode of 5 or 6 switches to chart5
                // or chart6, and any other bandCode keeps the default.
                if (MainActivity.bandCode == 5) {
                    rootView = menuListener.activity.viewPager.findViewById(R.id.chart5);
                } else if (MainActivity.bandCode == 6) {
                    rootView = menuListener.activity.viewPager.findViewById(R.id.chart6);
                }
                // Uses the size of the ScrollView's first child rather than the ScrollView itself,
                // so the full scrolled content is captured and not just the visible part.
                Bitmap bitmap = menuListener.activity.captureView(rootView, rootView.getChildAt(0).getWidth(), rootView.getChildAt(0).getHeight());
                menuListener.activity.shareBitmap(bitmap);
            } else if (menuListener.activity.selectedTabType == 0) {
                Bitmap bitmap = menuListener.activity.captureListBitmap();
                menuListener.activity.shareBitmap(bitmap);
            }
        } catch (NullPointerException | IllegalArgumentException | OutOfMemoryError e) {
            // A view that isn't found, an unusable size or a bitmap too large to allocate all end
            // here. The user sees a short failure message instead of a crash.
            Snackbar.make(menuListener.activity.coordinatorLayout, menuListener.activity.getString(R.string.action_share_failed), Snackbar.LENGTH_SHORT).show();
        }
    }
}
