package abdelrahman.wifianalyzerpro;

/** Wide Wi-Fi status widget provider. */
public class WifiStatusWidgetWide extends WifiStatusWidget {
    /**
     * Must stay paired with this class in updateAllWidgets and hasWidgets.
     */
    @Override int getLayoutId() { return R.layout.wifi_status_widget_wide; }
}
