/*
 * Binds SpeedSample records to rows of the Wi-Fi list layout, reusing inflated rows through a
 * ViewHolder stored as each row's tag. getView casts the item, fills eight text fields from the
 * sample and colors the SSID so the row matching MainActivity.lastSsid stands out.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Raw ArrayAdapter: every item must be a SpeedSample, or the cast in getView throws.
 */
public class WifiListAdapter2 extends ArrayAdapter {
    Context context;
    private ArrayList items;
    private int selectedPosition = -1;


    public WifiListAdapter2(ArrayList items, Context context) {
        super(context, R.layout.listview_item_wifilist, items);
        this.items = items;
        this.context = context;


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        WifiListAdapter2.ViewHolder holder;
        final View v;
        SpeedSample item = (SpeedSample) getItem(position);

        // With no recycled row, inflate with attachToRoot false so the ListView attaches the row
        // itself.
        if (convertView == null) {
            holder = new WifiListAdapter2.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.listview_item_wifilist, parent, false);


            holder.ssid = (TextView) v.findViewById(R.id.wfl_ssid_text);
            holder.vendor = (TextView) v.findViewById(R.id.wfl_vendor_name);
            holder.ip = (TextView) v.findViewById(R.id.wfl_ip_text);

            holder.channel = (TextView) v.findViewById(R.id.wfl_channel_text);
            holder.signal = (TextView) v.findViewById(R.id.wfl_signal_text);
            holder.security = (TextView) v.findViewById(R.id.wfl_security_text);

            holder.frequency = (TextView) v.findViewById(R.id.wfl_frequency_text);


            holder.level = (TextView) v.findViewById(R.id.wfl_signal_level);

            v.setTag(holder);
        } else {
            v = convertView;
            // Recycled rows carry the holder set when they were inflated, so the view lookups are
            // not repeated.
            holder = (WifiListAdapter2.ViewHolder) v.getTag();
        }


        selectedPosition = position;


        holder.ssid.setText(item.ssid);

        // item.ssid must be non-null or equals throws; a null lastSsid gives every row the other
        // color.
        if (item.ssid.equals(MainActivity.lastSsid)) {
            holder.ssid.setTextColor(Color.parseColor("#FF3200")); // connected network
        } else {
            holder.ssid.setTextColor(Color.parseColor("#FFC200")); // other networks
        }

        // Fields are mapped across names: vendor shows download, ip shows date, frequency shows
        // ping and security shows jitter.
        holder.vendor.setText(item.download);
        holder.ip.setText(item.date);

        holder.channel.setText(item.channel);
        holder.frequency.setText(item.ping);

        holder.signal.setText(item.signal);
        holder.security.setText(item.jitter);

        // String.valueOf turns level into text; a number passed straight to setText would be read
        // as a resource id.
        holder.level.setText(String.valueOf(item.level));


        return v;


    }


    /**
     * Holds the row's views so findViewById runs only once per inflated row.
     */
    private static class ViewHolder {
        TextView ssid, vendor, ip, channel, signal, security, frequency, level;

    }

}
