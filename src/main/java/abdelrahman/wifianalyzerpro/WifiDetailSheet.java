package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Who-is device detail: name, type, address, MAC and vendor, with the rename/save pill, shown
 * inline in the page or as a dialog; and the sheet shown when the free refreshes are used up.
 */
abstract class WifiDetailSheet {

    static void showRefreshLimit(Context context, Runnable onUpgrade) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.whois_refresh_limit_title)
                .setMessage(R.string.whois_refresh_limit_message)
                .setPositiveButton(R.string.whois_refresh_limit_upgrade, (d, w) -> onUpgrade.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static void showInline(FrameLayout parent, Context context, ResultItem item, boolean pro,
                           Runnable gate, Runnable refresh, SavedNetworkHelper.Condition locked) {
        parent.removeAllViews();
        LinearLayout body = build(context, item, pro, gate, refresh, locked);
        TextView close = new TextView(context);
        close.setText(R.string.detail_close);
        close.setTextColor(0xFFEEEEEE);
        close.setOnClickListener(v -> parent.removeAllViews());
        body.addView(close);
        body.setBackgroundColor(0xF0202024);
        parent.addView(body);
    }

    static void showDialog(Context context, ResultItem item, boolean pro, Runnable gate,
                           Runnable refresh, SavedNetworkHelper.Condition locked) {
        new AlertDialog.Builder(context).setView(build(context, item, pro, gate, refresh, locked))
                .setPositiveButton(R.string.detail_close, null).show();
    }

    private static LinearLayout build(Context context, ResultItem item, boolean pro, Runnable gate,
                                      Runnable refresh, SavedNetworkHelper.Condition locked) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        String vendor = DeviceIdentity.lookupVendor(context, item.getMac());
        String[] lines = {item.title, item.getStatusText(), context.getString(R.string.detail_ip, item.getIp()),
                context.getString(R.string.detail_mac, item.getMac() == null || item.getMac().isEmpty() ? "-" : item.getMac()),
                context.getString(R.string.detail_vendor, vendor == null ? "-" : vendor)};
        for (String line : lines) {
            if (line == null) continue;
            TextView t = new TextView(context);
            t.setText(line);
            t.setTextColor(0xFFEEEEEE);
            body.addView(t);
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            boolean saved = MainActivity.findNetworkIndex(context, item.getName(), item.getMac()) >= 0;
            // Pro users name an unsaved device at once; others are sent to the Pro gate.
            Runnable afterOpen = pro ? () -> SavedNetworkHelper.showEditDialog(activity, item, null, refresh) : gate;
            SavedNetworkHelper.addActionButton(body, activity, saved, item, null, null, afterOpen, refresh, locked);
        }
        return body;
    }
}
