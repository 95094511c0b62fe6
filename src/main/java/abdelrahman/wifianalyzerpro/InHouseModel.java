package abdelrahman.wifianalyzerpro;

/**
 * One in-house ad (another app of the maker) as stored under "InHouseAd" in the Realtime Database;
 * the banner, the back-press sheet and InHouseAppOpenActivity show it.
 */
public class InHouseModel {
    private String icon, name, shortTitle, packageName, horizontalImage, verticalImage;

    public String getIcon() { return icon; }
    public String getName() { return name; }
    public String getShortTitle() { return shortTitle; }
    public String getPackageName() { return packageName; }
    public String getHorizontalImage() { return horizontalImage; }
    public String getVerticalImage() { return verticalImage; }
}
