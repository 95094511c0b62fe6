package abdelrahman.wifianalyzerpro;

/** The Who-is screen as the overflow menu opens it: the same host as WhoisActivity. */
public class InfoActivity extends WhoisActivity {
}
