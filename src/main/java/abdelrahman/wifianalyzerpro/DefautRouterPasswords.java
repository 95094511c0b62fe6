package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the factory admin logins of common router brands, opened from the router settings
 * screen's snackbar.
 */
public class DefautRouterPasswords extends Activity {
    /** Brand, user name, password ("" = none). */
    static final String[][] LOGINS = {
            {"ASUS", "admin", "admin"},
            {"Belkin", "admin", ""},
            {"D-Link", "admin", ""},
            {"Huawei", "admin", "admin"},
            {"Linksys", "admin", "admin"},
            {"Netgear", "admin", "password"},
            {"TP-Link", "admin", "admin"},
            {"Zyxel", "admin", "1234"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.router_default_passwords_button);
        String[] rows = new String[LOGINS.length];
        for (int i = 0; i < LOGINS.length; i++) {
            rows[i] = LOGINS[i][0] + "\n" + getString(R.string.router_login_row, LOGINS[i][1],
                    LOGINS[i][2].isEmpty() ? getString(R.string.router_no_password) : LOGINS[i][2]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
