package abdelrahman.wifianalyzerpro;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NewDeviceDetectorTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After public void tearDown() { TimeZone.setDefault(zone); }

    @Test
    public void alertsHoldBackInQuietHoursAndWithinTheTenMinuteGap() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("new_device_detector", Context.MODE_PRIVATE).edit().putBoolean("alerts_enabled", true).commit();
        List<WhoisPrewarm.CachedDevice> laptop = Collections.singletonList(new WhoisPrewarm.CachedDevice("10.0.0.9", "aa:00:00:00:00:09", "Laptop"));

        NewNetworkDetectorTest.localHour(23);
        assertFalse(NewDeviceDetector.notifyIfAllowed(app, laptop));
        NewNetworkDetectorTest.localHour(12);
        assertTrue(NewDeviceDetector.notifyIfAllowed(app, laptop));
        assertFalse(NewDeviceDetector.notifyIfAllowed(app, laptop));
    }
}
