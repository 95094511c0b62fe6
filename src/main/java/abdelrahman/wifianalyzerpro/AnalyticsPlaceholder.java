package abdelrahman.wifianalyzerpro;

/**
 * AnalyticsPlaceholder
 *
 * Empty placeholder class with no members.
 */
public abstract class AnalyticsPlaceholder {

}
