package abdelrahman.wifianalyzerpro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The Who-is screen: hosts WhoisFragment full screen. */
public class WhoisActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new WhoisFragment()).commit();
        }
    }
}
