/*
 * Binds each ResultItem in the list to a row inflated from device_view_item, caching the row's
 * child views in a ViewHolder stored as the row's tag so that recycled rows skip the findViewById
 * lookups. The first row gets its own background colour. Rows whose item has non-blank status text
 * show that text and tint the icon with the status colour; all other rows hide the text and clear
 * the tint.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WifiListAdapter extends ArrayAdapter {
    private ArrayList items;
    private int selectedPosition = -1;
    Context context;

    /**
     * Child views looked up once per inflated row and reached later through the row's tag.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView titleview;
        TextView detailsview;
        TextView servicesview;
        TextView statusText;
        RelativeLayout itemBalloon;
    }

    public WifiListAdapter(ArrayList arrayList, Context context) {
        super(context, R.layout.device_view_item, arrayList);
        this.items = arrayList;
        this.context = context;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // The backing list must hold only ResultItem objects, because this cast fails on anything
        // else.
        ResultItem item = (ResultItem) getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.device_view_item, parent, false);
            viewHolder.icon = (ImageView) view.findViewById(R.id.client_icon);
            viewHolder.titleview = (TextView) view.findViewById(R.id.client_macaddr_title);
            viewHolder.servicesview = (TextView) view.findViewById(R.id.client_services);
            viewHolder.detailsview = (TextView) view.findViewById(R.id.client_name);
            viewHolder.statusText = (TextView) view.findViewById(R.id.client_howmuchWasInAlivecolumn);
            viewHolder.itemBalloon = (RelativeLayout) view.findViewById(R.id.itemBalloon);
            view.setTag(viewHolder);
        } else {
            // Reuse relies on every convertView having been inflated by this adapter, so its tag
            // is always a ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        this.selectedPosition = position;
        // now appearance for row:
        if (position == 0) {
            viewHolder.itemBalloon.setBackgroundColor(Color.parseColor("#AB330305"));
        } else {
            viewHolder.itemBalloon.setBackgroundColor(Color.parseColor("#1A202020"));
        }
        viewHolder.icon.setImageResource(item.icon);
        viewHolder.titleview.setText(item.title);
        viewHolder.detailsview.setText(item.details);
        viewHolder.servicesview.setText(item.services);

        // A recycled row may come from an item that had a status, so this branch must clear the
        // icon tint and hide the status text (8 is View.GONE; 0 below is View.VISIBLE).
        if (item.getStatusText() == null || item.getStatusText().trim().isEmpty()) {
            viewHolder.icon.clearColorFilter();
            viewHolder.statusText.setVisibility(8);
            return view;
        }
        viewHolder.icon.setColorFilter(item.getStatusColor());
        viewHolder.statusText.setVisibility(0);
        viewHolder.statusText.setText(item.getStatusText());
        viewHolder.statusText.setTextColor(item.getStatusColor());
        return view;
    }
}
