package abdelrahman.wifianalyzerpro.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abdelrahman.wifianalyzerpro.MainActivity;
import abdelrahman.wifianalyzerpro.R;
import abdelrahman.wifianalyzerpro.TestWork;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void theStartUpChannelCarriesAPushNotificationWithAnImmutableIntentUnderItsRequestCode() {
        TestWork.loopback();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        String channel = app.getString(R.string.noti_channel_id);
        assertNotNull(nm.getNotificationChannel(channel));

        app.showNotification(MainActivity.class, channel, "Title", "Body", "Long body", 0, false, 7, 42);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(channel, n.getChannelId());
        assertTrue(n.contentIntent.isImmutable());
        assertEquals(42, shadowOf(n.contentIntent).getRequestCode());
    }
}
