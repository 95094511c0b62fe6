package abdelrahman.wifianalyzerpro;

/** One tile of the feature carousels: an icon and its label. */
public class CarouselItem {
    private final int iconRes;
    private final String label;

    public CarouselItem(int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }
}
