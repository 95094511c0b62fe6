/*
 * Binds a list of WifiNetworkInfo items to item_adapter rows, one row per network. A row shows the
 * SSID, the BSSID, the channel and band, security, the signal on a meter, and flag icons. When
 * vendors are shown, the hint line gets a vendor or device name from MacVendorLookup and
 * DeviceDatabase. Global switches such as showVendors, showSignalInDbm, showDivider and the
 * connected lastSsid are read from MainActivity at bind time, so each redraw uses the current
 * settings. The constructor starts the vendor database loading early, so rows bound later can
 * already resolve names.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anwios.meterview.view.MeterView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Extends the raw ArrayAdapter, so getItem returns Object and getView casts each item to
 * WifiNetworkInfo.
 */
public class WifiNetworkAdapter extends ArrayAdapter {
    /**
     * The same list passed to super, so writes here change what the adapter shows.
     */
    private ArrayList items;
    Context context;
    private int selectedPosition = -1;

    public WifiNetworkAdapter(ArrayList data, Context context) {
        super(context, R.layout.item_adapter, data);
        this.items = data;
        this.context = context;

        // Initialisiere die Vendor-Datenbank
        String mac = "02:00:00:00:00:01";
        // Any non-null MAC of at least two characters makes MacVendorLookup start its background
        // load; the result is discarded.
        lookupVendor(mac);
    }
    /**
     * Bestimmt den anzuzeigenden Gerätenamen:
     * Name bzw. Alias aus der Gerätedatenbank, ergänzt um den Vendor-Namen,
     * sonst nur der Vendor-Name.
     */
    String resolveDeviceName(String p) {
        // Takes the BSSID text as shown in a row, possibly prefixed with "MAC: ", and returns a
        // name of at most 24 characters, or an empty string.
        if (p == null) return "";

        // The prefix is removed only for the vendor lookup; DeviceDatabase.findDevice below gets
        // the unmodified text.
        String privateMac = p.replace("MAC: ", "").trim();

        String vendor = "";
        try {
            String rawVendor = MacVendorLookup.lookupVendor(context, privateMac);
            // Only the first word of the MAC-database vendor is kept, e.g. "Abcd Networks Ltd"
            // becomes "Abcd".
            if (rawVendor != null && !rawVendor.isEmpty() && !rawVendor.equals("null"))
                vendor = rawVendor.trim().split("\\s+")[0];
        } catch (Exception ignored) {}

        String name = "";
        try {
            // Lookup errors are swallowed, so the name falls back to whatever vendor text was
            // already found.
            DeviceDatabase.DeviceInfo info = DeviceDatabase.findDevice(context, p);
            if (info != null) {
                // Priorität 1: Produktname
                if (info.name != null && !info.name.trim().isEmpty())
                    name = info.name.trim();
                // Priorität 2: Kuratierter Alias als letzter Fallback
                else if (info.alias != null && !info.alias.trim().isEmpty())
                    name = info.alias.trim();

                // Vendor aus der Gerätedatenbank hat Vorrang; reine Großschreibung wird normalisiert.
                if (info.vendor != null && !info.vendor.trim().isEmpty()) {
                    String normalized = info.vendor.trim().split("\\s+")[0];
                        // All-uppercase vendors are title-cased by first word: "ABCD SYSTEMS"
                        // becomes "ABCD", then "Abcd". Mixed case such as "AbCd" and single
                        // letters stay as they are.
                        if (normalized.length() > 1 && normalized.equals(normalized.toUpperCase(Locale.US)))
                        normalized = normalized.charAt(0) + normalized.substring(1).toLowerCase(Locale.US);
                    vendor = normalized;
                }
            }
        } catch (Exception ignored) {}

        // Vendor nicht wiederholen: "Samsung Samsung Galaxy..." -> "Samsung Galaxy..."
        if (!name.isEmpty()) {
            // The check ignores case and matches substrings: vendor "Abcd" with name "ABCD Router
            // X1" gives just "ABCD Router X1", while name "Router X1" becomes "Abcd Router X1".
            boolean vendorAlreadyInName = !vendor.isEmpty() && name.toLowerCase().contains(vendor.toLowerCase());
            if (vendorAlreadyInName) {
                // Vendor in Name enthalten
            } else if (!vendor.isEmpty()) {
                name = vendor + " " + name;
            }
        } else
            name = vendor;

        // Zu lange Namen kürzen
        name = name.trim();
        // Names over 24 characters keep their first 23, trimmed, plus an ellipsis, so the result
        // is never longer than 24. A 30-character name becomes 23 characters plus "…".
        if (name.length() > 24)
            name = name.substring(0, 23).trim() + "…";

        return name;
    }


    // Vendor lookup for MAC addresses
    String lookupVendor(String p) {
        return MacVendorLookup.lookupVendor(context, p);
    }

    // Kürzt lange Vendor-Namen auf das erste Wort oder die ersten 10 Zeichen
    String shortenVendor(String vendor) {
        // Strings of 10 characters or less come back unchanged.
        if (vendor == null) return "";
        // Wenn Vendor-Name lang ist und mehrere Wörter enthält, kürze auf ersten Teil
        if (vendor.length() > 10) {
            String[] parts = vendor.split(" ");
            // "Abcdef Networks" (15 characters) has a second word longer than 2, so it returns
            // "Abcdef". "Abcdefghi AB" has a two-letter second word, so it returns the first 10
            // characters, "Abcdefghi " with its trailing space. A single long word is also cut to
            // 10 characters.
            if (parts.length > 1 && parts[1].length() > 2) {
                // Zweites Wort ist lang genug -> zeige nur ersten Teil
                return parts[0];
            } else {
                // Zweites Wort ist kurz/leer -> zeige ersten 10 Zeichen
                return vendor.substring(0, 10);
            }
        }
        return vendor; // Bereits kurz genug
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        WifiNetworkInfo dataModel = (WifiNetworkInfo) getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_adapter, parent, false);
            viewHolder.ssidText = (TextView) convertView.findViewById(R.id.ssid);
            viewHolder.macText = (TextView) convertView.findViewById(R.id.bssid);
            viewHolder.vendorText = (TextView) convertView.findViewById(R.id.vendor);
            viewHolder.channelText = (TextView) convertView.findViewById(R.id.channel);
            viewHolder.bandText = (TextView) convertView.findViewById(R.id.band);
            viewHolder.nameHintText = (TextView) convertView.findViewById(R.id.txtHint);
            viewHolder.statusText = (TextView) convertView.findViewById(R.id.status);
            viewHolder.capabilitiesText = (TextView) convertView.findViewById(R.id.capabilities);
            viewHolder.signalMeter = (MeterView) convertView.findViewById(R.id.progress_bar);
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.warningIcon = (ImageView) convertView.findViewById(R.id.imgType);
            viewHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            // Views für untere Leiste
            viewHolder.detailsLayout = (LinearLayout) convertView.findViewById(R.id.layoutDetails);
            viewHolder.speedTestButton = (ImageView) convertView.findViewById(R.id.imgSpeedtestBtn);
            viewHolder.whoisButton = (ImageView) convertView.findViewById(R.id.imgWhoisBtn);
            viewHolder.routerSettingsButton = (ImageView) convertView.findViewById(R.id.imgRouterSettingsBtn);
            // Views für Trennlinie und Einheit
            viewHolder.divider = convertView.findViewById(R.id.divider);
            viewHolder.unitText = (TextView) convertView.findViewById(R.id.unit);
            viewHolder.extraInfoText = (TextView) convertView.findViewById(R.id.extended_info);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        this.selectedPosition = position;
        viewHolder.ssidText.setText(dataModel.ssid);

        // Setze Text-Farbe basierend auf Verbindungsstatus
        if (dataModel.ssid.equals(MainActivity.lastSsid)) {
            // Verbundenes Netzwerk: Orange/ Rot
            viewHolder.ssidText.setTextColor(Color.parseColor("#FF3200"));
        } else {
            // Nicht verbundenes Netzwerk: Gelb
            viewHolder.ssidText.setTextColor(Color.parseColor("#FFC200"));
        }

        viewHolder.macText.setText(dataModel.bssid);
        viewHolder.vendorText.setText(dataModel.vendor);
        viewHolder.channelText.setText(dataModel.channelLabel);
        viewHolder.bandText.setText(dataModel.bandLabel);
        // Sets the default hint, the radio standard in light blue. The vendor branches below may
        // replace it.
        viewHolder.nameHintText.setText(dataModel.standard);
        // Hellblau - trennt Standard von Vendor
        viewHolder.nameHintText.setTextColor(Color.parseColor("#a9c7f1"));

        // FALLBACK: Wenn keine Scan-Daten vorhanden (standard leer)

        // zeige Vendor-Name aus der Vendor-Datenbank an.
        if (dataModel.standard.isEmpty() && MainActivity.showVendors) {
            try {

                String vendorInfo = MacVendorLookup.lookupVendor(context, dataModel.bssid.replace("MAC: ", "").trim());
                if (vendorInfo != null && !vendorInfo.isEmpty() && !vendorInfo.equals("null")) {
                    // Kürze langen Vendor-Namen
                    String shortenedVendor = shortenVendor(vendorInfo);
                    // shortenVendor can leave a trailing space, which trim removes before the
                    // brackets are added.
                    viewHolder.nameHintText.setText("[" + shortenedVendor.trim() + "]");

                    // Vendor-Farbe
                    viewHolder.nameHintText.setTextColor(Color.parseColor("#BFE6B002"));
                }
            } catch (Exception ignored) {
                viewHolder.nameHintText.setText("");
            }
        } else
        // Kombiniere Standard mit dem Gerätenamen
        if (!dataModel.standard.isEmpty() && MainActivity.showVendors) {
            try {
                String deviceName = resolveDeviceName(dataModel.bssid);

                String combinedText = "";
                SpannableStringBuilder builder;

                if (deviceName != null && !deviceName.isEmpty()) {
                    combinedText = dataModel.standard;
                    builder = new SpannableStringBuilder(combinedText);

                    // Farbe für Standard (hellblau)
                    int hintColor = Color.parseColor("#a9c7f1");
                    // Exclusive-exclusive spans stop each colour from spreading onto text appended
                    // next to it, so the standard keeps its colour only up to separatorStart.
                    builder.setSpan(new ForegroundColorSpan(hintColor), 0, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Gerätename in Klammern anhängen
                    int separatorStart = builder.length();
                    builder.append("  [").append(deviceName).append("]");

                    // Farbe für Gerätename
                    String grayColor = "#BFE6B002";
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor(grayColor)),
                            separatorStart, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

                    viewHolder.nameHintText.setText(builder);
                }
            } catch (Exception ignored) {
            }
        }

        // Zeige SECURITY
        viewHolder.statusText.setText(dataModel.security);

        viewHolder.capabilitiesText.setText(dataModel.capabilities);
        // Zeige Signalstärke-Meter mit Einheit
        if (MainActivity.showSignalInDbm) {
            // dBm-Modus: Meter mit dBm-Bereich -10 bis -90
            viewHolder.signalMeter.setMaxValue(-10f);
            viewHolder.signalMeter.setMinValue(-90f);
            viewHolder.signalMeter.setPositiveValue(false);
            // Erwartet dBm direkt (nicht invertiert)
            viewHolder.signalMeter.setValue(dataModel.level, MainActivity.meterAnimation);
            viewHolder.unitText.setText("dBm");
            viewHolder.unitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        } else {
            // % Modus: Konvertiere dBm zu % (% = 2 * (dBm + 100))
            float percentage = Math.min(Math.max(2 * (dataModel.level + 100f), 0), 100); // Begrenze auf 0-100
            viewHolder.signalMeter.setMaxValue(100f);
            viewHolder.signalMeter.setMinValue(0f);
            viewHolder.signalMeter.setPositiveValue(true);
            viewHolder.signalMeter.setValue(percentage, MainActivity.meterAnimation);
            viewHolder.unitText.setText(" % ");
            viewHolder.unitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        }

        // Standard Symbol Einstellen
        viewHolder.iconImage.setImageResource(dataModel.iconRes);

        // Achtung Symbol Einstellen
        viewHolder.warningIcon.setImageResource(R.drawable.circle_valid);

        // Erweiterte Informationen prüfen
        if (dataModel.notes != null && !dataModel.notes.isEmpty()) {
            // 7 ODER 6e
            viewHolder.extraInfoText.setText(dataModel.notes);
            // The text is highlighted if it contains "7" anywhere or "6E" in upper case; other
            // notes get grey.
            boolean contains7or6e = dataModel.notes.contains("7") || dataModel.notes.contains("6E");

            String color = contains7or6e ? "#FFC200" : "#9aa0a6";
            viewHolder.extraInfoText.setTextColor(Color.parseColor(color));
            viewHolder.extraInfoText.setVisibility(View.VISIBLE);

        } else {
            viewHolder.extraInfoText.setVisibility(View.GONE);
        }

        // Button: Speedtest
        viewHolder.speedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SpeedTestActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        // Button: whois
        viewHolder.whoisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WhoisActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        // Button: Router Settings
        viewHolder.routerSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RouterSettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

        // Für versteckte bzw. verborgene
        if (dataModel.level == 0) {
            viewHolder.signalMeter.setVisibility(View.INVISIBLE);
            viewHolder.unitText.setVisibility(View.INVISIBLE);
            viewHolder.statusText.setText("[" + context.getString(R.string.hidden) + "]");
            viewHolder.statusText.setTextColor(Color.parseColor("#C10000")); // Rot für Hidden
        } else {
            viewHolder.signalMeter.setVisibility(View.VISIBLE);
            viewHolder.unitText.setVisibility(View.VISIBLE);
            viewHolder.statusText.setText(dataModel.security);
            viewHolder.statusText.setTextColor(Color.parseColor("#00C1C1")); // Normale Farbe
        }

        // Trennlinie nur für erstes Element, wenn aktiviert
        if (position == 0) {
            if (MainActivity.showDivider) {
                viewHolder.divider.setVisibility(View.VISIBLE); // Linie anzeigen
            } else {
                viewHolder.divider.setVisibility(View.GONE);
            }
        } else {
            viewHolder.divider.setVisibility(View.GONE); // Linie verstecken
        }

        // A standard of two or more characters highlights the row, shows the flag icon and the
        // action bar with the buttons above. Shorter or empty standards give the plain row with
        // the bar hidden.
        if (dataModel.standard.length() > 1) {
            // Standard (Funkspezifikationen) vorhanden -> Achtung Symbol anzeigen
            viewHolder.warningIcon.setVisibility(View.VISIBLE);

            // Hervorgehobene Hintergrundfarbe
            viewHolder.rowLayout.setBackgroundColor(Color.parseColor("#333636"));

            // Layout einschalten
            viewHolder.detailsLayout.setVisibility(View.VISIBLE);
        } else {
            // Kein Standard -> Achtung Symbol verstecken
            items.set(position, dataModel);
            viewHolder.warningIcon.setVisibility(View.GONE);

            // Normale Farbe
            viewHolder.rowLayout.setBackgroundColor(Color.parseColor("#202020"));

            // Layout ausschalten
            viewHolder.detailsLayout.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * Holds the row views looked up once at inflation and stored as the row's tag.
     */
    private static class ViewHolder {
        TextView ssidText;
        TextView macText;
        TextView vendorText;
        TextView channelText;
        TextView bandText;
        TextView nameHintText;
        TextView statusText;
        TextView capabilitiesText;
        MeterView signalMeter;
        ImageView iconImage;
        ImageView warningIcon;
        RelativeLayout rowLayout;
        LinearLayout detailsLayout;
        ImageView speedTestButton;
        ImageView whoisButton;
        ImageView routerSettingsButton;
        TextView extraInfoText;
        View divider;
        TextView unitText;
    }
}
