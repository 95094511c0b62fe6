package abdelrahman.wifianalyzerpro;

/** One in-house ad, as stored under "InHouseAd" in the Realtime Database (mapped by field name). */
public class InHouseModel {
    private String packageName, name, shortTitle, icon, horizontalImage, verticalImage;

    public String getPackageName() { return packageName; }
    public String getName() { return name; }
    public String getShortTitle() { return shortTitle; }
    public String getIcon() { return icon; }
    public String getHorizontalImage() { return horizontalImage; }
    public String getVerticalImage() { return verticalImage; }
}
